/*
 * Checks that a phone scan finds four TvBox processes of different vendors on loopback addresses
 * and reports each with the right type and device ID. The faked Wi-Fi DHCP gateway puts the phone
 * on the boxes' subnet. The boxes stay up until onScanFinish has fired, and results are compared
 * as an address-sorted map, because boxes can answer in any order.
 */
package reco.platform.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static reco.platform.remote.Lan.waitFor;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

import reco.platform.remote.Lan.Box;
import reco.platform.remote.entity.ConnectInfo;
import reco.platform.remote.Lan.PhoneApp;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    @Test
    public void scanFindsEachBoxWithTypeAndId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // Read lowest byte first, the bytes are 7f, 00, 00, 01, i.e. 127.0.0.1.
        dhcp.gateway = 0x0100007f; // 127.0.0.1, as Android gives it: first octet lowest
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        PhoneApp phone = new PhoneApp();
        RemoteClient client = RemoteClient.instance(context);
        // Each constructor waits until its box is ready, and all four close in reverse order once
        // the scan has finished.
        try (Box ali = new Box("127.0.0.5", "ali"); Box mi = new Box("127.0.0.6", "mi");
             Box adb = new Box("127.0.0.7", "adb"); Box letv = new Box("127.0.0.8", "letv")) {
            client.setRemoteListener(phone);
            client.startScan();
            waitFor("scan finish", () -> phone.finished > 0);
        }
        Map<String, String> found = new TreeMap<>();
        // A TreeMap sorts by address string, so equality does not depend on the order in which
        // devices were found.
        for (ConnectInfo conn : phone.found) {
            found.put(conn.getAddress(), conn.getType() + " " + conn.getDeviceId());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("127.0.0.5", ConnectInfo.TYPE_ALI + " aliyun device");
        expected.put("127.0.0.6", ConnectInfo.TYPE_MI + " xiaomi device");
        expected.put("127.0.0.7", ConnectInfo.TYPE_ADB + " adb-Box127-0-0-7");
        expected.put("127.0.0.8", ConnectInfo.TYPE_LETV + " letv-MBX-AMLOGIC8726MX");
        assertEquals(expected, found);
        // The map would merge a box reported twice, so the raw count is checked as well.
        assertEquals(4, phone.found.size());
        // The client's own device list must hold the same four, no more.
        assertEquals(4, client.getDeviceList().size());
    }
}
