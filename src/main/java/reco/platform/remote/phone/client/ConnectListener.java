/*
 * A single callback through which AdbClient, AliClient and LetvClient report whether a command
 * went through.
 */
package reco.platform.remote.phone.client;

public interface ConnectListener {
    public void onConnectChange(boolean connected);
}
