/*
 * Network helpers for the TV side: choosing a server port and finding the device's LAN IPv4
 * address. The port scan checks each port by binding TCP and UDP on it and releasing both at once.
 * It writes the first free one to RemoteProtocol.portServer and to shared preferences, so the next
 * run starts from the port used last time.
 */
package reco.platform.remote.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Collections;

import reco.platform.remote.RemoteParams;
import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.tv.TvRemoteServer;

public class NetUtil {

    /** 手机UDP探测的端口范围为 PORT_BEGIN 至 PORT_END */
    private static final int PORT_END = RemoteProtocol.PORT_BEGIN + 30;

    /**
     * 从上次记住的端口开始，在 7000-7030 内找TCP与UDP都能绑定的端口，设为 portServer 并记住；
     * 在调用者的线程上回调，没有空闲端口时回调 false
     */
    public static void scanServerPortAvailable(Context context, TvRemoteServer.BoolCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(RemoteParams.GV, Context.MODE_PRIVATE);
        int start = sp.getInt(RemoteParams.PORT_USEFUL, RemoteProtocol.PORT_BEGIN);
        // A remembered port outside the range falls back to PORT_BEGIN, so the wrap-around below
        // always stays in range.
        if (start < RemoteProtocol.PORT_BEGIN || start > PORT_END) {
            start = RemoteProtocol.PORT_BEGIN;
        }
        int count = PORT_END - RemoteProtocol.PORT_BEGIN + 1;
        for (int i = 0; i < count; i++) {
            // With PORT_BEGIN 7000 and start 7029, i = 0, 1, 2 give 7029, 7030, 7000, and so on up
            // to 7028: each of the 31 ports is tried exactly once.
            int port = RemoteProtocol.PORT_BEGIN + (start - RemoteProtocol.PORT_BEGIN + i) % count;
            if (isPortFree(port)) {
                RemoteProtocol.portServer = port;
                // apply() updates the in-memory preferences at once and writes them to disk later,
                // so a read in this process sees the new port straight away.
                sp.edit().putInt(RemoteParams.PORT_USEFUL, port).apply();
                callback.onResult(true);
                return;
            }
        }
        callback.onResult(false);
    }

    private static boolean isPortFree(int port) {
        // Both sockets close on leaving the try, so this only reports that the port was free at
        // the moment of the check; it does not hold the port.
        try (ServerSocket tcp = new ServerSocket(port); DatagramSocket udp = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 本机局域网IPv4地址（第一个非回环的IPv4地址），没有时返回 null
     */
    public static String getIpAddress() {
        try {
            // The first non-loopback IPv4 address in the order the platform lists interfaces wins;
            // on a device with several networks that order decides the result.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
