/*
 * Helpers the test classes share. Uncaught exceptions from any thread are collected, not lost.
 * waitFor keeps the Robolectric main looper running while it polls, so messages posted by library
 * threads get delivered. Box runs stubs/TvBox.java as a child process and keeps its output. The
 * listener and callback classes record every call in lists that library threads fill and tests
 * read.
 */
package reco.platform.remote;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import reco.platform.remote.entity.ClientInfo;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.entity.ConnectPool;
import reco.platform.remote.phone.RemoteClient;
import reco.platform.remote.phone.RemoteConnectListener;
import reco.platform.remote.tv.TvRemoteListener;

/**
 * Test helpers: waiting with the main looper running, stand-in TV boxes (stubs/TvBox.java), and
 * a TV app, a phone app and a callback that keep what the library hands them.
 */
public final class Lan {

    /**
     * Only static members and nested classes are used, so no instance is ever made.
     */
    private Lan() {
    }

    /** Exceptions that no thread caught: on a phone or a TV each would end the app. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static {
        // Installed once, when Lan is first loaded; it replaces the JVM-wide default handler for
        // every later test in the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s deadline is measured in wall-clock time from the first call, however long each
        // looper pass takes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Under Robolectric the main looper runs queued messages only when idled here; without
            // this, handler callbacks would stay queued and conditions fed by listeners would
            // never hold.
            ShadowLooper.idleMainLooper();
            try {
                // A short pause between checks lets library and box threads make progress without
                // busy-spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A stand-in box, started in this JVM's LAN; lines holds what it printed. */
    public static class Box implements AutoCloseable {
        public final String address;
        public final List<String> lines = new CopyOnWriteArrayList<>();
        private final Process process;

        public Box(String address, String vendor) throws IOException {
            this.address = address;
            // Runs the box as a single source file with its address and vendor as arguments;
            // stderr is merged so error output also lands in lines.
            process = new ProcessBuilder("java", "stubs/TvBox.java", address, vendor).redirectErrorStream(true).start();
            // Draining the output on a separate thread keeps the child from blocking on a full
            // pipe and fills lines while the test runs.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // the box was stopped
                }
            });
            // Daemon, so a reader still blocked on a live box cannot keep the JVM from exiting.
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only after the box prints a line starting with "TvBox", so
            // tests never talk to a box that is not listening yet.
            waitFor("box " + vendor + " at " + address, () -> lines.stream().anyMatch(l -> l.startsWith("TvBox")));
        }

        /**
         * Matches a whole line exactly, not a substring.
         */
        public boolean printed(String line) {
            return lines.contains(line);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    public static class TvApp implements TvRemoteListener {
        public final List<Integer> states = new CopyOnWriteArrayList<>();
        public final List<int[]> inputs = new CopyOnWriteArrayList<>();
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final List<String> files = new CopyOnWriteArrayList<>();
        public volatile ClientInfo client;

        @Override
        public void onConnectStateChange(int state, ConnectPool connPool, ClientInfo connData) {
            // Only the state-1 notice keeps its ClientInfo, so client holds the phone that was
            // last registered.
            if (state == 1) {
                client = connData;
            }
            states.add(state);
        }

        @Override
        public void onRemoteInput(String ip, int[] values) {
            inputs.add(values);
        }

        @Override
        public Object onRemoteRequest(String ip, String content) {
            requests.add(content);
            // "quiet" returns null so a test can see the answer the library supplies; any other
            // text comes back as "got " plus the text.
            return content.equals("quiet") ? null : "got " + content;
        }

        @Override
        public Object onRemoteFile(String ip, String content) {
            files.add(content);
            // Only the last path element is echoed, e.g. a saved path ending in photo.jpg gives
            // "saved photo.jpg".
            return "saved " + new File(content).getName();
        }
    }

    public static class PhoneApp implements RemoteConnectListener {
        public final List<Integer> states = new CopyOnWriteArrayList<>();
        public final List<ConnectInfo> found = new CopyOnWriteArrayList<>();
        public final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Counts onScanFinish calls, so a test can wait for the first finished scan.
         */
        public volatile int finished;

        @Override
        public void onConnectStateChange(ConnectInfo connectCur, int isSuccess) {
            states.add(isSuccess);
        }

        @Override
        public void onDeviceFound(ConnectInfo conn) {
            found.add(conn);
        }

        @Override
        public void onScanFinish() {
            finished++;
        }

        @Override
        public void onRemoteReceive(ConnectInfo connectCur, String msg) {
            received.add(msg);
        }
    }

    public static class Answer implements RemoteClient.RemoteCallBack {
        /**
         * volatile so values set on another thread are seen by the polling test; each field keeps
         * only the latest result.
         */
        public volatile Object success;
        public volatile String failure;

        @Override
        public void onSuccess(Object message) {
            success = message;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }
    }
}
