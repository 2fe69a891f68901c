package reco.platform.remote;

/**
 * Holds only string constants, so it needs no instances or state.
 */
public class RemoteParams {
    public static final String PORT_USEFUL = "PortUseful";

    public static final String GV = "SpGv";
}
