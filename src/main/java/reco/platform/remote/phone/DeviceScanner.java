/*
 * Finds TV boxes on the network prefix given to the constructor by opening TCP connections to
 * fixed ports on each host suffix from 2 to 255. doInBackground starts one probe thread per
 * address. Each thread tries the Ali port, then the Mi port, then the ADB port, and the first one
 * that answers fixes the device type; hosts reached on the ADB port are then queried through the
 * adb command for manufacturer and model. Found devices go through publishProgress to
 * onProgressUpdate, which forwards them to the RemoteHandler. A shared counter sends the finish
 * message once all 254 probes are done.
 */
package reco.platform.remote.phone;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import reco.platform.remote.entity.ConnectInfo;

public class DeviceScanner extends AsyncTask<Void, ConnectInfo, ConnectInfo> {

    private String TAG = "DeviceScanner";
    /**
     * Connect timeout in milliseconds for each probe; a host where nothing answers costs up to
     * three timeouts in a row (Ali, Mi, ADB).
     */
    private static final int TIME_OUT = 3000;
    private static final int PORT_ADB = 5555;
    private static final int PORT_MI = 6091;
    private static final int PORT_ALI = 13510;

    /**
     * Joined directly with the numeric suffix, so the prefix must already end with the dot before
     * the last octet.
     */
    private String ipBase;
    private ArrayList<ConnectInfo> connectList = new ArrayList<>();

    /**
     * With END_IP inclusive the scan covers suffixes 2 to 255, which is 254 addresses, the number
     * the finish check compares against.
     */
    private final int START_IP = 2;
    private final int END_IP = 255;

    /**
     * Cleared by stopScan: probe threads that start afterwards do nothing, checkDevice returns or
     * stops retrying, and onProgressUpdate drops devices.
     */
    private boolean scanFlag = true;
    private int ipTotal = 253;
    private int scanCount = 0;
    private boolean scanning = false;

    private RemoteHandler handler;

    /**
     * Called on the thread started by checkDeviceType, not on the main thread.
     */
    public interface DeviceScanCallback {
        void OnDeviceConnected(ConnectInfo conn);
    }

    DeviceScanner(RemoteHandler handler, String ipPrefix) {
        this.handler = handler;
        this.ipBase = ipPrefix;
    }

    public ArrayList<ConnectInfo> getDeviceList() {
        return connectList;
    }

    /**
     * Probes one address in the same Ali, Mi, ADB order as the scan, but runs no adb query, and
     * always calls back. An Ali box also gets adbFlag when port 5555 answers. If nothing answers,
     * the type stays at 0 (TYPE_ADB) and adbFlag stays false.
     */
    public static void checkDeviceType(final String ip, final DeviceScanCallback callback) {
        new Thread() {
            @Override
            public void run() {
                ConnectInfo conn = new ConnectInfo();
                conn.setAddress(ip);
                if (DeviceScanner.checkAli(conn.getAddress())) {
                    conn.setType(ConnectInfo.TYPE_ALI);
                    if (DeviceScanner.checkAdb(conn.getAddress())) {
                        conn.setAdbFlag(true);
                    }
                } else if (DeviceScanner.checkMi(conn.getAddress())) {
                    conn.setType(ConnectInfo.TYPE_MI);
                } else if (DeviceScanner.checkAdb(conn.getAddress())) {
                    conn.setType(ConnectInfo.TYPE_ADB);
                    conn.setAdbFlag(true);
                }

                callback.OnDeviceConnected(conn);
            }
        }.start();

    }

    /**
     * True only when a TCP connection to the Ali port opens within TIME_OUT; a refusal, a timeout
     * or an unresolvable host all give false.
     */
    private static boolean checkAli(String ip) {
        try {
            Socket socket = new Socket();
            SocketAddress address = new InetSocketAddress(ip, PORT_ALI);
            socket.connect(address, TIME_OUT);
            socket.close();
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean checkMi(String ip) {
        try {
            Socket socket = new Socket();
            SocketAddress address = new InetSocketAddress(ip, PORT_MI);
            socket.connect(address, TIME_OUT);
            socket.close();
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The result depends only on port 5555; the follow-up connection to the Ali port is tried and
     * closed, but its failure is caught and leaves the result true.
     */
    private static boolean checkAdb(String ip) {
        try {
            Socket socket = new Socket();
            SocketAddress address = new InetSocketAddress(ip, PORT_ADB);
            socket.connect(address, TIME_OUT);
            socket.close();
            try {
                Socket socket2 = new Socket();
                SocketAddress address2 = new InetSocketAddress(ip, PORT_ALI);
                socket2.connect(address2, TIME_OUT);
                socket2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void stopScan() {
        scanFlag = false;
    }

    /**
     * 本网段IP端口扫描，按优先顺序分段检测
     */
    private void startScan() {
        scanCount = 0;
        scanFlag = false;
        scanning = true;

        connectList.clear();
        // scanThread holds only the most recently started probe thread, so at most that one thread
        // is interrupted.
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
        }

        scanFlag = true;
        // 对前20号ip地址进行检测
        for (int i = START_IP; i < 20; i++) {
            checkConnect(i);
        }
        // The five loops cover 2–19, 100–119, 200–255, 20–99 and 120–199, so 18+20+56+80+80 = 254
        // addresses, each once, with the first three ranges started first.
        for (int i = 100; i < 120; i++) {
            checkConnect(i);
        }
        for (int i = 200; i <= END_IP; i++) {
            checkConnect(i);
        }
        for (int i = 20; i < 100; i++) {
            checkConnect(i);
        }
        for (int i = 120; i < 200; i++) {
            checkConnect(i);
        }
    }

    /**
     * Starts one thread for suffix i; a device is added to connectList and published at most once,
     * and a host where no port answers is not added.
     */
    private void checkConnect(final int i) {

        scanThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (scanFlag) {
                    scanning = true;
                    String ip = ipBase + i;
                    ConnectInfo connect = new ConnectInfo();
                    connect.setAddress(ip);
                    // Ali is checked first, so a box answering on both the Ali and ADB ports is
                    // typed ALI with adbFlag set.
                    if (checkAli(ip)) {
                        // type = 1为阿里云盒子
                        connect.setType(ConnectInfo.TYPE_ALI);
                        if (checkAdb(ip)) {
                            connect.setAdbFlag(true);
                            checkDevice(connect);
                        } else {
                            checkDeviceByPort(connect);
                        }
                        connectList.add(connect);
                    } else if (checkMi(ip)) {
                        // type = 2:小米
                        connect.setType(ConnectInfo.TYPE_MI);
                        connectList.add(connect);
                        checkDeviceByPort(connect);
                    } else if (checkAdb(ip)) {
                        // type = 0，adb方式连接的设备
                        connect.setType(ConnectInfo.TYPE_ADB);
                        connectList.add(connect);
                        connect.setAdbFlag(true);
                        checkDevice(connect);
                    }

                    // Counted whether or not any port answered, so completion waits until every
                    // address has been probed. Counted under the lock; scanFlag stays set so that
                    // the progress updates still queued before message 6 are delivered.
                    synchronized (DeviceScanner.this) {
                        scanCount++;
                        // 共检测254个地址，全部完成后通知扫描结束
                        if (scanFlag && scanCount == 254) {
                            handler.sendEmptyMessage(RemoteHandler.SCAN_FINISH);
                        }
                    }
                    scanning = false;
                }
            }
        });
        scanThread.start();
    }

    /**
     * 通过adb读取设备信息，判断连接主机是那种设备
     *
     * @param conn
     */
    private synchronized void checkDevice(ConnectInfo conn) {
        // The method is synchronized on the scanner, so adb sessions for different hosts run one
        // after another while other probes go on.
        if (!scanFlag)
            return;
        ipTotal--;
        try {
            String ip = conn.getAddress();

            Process p = null;
            BufferedReader br = null;
            // The output of adb connect is read until end of stream before the device is queried.
            Runtime.getRuntime().exec("adb start-server");
            p = Runtime.getRuntime().exec("adb connect " + ip + ":" + PORT_ADB);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String inline; (inline = br.readLine()) != null;) {
            }
            String name = "";
            String model = "";
            int tryNumber = 0;
            // Up to 5 attempts, 1 s apart, ending early once a manufacturer is read or when
            // scanFlag is cleared.
            while (scanFlag) {
                tryNumber++;
                Log.i(TAG, ip + "第" + tryNumber + "次");
                // Runtime.exec runs no local shell; the command is split on spaces, so the pipe
                // and grep reach adb as arguments.
                p = Runtime.getRuntime().exec("adb -s " + ip + ":" + PORT_ADB + " shell cat /system/build.prop |grep product");
                br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                for (String inline; (inline = br.readLine()) != null;) {
                    // For a line such as ro.product.model=ABC the value is ABC; only the text
                    // between the first and second '=' is kept.
                    String[] ks = inline.split("=");
                    if (ks.length >= 2) {
                        String key = ks[0];
                        if (key.equals("ro.product.manufacturer")) {
                            name = ks[1];
                        }
                        if (key.equals("ro.product.model")) {
                            model = ks[1];
                        }
                    }
                }
                // Overwritten on each attempt; when nothing was read the id is just "-".
                conn.setDeviceId(name + "-" + model);
                br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                for (String inline; (inline = br.readLine()) != null;) {
                }
                if (!name.equals("")) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (tryNumber >= 5) {
                    break;
                }
            }
            Log.i(TAG, conn.getAddress() + "--" + conn.getDeviceId() + "---" + conn.getType());
            if (conn.getType() == ConnectInfo.TYPE_ADB && conn.getDeviceId().contains(LEBOX)) {
                conn.setType(ConnectInfo.TYPE_LETV);
            }
            // More than 3 characters counts as identified. "-" or "A-B" falls to
            // checkDeviceByPort, which still publishes the device and leaves an ADB or LETV id
            // unchanged.
            if (conn.getDeviceId().length() > 3) {
                publishProgress(conn);
            } else {
                checkDeviceByPort(conn);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // adb could not be run: the device is still published, without its id
            checkDeviceByPort(conn);
        }
    }

    private String LEBOX = "MBX-AMLOGIC8726MX";

    /**
     * Gives Mi and Ali boxes fixed ids; other types keep whatever id they have, possibly null, and
     * are published as they are.
     */
    private void checkDeviceByPort(ConnectInfo conn) {
        if (conn.getType() == ConnectInfo.TYPE_MI) {
            conn.setDeviceId("xiaomi device");
        } else if (conn.getType() == ConnectInfo.TYPE_ALI) {
            conn.setDeviceId("aliyun device");
        }
        publishProgress(conn);
    }

    private Thread scanThread;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ConnectInfo doInBackground(Void... params) {
        startScan();
        return null;
    }

    /**
     * The probe threads are still running here; the last of them sends message 6.
     */
    @Override
    protected void onPostExecute(ConnectInfo conn) {
    }

    @Override
    protected void onProgressUpdate(ConnectInfo... conn) {

        // Runs on the main thread and forwards only the first device passed in.
        if (scanFlag) {
            Message msg = handler.obtainMessage();
            msg.what = RemoteHandler.SCAN_NEW_DEVICE;
            msg.obj = conn[0];
            handler.sendMessage(msg);
        }

    }

}
