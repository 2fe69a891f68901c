/*
 * Two public string constants, with no other members or behavior.
 */
package reco.platform.remote;

public class RemoteParams {
    public static final String PORT_USEFUL = "PortUseful";

    public static final String GV = "SpGv";
}
