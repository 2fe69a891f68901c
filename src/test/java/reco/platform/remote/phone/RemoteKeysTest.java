/*
 * Checks that a phone using RemoteClient reaches each box type. A key code sent with sendKeyEvent
 * must appear in that box's output, and APK install and uninstall must go through the adb box. The
 * connect helper connects by IP alone, waits for the resulting states and checks the detected
 * type. Because RemoteClient is a singleton, each connect makes the new box the current target for
 * later keys. The Letv box is driven through LetvClient directly.
 */
package reco.platform.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static reco.platform.remote.Lan.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import reco.platform.remote.Lan.Box;
import reco.platform.remote.Lan.PhoneApp;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.phone.client.AdbClient;
import reco.platform.remote.phone.client.LetvClient;

/** Keys and APK install reach stand-in boxes (stubs/TvBox.java, through stubs/adb for adb). */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    /**
     * One listener collects states across all connects in a test; the helper only looks at states
     * added after its own call.
     */
    private final PhoneApp phone = new PhoneApp();

    @Test
    public void keyReachesEachBox() throws Exception {
        try (Box ali = new Box("127.0.0.5", "ali"); Box mi = new Box("127.0.0.6", "mi");
             Box adb = new Box("127.0.0.7", "adb"); Box letv = new Box("127.0.0.8", "letv")) {
            RemoteClient client = connect(ali, ConnectInfo.TYPE_ALI);
            // The key is sent only after the ali box reports its session.
            waitFor("ali login", () -> ali.printed("connected"));
            client.sendKeyEvent(19);
            waitFor("ali key", () -> ali.printed("key 19"));

            connect(mi, ConnectInfo.TYPE_MI);
            waitFor("mi handshake", () -> mi.printed("connected"));
            client.sendKeyEvent(20);
            waitFor("mi key", () -> mi.printed("key 20"));

            // For adb no session line is awaited; only the key line is checked.
            connect(adb, ConnectInfo.TYPE_ADB);
            client.sendKeyEvent(21);
            waitFor("adb key", () -> adb.printed("key 21"));

            // Letv is not reached through connect(); a LetvClient is built from the box address
            // alone.
            LetvClient le = new LetvClient(letv.address);
            le.setOnConnectListner(connected -> { });
            // the client opens its UDP socket on a thread of its own: a key may come too early
            for (int i = 0; i < 10 && !letv.printed("key up"); i++) {
                // Up to 10 tries, 500 ms apart, about 5 s, stopping at the first "key up"; the box
                // may therefore receive the key more than once.
                le.sendEvent(19);
                Thread.sleep(500);
            }
            // On failure the message lists everything the box printed.
            assertTrue(letv.lines.toString(), letv.printed("key up"));
        }
    }

    @Test
    public void installGoesThroughAdb() throws Exception {
        // An empty temporary file is enough for the adb box; it is deleted in finally even when an
        // assertion fails.
        File apk = File.createTempFile("app", ".apk");
        try (Box adb = new Box("127.0.0.7", "adb")) {
            RemoteClient client = connect(adb, ConnectInfo.TYPE_ADB);
            client.install(apk.getPath());
            waitFor("install", () -> adb.printed("install " + apk.getPath() + " Success"));

            // adb prints a progress line before the result
            assertEquals(Integer.valueOf(0), AdbClient.installApp(adb.address, apk.getPath()));
            assertEquals(Integer.valueOf(1), AdbClient.installApp(adb.address, apk.getPath() + ".gone"));
            // The package name is the temp file's name without ".apk", e.g. app123.apk gives
            // app123; uninstalling it succeeds once, and the second call finds nothing and returns
            // false.
            String pkg = apk.getName().replace(".apk", "");
            assertTrue(AdbClient.uninstallApp(adb.address, pkg));
            assertFalse(AdbClient.uninstallApp(adb.address, pkg));
        } finally {
            Files.delete(apk.toPath());
        }
    }

    /**
     * connect(ip) detects the box's type and builds its client: state 7. The box runs no TV
     * service, so the text and event channels fail: state 1.
     */
    private RemoteClient connect(Box box, int type) {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        client.setRemoteListener(phone);
        // States from earlier connects in the same test must not satisfy this wait, so only the
        // tail after this index is checked.
        int before = phone.states.size();
        client.connect(box.address);
        // Both codes must appear after the call, in either order.
        waitFor("states 1 and 7 for " + box.address, () -> phone.states.subList(before, phone.states.size())
                .containsAll(Arrays.asList(RemoteHandler.CONNECT_FAILED, RemoteHandler.STATE_REMOTE_USEFUL)));
        // connectCur is static and holds the box just connected, so the detected type can be read
        // here.
        assertEquals(type, RemoteClient.connectCur.getType());
        return client;
    }
}
