/*
 * Runs the TV service and the phone client together as one session in ordered steps. The steps
 * cover port choice and memory, UDP discovery and registration, connect and input, text requests,
 * and file transfer. They also cover a raw socket exercising the length-framed protocol, pushes
 * from TV to phone, and an abrupt disconnect. State passes between steps through static fields and
 * the library singletons, so NAME_ASCENDING ordering keeps the steps running in sequence.
 */
package reco.platform.remote.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static reco.platform.remote.Lan.waitFor;

import android.content.Context;
import android.os.Build;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reco.platform.remote.Lan;
import reco.platform.remote.Lan.Answer;
import reco.platform.remote.Lan.PhoneApp;
import reco.platform.remote.Lan.TvApp;
import reco.platform.remote.RemoteParams;
import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.phone.RemoteClient;

/**
 * The TV service and a phone on the LAN stand-in, one session in steps: the library's singletons
 * live for the whole JVM, so each step goes on from the one before.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TvSessionTest {

    /**
     * Static, because JUnit makes a new instance for each test method and the recorders must
     * outlive each step.
     */
    static final TvApp tv = new TvApp();
    static final PhoneApp phone = new PhoneApp();
    /**
     * Set in step 2; every later step reaches the TV through its address and port.
     */
    static ConnectInfo found;

    @Test
    public void step1_launcherTakesNextFreePortAndRemembersIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Holding PORT_BEGIN open makes the scan skip it; the socket is released only after the TV
        // reports state 0.
        try (ServerSocket taken = new ServerSocket(RemoteProtocol.PORT_BEGIN)) {
            TvRemoteServer server = TvRemoteServer.instance(context);
            server.setRemoteListener(tv);
            server.launcher();
            waitFor("state 0", () -> tv.states.contains(0));
        }
        // The preferences start empty, so the scan starts at PORT_BEGIN, finds it taken and takes
        // the next port.
        assertEquals(RemoteProtocol.PORT_BEGIN + 1, RemoteProtocol.portServer);
        assertEquals(RemoteProtocol.portServer, context.getSharedPreferences(RemoteParams.GV, Context.MODE_PRIVATE)
                .getInt(RemoteParams.PORT_USEFUL, -1));
        // The TV's own address, which it puts into its UDP reply.
        assertEquals("10.77.0.2", TvRemoteServer.connNow.getLocalAddress());
    }

    @Test
    public void step2_phoneFindsTvByUdpAndTvSeesPhone() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        client.setRemoteListener(phone);
        client.connectByUdp();
        // The phone's probe reaches UdpServer, and the reply's model, address and port are checked
        // below.
        waitFor("the TV found", () -> !phone.found.isEmpty());
        found = phone.found.get(0);
        assertEquals(Build.MODEL, found.getDeviceId());
        assertEquals("10.77.0.2", found.getAddress());
        assertEquals(RemoteProtocol.portServer, found.getSocketPort());

        waitFor("state 1", () -> tv.states.contains(1));
        assertNotNull(tv.client);
        // The port the phone wrote into its probe is portClient, and the TV stored it as
        // clientPort.
        assertEquals(RemoteProtocol.portClient, tv.client.getClientPort());
        // ClientInfo does not override equals, so this checks the listener got the very object
        // kept in connPool.
        assertTrue(TvRemoteServer.connNow.connPool.containsValue(tv.client));
    }

    @Test
    public void step3_connectGivesStatesAndInputReachesTv() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        // before connect has opened the channels: a text fails, an input event is dropped
        Answer early = new Answer();
        // Sent before connect: the input is dropped with no crash, and the text fails through
        // onFailure.
        client.sendInputEvent(new int[]{9});
        client.sendText("early", early);
        waitFor("early failure", () -> early.failure != null);
        // An empty crash list shows neither early call threw on a library thread.
        assertTrue(Lan.crashes.toString(), Lan.crashes.isEmpty());

        client.connect(found.getAddress(), found.getSocketPort());
        // 7 is STATE_REMOTE_USEFUL, as RemoteKeysTest names it.
        waitFor("states 0 and 7", () -> phone.states.contains(0) && phone.states.contains(7));

        client.sendInputEvent(new int[]{1, 4, 0});
        waitFor("input", () -> !tv.inputs.isEmpty());
        // The values arrive unchanged and in order.
        assertArrayEquals(new int[]{1, 4, 0}, tv.inputs.get(0));
    }

    @Test
    public void step4_textGetsTvAnswer() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        Answer answer = new Answer();
        Answer quiet = new Answer();
        Answer empty = new Answer();
        // Non-ASCII text makes the round trip through DATA_CHARSET.
        client.sendText("你好 tv", answer);
        waitFor("answer", () -> answer.success != null);
        assertEquals("got 你好 tv", answer.success);
        // An empty text never reaches onRemoteRequest and gets no success, as asserted below.
        client.sendText("", empty);
        client.sendText("quiet", quiet);
        waitFor("default answer", () -> quiet.success != null);
        // The listener returned null for "quiet", so the phone received the library's default text
        // instead.
        assertEquals(RemoteProtocol.RESPONSE_TEXT_DEFAULT, quiet.success);
        assertEquals(Arrays.asList("你好 tv", "quiet"), tv.requests);
        assertNull(empty.success);
    }

    @Test
    public void step5_fileArrivesInCacheDirAndGetsAnswer() throws Exception {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        File dir = Files.createTempDirectory("phone").toFile();
        File photo = new File(dir, "photo.jpg");
        byte[] bytes = new byte[5000];
        // Bytes run 0 to 255 and repeat, so a chunk that is lost or out of place shows in the
        // comparison.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(photo.toPath(), bytes);
        // A one-character name, so the TV stores the file under an md5 name.
        File shortName = new File(dir, "x");
        Files.write(shortName.toPath(), bytes);
        Answer answer = new Answer();
        Answer shortAnswer = new Answer();
        Answer missing = new Answer();
        client.sendFile(photo.getPath(), answer);
        client.sendFile(shortName.getPath(), shortAnswer);
        // A path that does not exist must end in onFailure only.
        client.sendFile(new File(dir, "none.jpg").getPath(), missing);

        // The three sends finish in any order, so all three results are awaited together.
        waitFor("file answers", () -> answer.success != null && shortAnswer.success != null && missing.failure != null);
        // Saved under TvRemoteServer.fileDir with the name the phone sent.
        File saved = new File(TvRemoteServer.fileDir, "photo.jpg");
        assertTrue(tv.files.contains(saved.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals("saved photo.jpg", answer.success);
        // a name shorter than 2 chars is replaced by an md5 name
        assertTrue(shortAnswer.success.toString(), shortAnswer.success.toString().matches("saved [0-9a-f]{32}"));
        assertNull(missing.success);
        // File answers go to the callbacks, never to onRemoteReceive.
        assertTrue(phone.received.isEmpty());
    }

    /** Another client that keeps its connection open: each request ends at its announced length. */
    @Test
    public void step5b_openConnectionIsReadByAnnouncedLengths() throws Exception {
        // Filled by the reader thread below while the test polls.
        List<String> answers = new CopyOnWriteArrayList<>();
        // A raw socket lets the test write the frames by hand, without RemoteClient.
        try (Socket socket = new Socket(found.getAddress(), found.getSocketPort())) {
            new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        answers.add(line);
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            OutputStream out = socket.getOutputStream();
            // Each frame is a head zero-padded to 1024 bytes, followed by exactly the announced
            // number of body bytes: 4 for "open".
            out.write(block(RemoteProtocol.buildFileHead(901, RemoteProtocol.DATA_TYPE_FILE, 4, "open.txt")));
            out.write("open".getBytes(UTF_8));
            // Answers come back as lines of request ID, "|" and the listener's reply.
            waitFor("file answer", () -> answers.contains("901|saved open.txt"));
            // a name already saved keeps its file; the bytes sent with it are passed over
            out.write(block(RemoteProtocol.buildFileHead(902, RemoteProtocol.DATA_TYPE_FILE, 3, "open.txt")));
            // Three bytes, matching the length announced in this head.
            out.write("new".getBytes(UTF_8));
            waitFor("second file answer", () -> answers.contains("902|saved open.txt"));
            // The file still holds the first upload's bytes.
            assertArrayEquals("open".getBytes(UTF_8), Files.readAllBytes(new File(TvRemoteServer.fileDir, "open.txt").toPath()));
            // a text whose body comes in two reads
            out.write(block(RemoteProtocol.buildHead(903, RemoteProtocol.DATA_TYPE_TEXT, 11)));
            // The announced 11 is "hello " (6) plus "world" (5); the pause below makes the body
            // likely arrive in two reads, so the server must wait for the full length.
            out.write("hello ".getBytes(UTF_8));
            Thread.sleep(300);
            out.write("world".getBytes(UTF_8));
            waitFor("text answer", () -> answers.contains("903|got hello world"));
        }
        // closed without an error: the TV still sees the phone go
        waitFor("state 3", () -> tv.states.contains(3));
    }

    private static byte[] block(String head) {
        // copyOf pads the head with zero bytes to exactly 1024, or cuts a longer head to that
        // size.
        return Arrays.copyOf(head.getBytes(UTF_8), 1024);
    }

    @Test
    public void step6_messagesFromTvReachPhone() {
        // the phone need not have sent anything first
        TvRemoteServer.sendMessageToClient(found.getAddress(), "to one");
        TvRemoteServer.sendMessageToClient(found.getAddress(), "once more");
        // Pushed messages carry request ID 0, which buildId never hands out.
        waitFor("messages", () -> phone.received.containsAll(Arrays.asList("0|to one", "0|once more")));

        // Without an address the message goes to every registered phone.
        TvRemoteServer.sendMessageToClient("to all");
        waitFor("broadcast", () -> phone.received.contains("0|to all"));
    }

    @Test
    public void step7_brokenConnectionGivesState3() throws Exception {
        // Step 5b already added one state 3, so only a new one counts.
        int before = Collections.frequency(tv.states, 3);
        Socket socket = new Socket(found.getAddress(), found.getSocketPort());
        // Linger 0 makes close() send a reset instead of a normal end of stream, so the TV sees a
        // broken connection.
        socket.setSoLinger(true, 0);
        socket.close();
        waitFor("state 3", () -> Collections.frequency(tv.states, 3) > before);
    }
}
