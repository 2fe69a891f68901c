/*
 * Callbacks stored in RemoteClient.remoteListener, which RemoteHandler calls for device discovery,
 * connection state changes and incoming messages.
 */
package reco.platform.remote.phone;

import reco.platform.remote.entity.ConnectInfo;

public interface RemoteConnectListener {
    public void onConnectStateChange(ConnectInfo connectCur, int isSuccess);
    public void onDeviceFound(ConnectInfo conn);
    public void onScanFinish();
    public void onRemoteReceive(ConnectInfo connectCur, String msg);
}
