package reco.platform.remote;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting with the main looper running, and stand-in TV boxes (stubs/TvBox.java). */
public final class Lan {

    private Lan() {
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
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
            process = new ProcessBuilder("java", "stubs/TvBox.java", address, vendor).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // the box was stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
            waitFor("box " + vendor + " at " + address, () -> lines.stream().anyMatch(l -> l.startsWith("TvBox")));
        }

        public boolean printed(String line) {
            return lines.contains(line);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
