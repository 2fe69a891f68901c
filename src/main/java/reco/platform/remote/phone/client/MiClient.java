/*
 * Connects to a TV over TCP on port 6091, sends a fixed handshake packet and logs the first reply,
 * then sends key presses as fixed event packets on the same socket. connect runs on a background
 * thread and assigns clientSocket there, so sendEvent can only write once that thread has opened
 * the socket. Each send result is reported to the ConnectListener.
 */
package reco.platform.remote.phone.client;

import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sample TCP client
 */
public class MiClient {
    private static final String TAG = "MiClient";

    /**
     * Assigned only inside connect's background thread; it stays null until new Socket(ip, port)
     * returns.
     */
    private Socket clientSocket;
    private ConnectListener connListener;

    public void setOnConnectListner(ConnectListener listner) {
        this.connListener = listner;
    }

    public static final int port = 6091;

    /**
     * 发送按键事件
     * @param keyValue 电视遥控器按键键值
     */
    public void sendEvent(int keyValue) {
        // Any failure, including clientSocket still being null because connect's thread has not
        // opened it yet, lands in the catch and reports false. The (byte) cast keeps only the low
        // 8 bits of keyValue, so 300 would go out as 44, while KEYCODE_VOLUME_UP (24) fits
        // unchanged.
        try {
            // 固定68字节的事件包，第24字节为按键键值
            byte[] packet = new byte[]{
                    4, 0, 65, 1, 0, 0, 0, 1, 0, 58,
                    1, 0, 0, 0, 0, 2, 0, 0, 0, 0,
                    3, 0, 0, 0, (byte) keyValue, 4, 0, 0, 0, 0,
                    5, 0, 0, 0, 0, 6, 0, 0, 0, 0,
                    7, 0, 0, 0, 0, 0, 0, 0, 0, 8,
                    0, 0, 0, 0, 0, 0, 0, 0, 10, -1,
                    -1, -1, -1, 11, 0, 0, 0, 0
            };
            OutputStream output = clientSocket.getOutputStream();
            output.write(packet);
            // true is reported after every successful write, so the listener gets one callback per
            // key press.
            connListener.onConnectChange(true);
        } catch (Exception e) {
            e.printStackTrace();
            connListener.onConnectChange(false);
        }
    }

    public void install(){

    }

    public void volumeDown(){
        sendEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    public void volumeUp(){
        sendEvent(KeyEvent.KEYCODE_VOLUME_UP);
    }

    /**
     * Returns before the socket exists, because connect only starts a thread.
     */
    public MiClient(String ip){
        connect(ip);
    }

    /**
     * 开启Socket连接
     */
    public void connect(final String ip) {
        new Thread(new Runnable() {
            public void run() {

                try {
                    Log.i("xiaomi-client", "Client is created! site:" + ip + " port:" + port);

                    // Blocks this worker thread until the connection is made or fails; failures
                    // are only printed, so no listener is told.
                    clientSocket = new Socket(ip, port);

                    // 握手包，末尾为长度38的协议名 "Remote Controller Protocol Version 1.0"
                    byte[] handshake = new byte[]{
                            5, 0, 47, 1, 1, 1, 0, 0, 0, 2,
                            0, 38, 82, 101, 109, 111, 116, 101, 32, 67,
                            111, 110, 116, 114, 111, 108, 108, 101, 114, 32,
                            80, 114, 111, 116, 111, 99, 111, 108, 32, 86,
                            101, 114, 115, 105, 111, 110, 32, 49, 46, 48
                    };

                    OutputStream output = clientSocket.getOutputStream();
                    output.write(handshake);

                    Reader reader = new InputStreamReader(clientSocket.getInputStream());
                    char[] data = new char[1024];
                    // Waits for the TV's first reply after the handshake; at most 1024 chars are
                    // taken in one read, and they are only logged.
                    reader.read(data);
                    String dataString = new String(data, 0, 1024);
                    Log.i(TAG, "from server: " + dataString);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
