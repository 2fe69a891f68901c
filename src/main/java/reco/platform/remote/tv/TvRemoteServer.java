/*
 * Runs the TV side as a singleton: once NetUtil reports the server port usable, it creates the
 * ConnectPool and starts the UDP listener and a thread that accepts phone sockets. Each accepted
 * socket is wrapped in a BufferSocket, added to the static socketList and read by its own
 * SocketThread, whose requests reach remoteListener through TvRemoteHandler. Replies and pushes
 * are written back as 'requestId|message' lines by the static sendMessageToClient methods.
 * socketList is guarded by the TvRemoteServer.class lock, which the static synchronized methods
 * also hold, and interrupt() closes every socket and stops the accept loop.
 */
package reco.platform.remote.tv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;

import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ConnectPool;
import reco.platform.remote.util.NetUtil;

/**
 * 电视遥控器 Socket服务，开启socket监听接收手机的连接请求和发送回执消息
 */
public class TvRemoteServer {

    private Context context;
    private TvRemoteHandler remoteHandler;
    public static ConnectPool connNow;
    public static TvRemoteListener remoteListener;
    /**
     * Set from the Context's cache directory in the constructor; SocketThread saves received files
     * directly under it.
     */
    public static String fileDir;

    private static final String TAG = "TvRemoteSocket";

    /**
     * interrupt() sets this before closing ss, so the accept exception it causes is not reported
     * as CONNECT_FAILED.
     */
    private boolean quit;
    public static ServerSocket ss;
    public static ArrayList<BufferSocket> socketList = new ArrayList<>();

    public static TvRemoteServer remoteSocket;

    public TvRemoteServer(Context c) {
        this.context = c;
        this.remoteHandler = new TvRemoteHandler();
        fileDir = c.getCacheDir().getAbsolutePath();
    }

    public static TvRemoteServer instance(Context c) {
        synchronized (TvRemoteServer.class) {
            // Only the first call's Context is used; later calls return the same instance.
            if (remoteSocket == null) {
                remoteSocket = new TvRemoteServer(c);
            }
        }
        return remoteSocket;
    }

    public void setRemoteListener(TvRemoteListener remoteListener) {
        TvRemoteServer.remoteListener = remoteListener;
    }

    public void launcher() {
        Log.i(TAG, "遥控服务正在启动");
        NetUtil.scanServerPortAvailable(context, new BoolCallback() {

            @Override
            public void onResult(boolean result) {
                if (result) {
                    Log.e(TAG, "portServer=" + RemoteProtocol.portServer);
                    // connNow and the listening thread exist only after the port check reports
                    // true.
                    connNow = new ConnectPool();
                    connNow.setSocketPort(RemoteProtocol.portServer);
                    connNow.setLocalAddress(NetUtil.getIpAddress());

                    // 启动UDP服务
                    startUdpServer();

                    // 启动Socket监听
                    quit = false;
                    new Thread(mSocketRunnable).start();

                }
            }
        });

    }

    /**
     * 断开Socket连接
     */
    public void interrupt() {
        quit = true;
        synchronized (TvRemoteServer.class) {
            for (BufferSocket bs : socketList) {
                try {
                    bs.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socketList.clear();
        }

        try {
            // Closing ss makes the blocked accept() throw, which ends the accept thread.
            ss.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "SocketService onDestroy");
    }

    /**
     * 开启UDP广播服务
     */
    private void startUdpServer() {
        UdpServer.instance().startListen();
    }

    /**
     * 向所有连接的手机发送消息
     *
     * @param msg
     */
    public static synchronized void sendMessageToClient(String msg) {

        Log.v("", "sendMessageToClient --> : " + msg);
        Iterator<BufferSocket> it = socketList.iterator();
        while (it.hasNext()) {
            BufferSocket bs = it.next();
            try {
                OutputStream os = bs.socket.getOutputStream();
                // 协议 => 0|message，0 表示主动推送
                os.write((RemoteProtocol.RESPONSE_GLOBAL + RemoteProtocol.DATA_SEPARATOR + msg + "\n").getBytes(RemoteProtocol.DATA_CHARSET));
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("", " --> sendMessageToClient error <-- 删除该Socket : " + bs.socket);
                // Removing through the iterator lets the loop go on to the next socket after a
                // failed write.
                it.remove();
            }
        }
    }

    public static void sendMessageToClient(String ip, String message) {
        // Passing RESPONSE_GLOBAL as requestId makes this a push that needs no pending request
        // from that phone.
        sendMessageToClient(RemoteProtocol.RESPONSE_GLOBAL, ip, message);
    }

    /**
     * 发送回执消息
     *
     * @param requestId
     * @param ip
     * @param message
     */
    public static synchronized void sendMessageToClient(int requestId, String ip, String message) {
        Log.e(TAG, "requestId=" + requestId + "ip=" + ip + "---msg=" + message);
        for (BufferSocket bs : socketList) {
            Log.e(TAG, bs.socket.getInetAddress() + "---" + ip);

            // 地址须完全相同：10.0.0.1 不能匹配 10.0.0.12 的Socket
            if (bs.socket.getInetAddress().getHostAddress().equals(ip)) {
                // 检查该Socket连接请求是否由该requestId发起
                boolean exist = false;
                for (Integer saveId : bs.requestIdList) {
                    if (saveId.intValue() == requestId) {
                        exist = true;
                        break;
                    }
                }

                // requestId 0 是主动推送，无需该手机先发来请求
                if (exist || requestId == RemoteProtocol.RESPONSE_GLOBAL) {
                    // 移除已回执的requestId
                    bs.requestIdList.remove(new Integer(requestId));

                    try {
                        OutputStream os = bs.socket.getOutputStream();
                        // 协议 => requestId|message
                        os.write((requestId + RemoteProtocol.DATA_SEPARATOR + message + "\n").getBytes(RemoteProtocol.DATA_CHARSET));
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("", " --> sendMessageToClient error <-- 删除该Socket : " + bs.socket);
                        // Removing inside the for-each is followed at once by break, so iteration
                        // does not continue over the changed list.
                        socketList.remove(bs);
                    }
                    break;
                }
            }
        }
    }

    Runnable mSocketRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // interrupt() 关闭过的监听不能再用，重新启动时新建
                if (ss == null || ss.isClosed()) {
                    // The ServerSocket binds here; a bind failure ends the thread through the
                    // IOException branch.
                    ss = new ServerSocket(RemoteProtocol.portServer);
                }
                ss.setReuseAddress(true);
                // CONNECT_WAIT is posted once, after the port is bound and before the first
                // accept.
                remoteHandler.sendEmptyMessage(TvRemoteHandler.CONNECT_WAIT);

                while (!quit) {
                    BufferSocket bs = new BufferSocket();
                    bs.socket = ss.accept();

                    Log.i(TAG, "Socket ---> s : " + bs.socket.toString());
                    Log.i(TAG, bs.socket.getInetAddress() + "--" + bs.socket.getLocalAddress());
                    synchronized (TvRemoteServer.class) {
                        // Added before its SocketThread starts, so replies can find it as soon as
                        // it sends a request.
                        socketList.add(bs);
                    }

                    new Thread(new SocketThread(bs, remoteHandler)).start();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // 端口绑定或accept失败；interrupt() 关闭监听时除外
                if (!quit) {
                    remoteHandler.sendEmptyMessage(TvRemoteHandler.CONNECT_FAILED);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    /**
     * Receives NetUtil's port check result in launcher.
     */
    public interface BoolCallback {
        void onResult(boolean result);
    }

}
