/*
 * Holds a local address, a socket port and a public HashMap from string keys to ClientInfo
 * entries, created empty for each instance.
 */
package reco.platform.remote.entity;

import java.util.HashMap;
import java.util.Map;

public class ConnectPool {

    private String localAddress;
    private int socketPort;

    public Map<String, ClientInfo> connPool = new HashMap<>();

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }
}
