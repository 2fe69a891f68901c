package reco.platform.remote.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static reco.platform.remote.Lan.waitFor;

import android.content.Context;
import android.os.Build;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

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

    static final TvApp tv = new TvApp();
    static final PhoneApp phone = new PhoneApp();
    static ConnectInfo found;

    @Test
    public void step1_launcherTakesNextFreePortAndRemembersIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ServerSocket taken = new ServerSocket(RemoteProtocol.PORT_BEGIN)) {
            TvRemoteServer server = TvRemoteServer.instance(context);
            server.setRemoteListener(tv);
            server.launcher();
            waitFor("state 0", () -> tv.states.contains(0));
        }
        assertEquals(RemoteProtocol.PORT_BEGIN + 1, RemoteProtocol.portServer);
        assertEquals(RemoteProtocol.portServer, context.getSharedPreferences(RemoteParams.GV, Context.MODE_PRIVATE)
                .getInt(RemoteParams.PORT_USEFUL, -1));
        assertEquals("10.77.0.2", TvRemoteServer.connNow.getLocalAddress());
    }

    @Test
    public void step2_phoneFindsTvByUdpAndTvSeesPhone() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        client.setRemoteListener(phone);
        client.connectByUdp();
        waitFor("the TV found", () -> !phone.found.isEmpty());
        found = phone.found.get(0);
        assertEquals(Build.MODEL, found.getDeviceId());
        assertEquals("10.77.0.2", found.getAddress());
        assertEquals(RemoteProtocol.portServer, found.getSocketPort());

        waitFor("state 1", () -> tv.states.contains(1));
        assertNotNull(tv.client);
        assertEquals(RemoteProtocol.portClient, tv.client.getClientPort());
        assertTrue(TvRemoteServer.connNow.connPool.containsValue(tv.client));
    }

    @Test
    public void step3_connectGivesStatesAndInputReachesTv() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        client.connect(found.getAddress(), found.getSocketPort());
        waitFor("states 0 and 7", () -> phone.states.contains(0) && phone.states.contains(7));

        client.sendInputEvent(new int[]{1, 4, 0});
        waitFor("input", () -> !tv.inputs.isEmpty());
        assertArrayEquals(new int[]{1, 4, 0}, tv.inputs.get(0));
    }

    @Test
    public void step4_textGetsTvAnswer() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        Answer answer = new Answer();
        Answer quiet = new Answer();
        Answer empty = new Answer();
        client.sendText("你好 tv", answer);
        waitFor("answer", () -> answer.success != null);
        assertEquals("got 你好 tv", answer.success);
        client.sendText("", empty);
        client.sendText("quiet", quiet);
        waitFor("default answer", () -> quiet.success != null);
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
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(photo.toPath(), bytes);
        File shortName = new File(dir, "x");
        Files.write(shortName.toPath(), bytes);
        Answer answer = new Answer();
        Answer shortAnswer = new Answer();
        Answer missing = new Answer();
        client.sendFile(photo.getPath(), answer);
        client.sendFile(shortName.getPath(), shortAnswer);
        client.sendFile(new File(dir, "none.jpg").getPath(), missing);

        waitFor("file answers", () -> answer.success != null && shortAnswer.success != null && missing.failure != null);
        File saved = new File(TvRemoteServer.fileDir, "photo.jpg");
        assertTrue(tv.files.contains(saved.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals("saved photo.jpg", answer.success);
        // a name shorter than 2 chars is replaced by an md5 name
        assertTrue(shortAnswer.success.toString(), shortAnswer.success.toString().matches("saved [0-9a-f]{32}"));
        assertNull(missing.success);
        assertTrue(phone.received.isEmpty());
    }

    @Test
    public void step6_messagesFromTvReachPhone() {
        RemoteClient client = RemoteClient.instance(RuntimeEnvironment.getApplication());
        client.sendInputEvent(new int[]{0, 66});
        waitFor("input", () -> tv.inputs.size() == 2);
        TvRemoteServer.sendMessageToClient(found.getAddress(), "to one");
        waitFor("message", () -> phone.received.contains("0|to one"));

        TvRemoteServer.sendMessageToClient("to all");
        waitFor("broadcast", () -> phone.received.contains("0|to all"));
    }

    @Test
    public void step7_brokenConnectionGivesState3() throws Exception {
        Socket socket = new Socket(found.getAddress(), found.getSocketPort());
        socket.setSoLinger(true, 0);
        socket.close();
        waitFor("state 3", () -> tv.states.contains(3));
    }
}
