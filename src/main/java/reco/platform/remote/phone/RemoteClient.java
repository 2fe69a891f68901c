/*
 * Phone-side controller for one TV box at a time, with the target and the streams kept in fields
 * that outlive a single call. connect records the target in connectCur, probes its device type in
 * the background and opens two TCP sockets, each served by a ClientThread. The detected type picks
 * which per-brand client sendKeyEvent uses. Input events, text and files are written with
 * RemoteProtocol heads; text and files carry a request id whose RemoteCallBack is kept in
 * requestList. Progress and failures reach the app as RemoteHandler messages, and startScan runs a
 * DeviceScanner to discover boxes.
 */
package reco.platform.remote.phone;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;

import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.phone.client.AdbClient;
import reco.platform.remote.phone.client.AliClient;
import reco.platform.remote.phone.client.ConnectListener;
import reco.platform.remote.phone.client.LetvClient;
import reco.platform.remote.phone.client.MiClient;
import reco.platform.remote.util.SystemUtil;

public class RemoteClient {

    private String TAG = "TvRemoteClient";

    // 单例
    public static RemoteClient remoteClient;

    private Context context;
    /**
     * Every background thread here, and the scanner, reports through this one handler.
     */
    private RemoteHandler handler = new RemoteHandler();
    private DeviceScanner scanner;
    private AliClient aliClient;
    private MiClient miClient;
    private LetvClient leClient;
    private AdbClient adbClient;

    /**
     * osData carries text and osEvent carries input events; both are replaced on each successful
     * connect and stay null until the first one.
     */
    private OutputStream osData;
    private OutputStream osEvent;

    /**
     * Static, so the target is shared by all instances; it is null until the first connect, and
     * install, sendKeyEvent and checkDeviceType return early while it is null.
     */
    public static ConnectInfo connectCur;

    /** 保存请求的回调列表 */
    public static SparseArray<RemoteCallBack> requestList = new SparseArray<RemoteCallBack>();

    /** TCP是否连接监听器 */
    public static RemoteConnectListener remoteListener;

    public static RemoteCallBack remoteCallBack;

    /**
     * The check and the creation run under one lock, so concurrent first calls still create a
     * single instance; later calls ignore their context.
     */
    public static RemoteClient instance(Context context) {
        synchronized (RemoteClient.class) {
            if (null == remoteClient) {
                remoteClient = new RemoteClient(context);
            }
        }
        return remoteClient;
    }

    public RemoteClient(Context context) {
        this.context = context;
    }

    /**
     * Null before startScan; afterwards it is the scanner's own list, which its probe threads keep
     * filling.
     */
    public List<ConnectInfo> getDeviceList() {
        if (scanner != null) {
            return scanner.getDeviceList();
        }
        return null;
    }

    /**
     * Uses RemoteProtocol.portServer, which starts at -1 until something assigns it.
     */
    public void connect(String ip) {
        connect(ip, RemoteProtocol.portServer);
    }

    public void connect(final String ip, int port) {

        // The same ConnectInfo is reused across connects, so its type and adbFlag stay those of
        // the previous box until checkDeviceType's callback overwrites them.
        if (connectCur == null) {
            connectCur = new ConnectInfo();
        }
        connectCur.setSocketPort(port);
        connectCur.setAddress(ip);

        // Type detection runs on its own thread alongside the socket thread below, so either one
        // can finish first.
        checkDeviceType();
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, " --> IP : " + ip + "--> PORT :" + connectCur.getSocketPort());
                try {
                    // a new connect first closes the previous two sockets; their ClientThreads end
                    close(osData);
                    close(osEvent);
                    // Opens two sockets to the same port. The first becomes osData for text and
                    // the second osEvent for input events, each with its own ClientThread, and
                    // message 0 is sent only after both open; message 1 if either fails.
                    Socket s = new Socket(ip, connectCur.getSocketPort());
                    new Thread(new ClientThread(s, handler)).start();
                    osData = s.getOutputStream();

                    Socket s2 = new Socket(ip, connectCur.getSocketPort());
                    new Thread(new ClientThread(s2, handler)).start();
                    osEvent = s2.getOutputStream();
                    handler.sendEmptyMessage(RemoteHandler.CONNECT_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    // the first socket, when only the second failed
                    close(osData);
                    handler.sendEmptyMessage(RemoteHandler.CONNECT_FAILED);
                }
            }
        }.start();
    }

    /**
     * Accepts null; an IOException from close is only printed.
     */
    private static void close(OutputStream os) {
        if (os == null) {
            return;
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void connectByUdp() {
        UdpClient.instance(handler).connect();
    }

    /**
     * Each call replaces scanner, so getDeviceList then returns the new scan's list.
     */
    public void startScan() {
        String ipBase = AdbClient.getBaseString(context);
        scanner = new DeviceScanner(handler, ipBase);
        scanner.execute();
    }

    /**
     * 通过ADB安装APK，仅对支持adb模式的设备生效
     *
     * @param apkPath
     */
    public void install(final String apkPath) {
        // nothing to install to before connect()
        if (connectCur == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // adbFlag is set only by checkDeviceType's callback, so an install started before
                // that callback sees false on a first connect, or the previous box's flag
                // otherwise.
                if (connectCur.isAdbFlag()) {
                    AdbClient.connect(connectCur.getAddress());
                    AdbClient.installApp(connectCur.getAddress(), apkPath);
                } else {

                    switch (connectCur.getType()) {
                        case ConnectInfo.TYPE_ADB:

                            break;
                        case ConnectInfo.TYPE_ALI:

                            break;
                        case ConnectInfo.TYPE_MI:

                            break;
                        case ConnectInfo.TYPE_LETV:

                            break;

                        default:
                            break;
                    }

                }
            }
        }.start();

    }

    /**
     * The detected type and adbFlag are copied into connectCur; install() reads that flag. The
     * callback runs on the probe thread, not the main thread.
     */
    private void checkDeviceType() {

        if (connectCur == null) {
            return;
        }

        DeviceScanner.checkDeviceType(connectCur.getAddress(), new DeviceScanner.DeviceScanCallback() {

            @Override
            public void OnDeviceConnected(ConnectInfo conn) {
                connectCur.setType(conn.getType());
                connectCur.setAdbFlag(conn.isAdbFlag());
                buildRemoteClient();
            }
        });
    }

    /**
     * 根据不同的设备类型初始化操作工具
     */
    private void buildRemoteClient() {
        // Only the field for the detected type is replaced; clients built for earlier boxes stay
        // in the other fields.
        switch (connectCur.getType()) {
            case ConnectInfo.TYPE_ADB:
                adbClient = new AdbClient(connectCur.getAddress());
                // The ADB and Ali listeners reconnect on any state change, the Mi listener only
                // when the state is false, and the LETV listener does nothing.
                adbClient.setOnConnectListner(new ConnectListener() {

                    @Override
                    public void onConnectChange(boolean state) {
                        AdbClient.connect(connectCur.getAddress());
                    }
                });
                break;
            case ConnectInfo.TYPE_ALI:
                aliClient = new AliClient(connectCur.getAddress());
                aliClient.setOnConnectListner(new ConnectListener() {

                    @Override
                    public void onConnectChange(boolean state) {
                        aliClient.connect(connectCur.getAddress());
                    }
                });
                break;
            case ConnectInfo.TYPE_MI:
                miClient = new MiClient(connectCur.getAddress());
                miClient.setOnConnectListner(new ConnectListener() {
                    @Override
                    public void onConnectChange(boolean state) {
                        if (!state) {
                            miClient.connect(connectCur.getAddress());
                        }
                    }
                });
                break;
            case ConnectInfo.TYPE_LETV:
                leClient = new LetvClient(connectCur.getAddress());
                leClient.setOnConnectListner(new ConnectListener() {
                    @Override
                    public void onConnectChange(boolean result) {

                    }
                });
                break;

            default:
                break;
        }

        // Sent for every type, including one that matches no case.
        handler.sendEmptyMessage(RemoteHandler.STATE_REMOTE_USEFUL);
    }

    public void keepAlive() {

    }

    /**
     * The key is dropped before connect, and also before buildRemoteClient has created the client
     * for the detected type.
     */
    public void sendKeyEvent(int keyCode) {
        if (connectCur == null) {
            return;
        }
        switch (connectCur.getType()) {
            case ConnectInfo.TYPE_ADB:
                if (adbClient == null) {
                    return;
                }
                adbClient.sendKeyEvent(keyCode);
                break;
            case ConnectInfo.TYPE_ALI:
                if (aliClient == null) {
                    return;
                }
                aliClient.sendEvent(keyCode);
                break;
            case ConnectInfo.TYPE_MI:
                if (miClient == null) {
                    return;
                }
                miClient.sendEvent(keyCode);
                break;
            case ConnectInfo.TYPE_LETV:
                if (leClient == null) {
                    return;
                }
                leClient.sendEvent(keyCode);

                break;

            default:
                break;
        }
    }

    /** 数据格式：各输入值以 | 分隔，附在事件类型协议头之后发送 */
    public void sendInputEvent(final int[] values) {
        new Thread() {
            @Override
            public void run() {
                try {

                    StringBuffer paramsStr = new StringBuffer();
                    // An empty array gives an empty payload and a head whose length field is 0.
                    for (int i = 0; i < values.length; i++) {
                        if (i == 0) {
                            paramsStr.append(values[i]);
                        } else {
                            paramsStr.append(RemoteProtocol.DATA_SEPARATOR + values[i]);
                        }
                    }

                    // For example {1, 20, 30} joins to "1|20|30" (7 bytes), giving the head
                    // 0|0|0|7| plus 16 zeros, 24 characters, then the payload: 31 characters and
                    // no 1024-byte padding, unlike text.
                    String msg = RemoteProtocol.buildHead(RemoteProtocol.DATA_TYPE_EVENT, paramsStr.toString().getBytes().length)
                            + paramsStr.toString();
                    byte[] data = msg.getBytes(RemoteProtocol.DATA_CHARSET);
                    // osEvent is null until connect() has opened the event socket: the event is
                    // dropped, as keys are.
                    if (osEvent == null) {
                        return;
                    }
                    osEvent.write(data);
                    osEvent.flush();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * 借助 TCP 通道输入文本数据!
     *
     * @param msg
     * @param callback
     */
    public void sendText(final String msg, RemoteCallBack callback) {
        // Empty text returns before an id is made, so its callback is never stored or called.
        if (msg.isEmpty()) {
            return;
        }

        // The callback is stored before the thread starts, keyed by the same id that is written
        // into the head.
        final int requestId = SystemUtil.buildId();
        requestList.put(requestId, callback);

        new Thread() {

            @Override
            public void run() {
                try {
                    // 头部固定为1024字节，正文按UTF-8发送
                    String headStr = RemoteProtocol.buildHead(requestId, RemoteProtocol.DATA_TYPE_TEXT, msg.getBytes().length);
                    byte[] headData = headStr.getBytes();
                    byte[] data = msg.getBytes(RemoteProtocol.DATA_CHARSET);

                    // The head fills the start of the buffer and the rest stays zero bytes; for
                    // example, id 42 and a 5-byte text give 42|1|0|5| plus 15 zeros, 24
                    // characters, followed by 1000 zero bytes.
                    byte[] headBuffer = new byte[1024];
                    for (int i = 0; i < headData.length; i++) {
                        headBuffer[i] = headData[i];
                    }

                    // null until connect() has opened the data socket, or when it failed
                    if (osData == null) {
                        error(requestId, "not connected");
                        return;
                    }
                    // one text at a time, so that heads and bodies of two texts do not interleave
                    synchronized (osData) {
                        osData.write(headBuffer);
                        osData.flush();
                        osData.write(data);
                    }
                } catch (UnsupportedEncodingException e) {
                    error(requestId, e.toString());
                } catch (IOException e) {
                    error(requestId, e.toString());
                }
            }
        }.start();
    }

    private void error(int requestId, String msg) {
        Message errorMsg = handler.obtainMessage();
        errorMsg.what = RemoteHandler.REMOTE_ERROR;
        // The message object is the id and the text joined by |, for example "42|not connected".
        errorMsg.obj = requestId + RemoteProtocol.DATA_SEPARATOR + msg;
        handler.sendMessage(errorMsg);
    }

    /**
     * Each file uses a new socket with its own ClientThread, separate from osData and osEvent. Once
     * the file is sent its output is shut down; the ClientThread reads the answer and closes it.
     */
    public void sendFile(final String path, RemoteCallBack callback) {

        // A missing file, a null connectCur or a refused socket all throw inside the try and reach
        // error() with this id.
        final int requestId = SystemUtil.buildId();
        requestList.put(requestId, callback);

        new Thread() {
            @Override
            public void run() {

                Socket socket = null;
                FileInputStream fis = null;
                try {
                    try {
                        File file = new File(path);
                        fis = new FileInputStream(file);
                        socket = new Socket(connectCur.getAddress(), connectCur.getSocketPort());
                        new Thread(new ClientThread(socket, handler)).start();
                        // each file its own stream: files sent at once must not share one
                        OutputStream osFile = new DataOutputStream(socket.getOutputStream());

                        // When the path has no '/', lastIndexOf gives -1, so the whole path
                        // becomes the name.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        // For example id 7 and a 100-byte file named a.txt give 7|2|5|100, then |
                        // and 14 zeros to make 24 characters, then a.txt, 29 in all, padded with
                        // zero bytes to 1024.
                        String headStr = RemoteProtocol.buildFileHead(requestId, RemoteProtocol.DATA_TYPE_FILE, (int) file.length(), fileName);
                        byte[] data = headStr.getBytes(RemoteProtocol.DATA_CHARSET);
                        byte[] dataBuffer = new byte[1024];
                        for (int i = 0; i < data.length; i++) {
                            dataBuffer[i] = data[i];
                        }
                        osFile.write(dataBuffer);
                        osFile.flush();

                        byte[] sendBytes = new byte[1024];
                        int length = 0;
                        // The file is copied in chunks of up to 1024 bytes until read reports end
                        // of file.
                        while ((length = fis.read(sendBytes, 0, sendBytes.length)) > 0) {
                            osFile.write(sendBytes, 0, length);
                            osFile.flush();
                        }
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                        if (socket != null) {
                            // This runs also after a failure part way through the file, so the box
                            // sees end of stream once the socket has opened.
                            socket.shutdownOutput();
                        }
                    }
                } catch (Exception e) {
                    error(requestId, e.toString());
                }
            }

        }.start();
    }

    /**
     * TCP 连接状态监听器
     *
     * @param listener
     */
    public void setRemoteListener(RemoteConnectListener listener) {
        // Stored in a static field, so the listener is shared by all instances and replaced by
        // each call.
        remoteListener = listener;
    }

    /**
     * 响应接口
     *
     */
    public interface RemoteCallBack {

        /**
         * Kept in requestList under the request id that sendText or sendFile writes into its head.
         */
        public void onSuccess(Object message);

        public void onFailure(String message);
    }

}
