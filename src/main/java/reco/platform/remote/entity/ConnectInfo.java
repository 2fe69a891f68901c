/*
 * Serializable, mutable description of one TV box: address, ports, detected type, adb support,
 * device id and name, and connection state. The scanner and the client fill it in through its
 * setters.
 */
package reco.platform.remote.entity;

import java.io.Serializable;

public class ConnectInfo implements Serializable {
    /**
     * Holds one of the STATE_ values; an unset state is 0, which is STATE_UNCONNECT.
     */
    private int state;
    /** 未连接状态 */
    public static final int STATE_UNCONNECT = 0x0;
    /** 已连接状态 */
    public static final int STATE_CONNECTED = 0x1;
    /** 设备没有安装app */
    public static final int STATE_UNEXIST = 0x2;

    /**
     * One of the TYPE_ values; the int default 0 equals TYPE_ADB, so an unset type reads as an adb
     * device.
     */
    private int type;
    /** ADB类型 */
    public static final int TYPE_ADB = 0x0;
    /** 阿里类型 */
    public static final int TYPE_ALI = 0x1;
    /** 小米类型 */
    public static final int TYPE_MI = 0x2;
    /** 乐视 */
    public static final int TYPE_LETV = 0x3;

    /** 是否支持adb模式，如果为true可以远程安装app */
    private boolean adbFlag = false;

    private int clientPort;
    /**
     * Port that RemoteClient opens its TCP sockets to for this box.
     */
    private int socketPort;
    private String address;
    /**
     * Either manufacturer-model from the adb query or a fixed label for Mi and Ali boxes; null
     * until one is set.
     */
    private String deviceId;
    private String deviceCname;

    public String getDeviceCname() {
        return deviceCname;
    }

    public void setDeviceCname(String deviceCname) {
        this.deviceCname = deviceCname;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    public boolean isAdbFlag() {
        return adbFlag;
    }

    public void setAdbFlag(boolean adbFlag) {
        this.adbFlag = adbFlag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
