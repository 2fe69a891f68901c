/*
 * Checks that TvRemoteServer, with a TvApp as listener, takes TCP connections on the port
 * remembered in preferences, refuses them after interrupt and takes them again after a second
 * launcher call; waitFor polls because the server works on its own threads.
 */
package reco.platform.remote.tv;

import static org.junit.Assert.assertEquals;
import static reco.platform.remote.Lan.waitFor;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

import reco.platform.remote.Lan.TvApp;
import reco.platform.remote.RemoteParams;
import reco.platform.remote.RemoteProtocol;

@RunWith(RobolectricTestRunner.class)
public class TvStopTest {

    @Test
    public void interruptStopsTakingPhones() throws Exception {
        TvApp tv = new TvApp();
        Context context = RuntimeEnvironment.getApplication();
        // the port remembered from an earlier start is tried first
        context.getSharedPreferences(RemoteParams.GV, Context.MODE_PRIVATE).edit()
                .putInt(RemoteParams.PORT_USEFUL, RemoteProtocol.PORT_BEGIN + 5).commit();
        TvRemoteServer server = TvRemoteServer.instance(context);
        server.setRemoteListener(tv);
        server.launcher();
        waitFor("state 0", () -> tv.states.contains(0));
        // Matching the seeded value PORT_BEGIN + 5, rather than PORT_BEGIN, shows that the stored
        // preference chose the port.
        assertEquals(RemoteProtocol.PORT_BEGIN + 5, RemoteProtocol.portServer);
        String address = TvRemoteServer.connNow.getLocalAddress();
        // A refused connect throws here and fails the test, so this proves the server listens
        // before the interrupt.
        new Socket(address, RemoteProtocol.portServer).close();

        server.interrupt();
        // the listening socket closes once the accepting thread has woken
        waitFor("refused", () -> {
            try {
                new Socket(address, RemoteProtocol.portServer).close();
                return false;
            } catch (IOException e) {
                return true;
            }
        });

        // started again, it takes phones again
        server.launcher();
        // The first start already left one 0 in states, so only a count of two shows that the
        // second start reached state 0.
        waitFor("state 0 again", () -> Collections.frequency(tv.states, 0) == 2);
        new Socket(address, RemoteProtocol.portServer).close();
    }
}
