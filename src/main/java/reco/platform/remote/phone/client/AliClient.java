/*
 * Sends key presses to a device over a TCP connection on port 13510, using a binary message
 * format. The constructor starts connect() on a background thread. That thread writes a fixed
 * login message, copies the first 8 bytes of the reply into head, writes a follow-up message
 * prefixed with head, and reads one more reply. Every later message is built by sendEvent as head
 * followed by a fixed body carrying the key code. loopCheck sends event 0 as a heartbeat whenever
 * no event has gone out for more than 20 seconds. Outcomes are reported through the
 * ConnectListener.
 */
package reco.platform.remote.phone.client;

import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AliClient {
    private static final String TAG = "AliClient";
    private Socket clientSocket;
    private ConnectListener connListener;
    /**
     * Filled once by connect() from the server's first reply and reused in every later message;
     * sendEvent does not wait for it to be filled.
     */
    private byte[] head = new byte[8];
    public int port = 13510;
    /**
     * Seconds since the epoch of the last sendEvent call, heartbeats included; 0 until the first
     * send.
     */
    private int lastUpdate = 0;

    public void setOnConnectListner(ConnectListener listner) {
        connListener = listner;
    }

    private static void logHex(String tag, byte bytes[]) {
        String hex = "";
        for (byte b : bytes) {
            hex += String.format(" 0x%02X", b);
        }
        Log.i(tag, hex);

    }

    public void sendEvent(final int event) {
        // Stamped before sending, so a failed send still pushes back the next heartbeat.
        lastUpdate = (int) (new Date().getTime() / 1000);

        try {
            // The key code sits at body index 11, which is byte 19 of the whole message, cast to
            // byte; every key code used below is under 128 and fits unchanged.
            byte body[] = new byte[]{0, 0, 41, 4, 0, 0, 0, 24, 0, 0, 0, (byte) event, 0, 0, 0, 0};
            byte[] eventData = new byte[head.length + body.length];

            for (int i = 0; i < head.length; i++) {
                eventData[i] = head[i];
            }
            for (int i = 0; i < body.length; i++) {
                eventData[i + head.length] = body[i];
            }

            // Before connect() has created the socket, clientSocket is null; the exception this
            // causes is caught below and reported as disconnected.
            OutputStream socketOut = clientSocket.getOutputStream();
            socketOut.write(eventData);

            connListener.onConnectChange(true);
        } catch (Exception e) {
            e.printStackTrace();
            connListener.onConnectChange(false);
        }
    }

    public void menu() {
        sendEvent(KeyEvent.KEYCODE_MENU);
    }

    public void volumeDown() {
        sendEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    public void volumeUp() {
        sendEvent(KeyEvent.KEYCODE_VOLUME_UP);
    }

    public void home() {
        sendEvent(KeyEvent.KEYCODE_HOME);
    }

    public void back() {
        sendEvent(KeyEvent.KEYCODE_BACK);
    }

    public void up() {
        sendEvent(KeyEvent.KEYCODE_DPAD_UP);
    }

    public void down() {
        sendEvent(KeyEvent.KEYCODE_DPAD_DOWN);
    }

    public void left() {
        sendEvent(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    public void right() {
        sendEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * Sends the power key event; the socket stays open.
     */
    public void close() {
        sendEvent(KeyEvent.KEYCODE_POWER);
    }

    public void enter() {
        sendEvent(KeyEvent.KEYCODE_DPAD_CENTER);
    }


    public void connect(final String ip) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    clientSocket = new Socket(ip, port);
                    Log.i(TAG, "Client is created! site:" + ip + " port:" + port);

	    			/* 构造发送的报文 */
                    // login message: 19-byte header followed by the JSON {"client_type":"android","name":"ali-tvhelper"}
                    byte init[] = new byte[]{0, 1, -3, 7, -1, -2, 2, -20, 0, 0, 39, 16, 0, 0, 0, 67, 0, 0, 0, 47, 123, 34, 99, 108, 105, 101, 110, 116, 95, 116, 121, 112, 101, 34, 58, 34, 97, 110, 100, 114, 111, 105, 100, 34, 44, 34, 110, 97, 109, 101, 34, 58, 34, 97, 108, 105, 45, 116, 118, 104, 101, 108, 112, 101, 114, 34, 125};
                    OutputStream socketOut = clientSocket.getOutputStream();

                    socketOut.write(init);


                    // 接收服务器端返回的字符串
                    InputStream inputStream = clientSocket.getInputStream();

                    byte[] charBuf = new byte[1024];

                    inputStream.read(charBuf, 0, 1024);

                    // the first 8 bytes of the reply are reused as header of every later message
                    for (int i = 0; i < 8; i++) {
                        head[i] = charBuf[i];
                    }
                    byte feed[] = new byte[]{0, 0, 39, -40, 0, 0, 0, 20, 0, 0, 0, 1};
                    byte feedBody[] = new byte[head.length + feed.length];
                    for (int i = 0; i < head.length; i++) {
                        feedBody[i] = head[i];
                    }
                    for (int i = 0; i < feed.length; i++) {
                        feedBody[i + head.length] = feed[i];
                    }

                    socketOut.write(feedBody);

                    byte[] chars2 = new byte[1024];

                    // The second reply is read but its contents are not examined.
                    inputStream.read(chars2, 0, 1024);


                    Log.i(TAG, "阿里云遥控连接成功");

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public AliClient(String ipString) {
        connect(ipString);
        loopCheck();
    }


    public void loopCheck() {
        TimerTask task = new TimerTask() {
            public void run() {
                int t = (int) (new Date().getTime() / 1000);
                // lastUpdate starts at 0, so the first check, 5 seconds after construction, sends
                // a heartbeat at once. Later heartbeats come about 21 seconds apart, because each
                // heartbeat restamps lastUpdate.
                if (t - lastUpdate > 20) {
                    sendEvent(0);
                    Log.i(TAG, "心跳");
                }
            }
        };
        // The timer runs on a daemon thread, so it does not keep the process alive.
        Timer timer = new Timer(true);
        timer.schedule(task, 5000, 1000);
    }
}
