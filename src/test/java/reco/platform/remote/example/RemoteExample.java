/*
 * Shows both sides working in one JVM, printing every callback rather than asserting. The TV sets
 * a listener and launches. The phone discovers it with connectByUdp, connects to the address and
 * port from the discovery reply, then sends input values, a text and a file. Fixed idle periods
 * between steps let the main looper deliver the callbacks, and the run fails only if something
 * throws.
 */
package reco.platform.remote.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import reco.platform.remote.entity.ClientInfo;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.entity.ConnectPool;
import reco.platform.remote.phone.RemoteClient;
import reco.platform.remote.phone.RemoteConnectListener;
import reco.platform.remote.tv.TvRemoteListener;
import reco.platform.remote.tv.TvRemoteServer;

/**
 * Both sides on one LAN: a TV app starts the service, a phone finds it, connects, and sends input
 * values, a text and a file. Run: mvn -B test -Dtest=RemoteExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExample {

    /**
     * Written from onDeviceFound and read by the polling loop below, hence volatile.
     */
    private volatile ConnectInfo tvFound;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The TV app
        TvRemoteServer server = TvRemoteServer.instance(context);
        // The listener is registered before launcher() runs.
        server.setRemoteListener(new TvRemoteListener() {
            public void onConnectStateChange(int state, ConnectPool connPool, ClientInfo connData) {
                System.out.println("TV: state " + state + (connData == null ? "" : ", phone " + connData.getAddress()));
            }

            public void onRemoteInput(String ip, int[] values) {
                System.out.println("TV: input " + Arrays.toString(values) + " from " + ip);
            }

            public Object onRemoteRequest(String ip, String content) {
                System.out.println("TV: text \"" + content + "\" from " + ip);
                // Whatever is returned here reaches the phone's onSuccess, so the phone prints
                // "answer shown: hello TV".
                return "shown: " + content;
            }

            public Object onRemoteFile(String ip, String content) {
                System.out.println("TV: file " + content + " from " + ip);
                return null;
            }
        });
        // launcher() picks a port and starts the service; the listener then gets state 0.
        server.launcher();

        // The phone app
        RemoteClient phone = RemoteClient.instance(context);
        phone.setRemoteListener(new RemoteConnectListener() {
            public void onConnectStateChange(ConnectInfo connectCur, int isSuccess) {
                System.out.println("Phone: state " + isSuccess);
            }

            public void onDeviceFound(ConnectInfo conn) {
                System.out.println("Phone: found " + conn.getDeviceId() + " at " + conn.getAddress() + ":" + conn.getSocketPort());
                tvFound = conn;
            }

            public void onScanFinish() {
            }

            public void onRemoteReceive(ConnectInfo connectCur, String msg) {
                System.out.println("Phone: received " + msg);
            }
        });
        RemoteClient.RemoteCallBack printAnswer = new RemoteClient.RemoteCallBack() {
            public void onSuccess(Object message) {
                System.out.println("Phone: answer " + message);
            }

            public void onFailure(String message) {
                System.out.println("Phone: failed " + message);
            }
        };

        // Discovery runs in the background; its result only arrives through onDeviceFound while
        // the main looper is idled.
        phone.connectByUdp();
        // Waits up to 100 rounds of about 100 ms, roughly 10 s; if no TV answers, tvFound stays
        // null and the connect call below throws.
        for (int i = 0; i < 100 && tvFound == null; i++) {
            idle(100);
        }
        // The socket port comes from the TV's UDP reply, so it is the port launcher chose.
        phone.connect(tvFound.getAddress(), tvFound.getSocketPort());
        // One second for the connection's state callbacks before anything is sent.
        idle(1000);

        // The array arrives unchanged in the TV's onRemoteInput.
        phone.sendInputEvent(new int[]{0, 23});
        phone.sendText("hello TV", printAnswer);
        // A fresh temporary directory each run; the TV saves the file under this name, and a name
        // it has already saved keeps its old file.
        File file = new File(Files.createTempDirectory("phone").toFile(), "note.txt");
        Files.write(file.toPath(), "from the phone".getBytes("UTF-8"));
        phone.sendFile(file.getPath(), printAnswer);
        // Two seconds for the answers to both sends before the TV side is interrupted.
        idle(2000);
        server.interrupt();
    }

    /** Lets the main looper deliver what the library posts. */
    private static void idle(long millis) throws InterruptedException {
        // Idles the looper every 20 ms until the wall-clock time has passed, so the wait is
        // approximate.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
