/*
 * Serializable record of one phone the TV has registered: the source address of its UDP probe and
 * the port that probe named, which is where the TV's UDP answer goes.
 */
package reco.platform.remote.entity;

import java.io.Serializable;

/**
 * One phone connected to the TV, as the TV sees it: its address and the UDP port it announced.
 */
public class ClientInfo implements Serializable {

    private String address;
    private int clientPort;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }
}
