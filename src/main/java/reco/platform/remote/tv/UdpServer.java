/*
 * Answers phones' discovery probes for the TV. startListen spawns one thread that joins the
 * multicast group on RemoteProtocol.portServer and reads datagrams. For each one shaped as client
 * mark and port, it records the sender in TvRemoteServer.connNow.connPool, keyed by IP. It then
 * replies to that port with the TV's mark, model, local address and portServer, and posts
 * CONNECT_SUCCESS to the TvRemoteHandler. portServer must already be chosen before startListen,
 * because the socket binds to it as soon as the thread runs.
 */
package reco.platform.remote.tv;

import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import reco.platform.remote.RemoteMessage;
import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ClientInfo;

/**
 * UDP服务：在 portServer 上应答手机的组播探测（UdpClient|端口），并登记该手机
 */
public class UdpServer {
    private static final String TAG = "UdpServer";
    private static final String MULTICAST_HOST = "224.0.0.1";

    private static UdpServer udpServer;

    /** 在首次调用 instance() 的线程（主线程）上创建 */
    private TvRemoteHandler handler = new TvRemoteHandler();

    /**
     * Creation happens under the class lock, so threads racing on the first call still share one
     * instance and one handler.
     */
    public static UdpServer instance() {
        synchronized (UdpServer.class) {
            if (udpServer == null) {
                udpServer = new UdpServer();
            }
        }
        return udpServer;
    }

    public void startListen() {
        new Thread() {
            @Override
            public void run() {
                try (MulticastSocket socket = new MulticastSocket(RemoteProtocol.portServer)) {
                    socket.joinGroup(InetAddress.getByName(MULTICAST_HOST));
                    byte[] buf = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    while (true) {
                        // receive() shrinks the packet length to each datagram's size, so it is
                        // reset to the whole buffer first; otherwise a later, longer probe would
                        // be cut short.
                        dp.setLength(buf.length);
                        socket.receive(dp);
                        // A probe of the client mark, "|" and "7001" splits into two fields and
                        // yields port 7001; trim drops surrounding whitespace, and anything past
                        // 1024 bytes is lost.
                        String[] params = new String(buf, 0, dp.getLength(), RemoteProtocol.DATA_CHARSET).trim().split("\\|");
                        // Datagrams without a port field or with another mark are skipped without
                        // a reply.
                        if (params.length < 2 || !params[0].equals(RemoteProtocol.UDP_MARK_CLIENT)) {
                            continue;
                        }
                        String ip = dp.getAddress().getHostAddress();
                        ClientInfo client = new ClientInfo();
                        client.setAddress(ip);
                        // A non-numeric port throws here, which leaves the loop through the catch
                        // below and ends the listener.
                        client.setClientPort(Integer.parseInt(params[1]));
                        // Keyed by IP, so a repeated probe from the same phone replaces its entry,
                        // port included.
                        TvRemoteServer.connNow.connPool.put(ip, client);

                        // The fields are joined with DATA_SEPARATOR; the phone reads the device
                        // ID, address and socket port from them, as TvSessionTest asserts.
                        byte[] answer = (RemoteProtocol.UDP_MARK_SERVER + RemoteProtocol.DATA_SEPARATOR + Build.MODEL
                                + RemoteProtocol.DATA_SEPARATOR + TvRemoteServer.connNow.getLocalAddress()
                                + RemoteProtocol.DATA_SEPARATOR + RemoteProtocol.portServer).getBytes(RemoteProtocol.DATA_CHARSET);
                        // The reply goes to the sender's address but to the port written in the
                        // probe, not to the packet's source port.
                        socket.send(new DatagramPacket(answer, answer.length, dp.getAddress(), client.getClientPort()));

                        // Every accepted probe posts a notice, repeats included, carrying the IP
                        // and an empty body.
                        Message msg = handler.obtainMessage(TvRemoteHandler.CONNECT_SUCCESS);
                        msg.obj = new RemoteMessage(ip, "");
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "udp server stopped", e);
                }
            }
        }.start();
    }
}
