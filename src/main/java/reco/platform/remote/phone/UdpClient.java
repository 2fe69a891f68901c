/*
 * Finds a remote server by UDP multicast and then sends it strings. The constructor opens a
 * receive socket on a system-chosen port and a send socket, both joined to the multicast group. It
 * then starts a timer that keeps sending a client announcement to successive candidate ports, and
 * a thread that waits for a server reply. A reply tagged UDP_MARK_SERVER sets
 * RemoteProtocol.portServer, posts UDP_NEW_DEVICE to the handler, switches state to connected and
 * stops the timer. From then on, send() and connect() address the group at portServer. state and
 * the sockets are shared by the timer thread, the listener thread and callers.
 */
package reco.platform.remote.phone;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Timer;
import java.util.TimerTask;

import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ConnectInfo;

/**
 * Udp组播客户端
 */
public class UdpClient {
    private static final String TAG = "UdpClient";
    private static final int STATE_DISCONNECT = 0;
    private static final int STATE_CONNECTED = 1;
    String multicastHost = "224.0.0.1";//目标地址
    public static UdpClient helper;
    InetAddress receiveAddress;
    private MulticastSocket dsReceive;
    private MulticastSocket dsSend;
    private RemoteHandler handler;
    private int state;

    private int portTest;

    /**
     * Creates one shared instance on first use; the handler passed on later calls is ignored and
     * the first one stays in use.
     */
    public static UdpClient instance(RemoteHandler handler) {
        synchronized (UdpClient.class) {
            if (helper == null) {
                helper = new UdpClient(handler);
            }
        }
        return helper;
    }

    public UdpClient(RemoteHandler handler) {
        this.handler = handler;
        state = STATE_DISCONNECT;
        // connect() must run first, because it creates dsReceive and the timer that the listener
        // thread reads from and cancels.
        connect();
        startListen();
    }

    private Timer timer;

    public void connect() {
        if (state == STATE_CONNECTED) {
            // Once a server has answered, connecting again only resends the client announcement
            // straight to the known server port, with no probing.
            Log.e(TAG, "1=" + RemoteProtocol.portServer + "---" + dsSend.isClosed() + "---" + dsSend.isConnected() + "---" + dsReceive.getLocalPort());
            String msg = RemoteProtocol.UDP_MARK_CLIENT + RemoteProtocol.DATA_SEPARATOR + RemoteProtocol.portClient;
            send(msg);
            return;
        }
        // already probing (the constructor starts it): new sockets would leave the listener behind
        if (timer != null) {
            return;
        }
        portTest = RemoteProtocol.PORT_BEGIN;
        try {
            // Port 0 lets the system pick a free port. That port is published as portClient and
            // carried in every announcement, so the server knows where to reply.
            dsReceive = new MulticastSocket(0);
            dsSend = new MulticastSocket();

            receiveAddress = InetAddress.getByName(multicastHost);
            dsReceive.joinGroup(receiveAddress);
            dsSend.joinGroup(receiveAddress);
            RemoteProtocol.portClient = dsReceive.getLocalPort();

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // probe ports 7000..7030 until a server answers
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "portTest=" + portTest + "---" + dsReceive.getLocalPort());
                // Makes the probe wrap around. Starting at PORT_BEGIN, the tick after sending to
                // PORT_BEGIN + 30 sees a difference of 31 and restarts. Each round therefore
                // covers 31 ports, one every 300 ms, or about 9.3 seconds per round.
                if (portTest - RemoteProtocol.PORT_BEGIN > 30) {
                    portTest = RemoteProtocol.PORT_BEGIN;
                }
                if (state == STATE_DISCONNECT) {
                    String msg = RemoteProtocol.UDP_MARK_CLIENT + RemoteProtocol.DATA_SEPARATOR + RemoteProtocol.portClient;

                    byte[] data = msg.getBytes();
                    try {
                        dsSend.send(new DatagramPacket(data, data.length, receiveAddress, portTest));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    portTest++;
                } else {
                    // Stops further runs once the listener has seen a server; the listener also
                    // cancels the whole timer.
                    this.cancel();
                }
            }
        };
        // With a delay of 0, the first probe goes out at once.
        timer.schedule(task, 0, 300);
    }

    public void send(final String msg) {

        // Each call gets its own thread, so the caller, which may be the Android main thread, does
        // no socket I/O; the order of several quick sends is therefore not fixed.
        new Thread() {
            public void run() {
                DatagramPacket dataPacket = null;
                try {
                    // A TTL of 4 limits how many router hops the multicast packet may cross.
                    dsSend.setTimeToLive(4);
                    byte[] data = msg.getBytes();
                    System.out.println(receiveAddress.isMulticastAddress());
                    dataPacket = new DatagramPacket(data, data.length, receiveAddress, RemoteProtocol.portServer);
                    dsSend.send(dataPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }

        }.start();

    }

    public void startListen() {
        new Thread() {
            public void run() {
                try {
                    Log.i(TAG, "start listen");
                    boolean flag = true;
                    byte[] buf = new byte[1024];
                    // Incoming packets longer than 1024 bytes are truncated.
                    DatagramPacket dp = new DatagramPacket(buf, 1024);
                    while (flag) {
                        try {
                            dsReceive.receive(dp);
                            String result = (new String(buf, 0, dp.getLength())).trim();
                            Log.i(TAG, "from udp server:" + result);
                            // The expected reply is UDP_MARK_SERVER|deviceId|address|port; a
                            // packet with any other first field is ignored.
                            String[] params = result.split("\\|");
                            if (params[0].equals(RemoteProtocol.UDP_MARK_SERVER)) {
                                ConnectInfo connectInfo = new ConnectInfo();
                                connectInfo.setDeviceId(params[1]);
                                connectInfo.setAddress(params[2]);
                                connectInfo.setSocketPort(Integer.parseInt(params[3]));
                                RemoteProtocol.portServer = Integer.parseInt(params[3]);
                                Message msg = handler.obtainMessage();
                                msg.what = RemoteHandler.UDP_NEW_DEVICE;
                                msg.obj = connectInfo;
                                handler.sendMessage(msg);
                                state = STATE_CONNECTED;
                                timer.cancel();
                            }
                        } catch (IOException e1) {
                            // the socket was closed or failed: another receive would fail at once
                            e1.printStackTrace();
                            flag = false;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }.start();
    }

    /**
     * Stops probing and closes both sockets; a later send() then fails, and the failure is only
     * printed.
     */
    public void closeServer() {
        if (timer != null) {
            timer.cancel();
        }
        if (dsReceive != null) {
            dsReceive.close();
        }
        if (dsSend != null) {
            dsSend.close();
        }
    }
}
