/*
 * Drives the Wi-Fi safety screens and the router checkers against a faked Wi-Fi state. setUp marks
 * Wi-Fi as the connected active network and sets the DHCP gateway to the local backend. connectTo
 * and hear then add access points to a scan list and set the connection info. The scan tests poll
 * the main looper until the screen shows a verdict, and then read the six check rows, the fix
 * button or the main tab's header. The router tests serve page files from a temporary directory
 * and point ArpUtils at a temporary ARP file, restoring its path afterwards.
 */
package com.vellatia.wifipoint.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;
import com.vellatia.wifipoint.MainActivity;
import com.vellatia.wifipoint.safe.routerconfig.RouterConfig;
import com.vellatia.wifipoint.safe.routerconfig.WebRouterChecker;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.view.WiFiCheckItem;
import com.vellatia.wifipoint.wifi.WiFiSafeActivity;
import com.vellatia.wifipoint.wifi.fragment.WiFiSafeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubbackend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SafeCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = app.getSystemService(WifiManager.class);
    /**
     * JUnit makes a new instance for each test, so the scan starts empty each time and only grows
     * through hear within one test.
     */
    private final List<ScanResult> scan = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        wm.setWifiEnabled(true);
        // Marks Wi-Fi as the connected active network, but sets no connection info. Tests that
        // skip connectTo therefore see no current network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1: the router is the stand-in backend
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    private void connectTo(String ssid, String capabilities) {
        connectTo(ssid, capabilities, null);
    }

    /** Adds an access point to the scan. */
    private void hear(String ssid, String capabilities, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        scan.add(result);
        // The whole accumulated list is set again on each call, so earlier access points stay in
        // the scan.
        shadowOf(wm).setScanResults(scan);
    }

    /** Connects to the access point bssid, heard at -70 dBm. */
    private void connectTo(String ssid, String capabilities, String bssid) {
        hear(ssid, capabilities, bssid, -70);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // The connection uses the id that addNetwork returned, so removing that configuration
        // empties getConfiguredNetworks, as the open-network test checks.
        shadowOf(info).setNetworkId(wm.addNetwork(config));
        shadowOf(wm).setConnectionInfo(info);
    }

    /**
     * Waits up to 300 rounds of 20 ms (about 6 s) and never fails by itself. The caller's next
     * step shows whether the view appeared.
     */
    private static void awaitVisible(View view) throws Exception {
        for (int i = 0; i < 300 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The scan screen once its scan of a safe network is done. */
    private WiFiSafeActivity scanned() throws Exception {
        return scanned(Robolectric.buildActivity(WiFiSafeActivity.class).setup().get());
    }

    private WiFiSafeActivity scanned(WiFiSafeActivity activity) throws Exception {
        TextView state = (TextView) activity.findViewById(R.id.state_text);
        // The scan runs on another thread and posts to the main looper, so each round sleeps and
        // then idles until the state text shows the safe verdict.
        for (int i = 0; i < 300 && !app.getString(R.string.wifiscan_safe).equals(state.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the loop's test as an assertion, so a scan that times out fails here instead of
        // passing silently.
        assertEquals(app.getString(R.string.wifiscan_safe), state.getText().toString());
        return activity;
    }

    @Test
    public void scanShowsEachItemThenTheResult() throws Exception {
        connectTo("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        WiFiSafeActivity activity = scanned();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.check_list);
        // The trailing comment gives the rows in their order, and each must show the safe text.
        assertEquals(6, rows.getChildCount()); // encryption, internet, fake AP, ARP, DNS, DMZ
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("安全", ((WiFiCheckItem) rows.getChildAt(i)).getStateText().toString());
        }
        // With every row safe, the fix button must stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fix_btn).getVisibility());
    }

    @Test
    public void dnsRowIsSafeOnlyWhenBothHalvesAre() throws Exception {
        connectTo("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        WiFiSafeActivity activity = scanned();
        // The fragment's private checkListener is read by reflection, so the test can feed item
        // results straight into the same callback the scan uses.
        Field field = WiFiSafeFragment.class.getDeclaredField("checkListener");
        field.setAccessible(true);
        SafeCallback listener = (SafeCallback) field.get(activity.getSupportFragmentManager().getFragments().get(0));
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.check_list);
        // Each pair holds the results for items 4 and 8. For example, {false, true} must turn the
        // first row to the risk text, because it shows safe only when both are true.
        boolean[][] halves = {{true, true}, {false, true}, {true, false}};
        for (boolean[] half : halves) {
            // onScanReset between cases keeps the previous pair's results from carrying over.
            listener.onScanReset();
            listener.onItemResult(4, half[0]);
            listener.onItemResult(8, half[1]);
            // The row updates are posted, so the looper must run before the text is read.
            shadowOf(Looper.getMainLooper()).idle();
            String expected = half[0] && half[1] ? "安全" : "有风险";
            assertEquals(expected, ((WiFiCheckItem) rows.getChildAt(0)).getStateText().toString());
        }
    }

    @Test
    public void anOpenNetworkFailsAndTheFixForgetsIt() throws Exception {
        // Capabilities of just "[ESS]" list no encryption, so the scan is expected to flag the
        // network and show the fix button.
        connectTo("CafeFree", "[ESS]");
        WiFiSafeActivity activity = Robolectric.buildActivity(WiFiSafeActivity.class).setup().get();
        View fix = activity.findViewById(R.id.fix_btn);
        awaitVisible(fix);
        fix.performClick();
        // The fix must both close the screen and remove the network's saved configuration.
        assertTrue(activity.isFinishing());
        assertTrue(wm.getConfiguredNetworks().isEmpty());
    }

    /** The Wi-Fi tab's header once it shows the verdict expected. */
    private void assertHeaderShows(int verdict) throws Exception {
        assertHeaderShows(Robolectric.buildActivity(MainActivity.class).setup().get(), verdict);
    }

    private void assertHeaderShows(MainActivity activity, int verdict) throws Exception {
        TextView safeText = (TextView) activity.findViewById(R.id.wifi_safe);
        String expected = app.getString(verdict);
        // Polls the header up to 300 times at 20 ms each, since the check's verdict is posted from
        // another thread.
        for (int i = 0; i < 300 && !expected.equals(safeText.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, safeText.getText().toString());
    }

    @Test
    public void mainHeaderShowsTheCheckersVerdict() throws Exception {
        connectTo("CafeFree", "[ESS]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertHeaderShows(activity, R.string.connected_danger);
        // Gives the first check's thread time to end before the connection info changes, so its
        // result cannot land after the second check's.
        Thread.sleep(100); // the check's thread ends
        connectTo("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        // Only the broadcast makes the activity check again. Changing the connection info alone
        // does not update the header.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertHeaderShows(activity, R.string.connected_safe);
    }

    @Test
    public void aSecuredNetworkIsJudgedByTheAccessPointConnected() throws Exception {
        // A second access point with the same SSID, heard stronger at -40 dBm than the connected
        // one at -70, must not mark the network as a fake access point.
        hear("Maple-Mesh", "[WPA2-PSK-CCMP][ESS]", "02:00:00:00:00:01", -40);
        connectTo("Maple-Mesh", "[WPA2-PSK-CCMP][ESS]", "02:00:00:00:00:02");
        LinearLayout rows = (LinearLayout) scanned().findViewById(R.id.check_list);
        assertEquals("安全", ((WiFiCheckItem) rows.getChildAt(0)).getStateText().toString()); // encryption
        assertEquals("安全", ((WiFiCheckItem) rows.getChildAt(2)).getStateText().toString()); // fake AP
        // A fresh MainActivity must reach the safe header for the same state as well.
        assertHeaderShows(R.string.connected_safe);
    }

    @Test
    public void aRescanOnAnotherNetworkJudgesItAnew() throws Exception {
        connectTo("CafeFree", "[ESS]");
        // The controller is kept, so the same activity can later be paused and resumed.
        ActivityController<WiFiSafeActivity> screen = Robolectric.buildActivity(WiFiSafeActivity.class).setup();
        awaitVisible(screen.get().findViewById(R.id.fix_btn));
        Thread.sleep(100); // the scan's thread ends
        connectTo("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        // Resuming starts a new scan, which must judge the now-secured network safe rather than
        // keep the open network's verdict.
        scanned(screen.pause().resume().get());
    }

    @Test
    public void withoutAConnectionTheNoWifiPanelCloses() {
        // Without connectTo there is no connection info, so the no-Wi-Fi panel must be visible.
        WiFiSafeActivity activity = Robolectric.buildActivity(WiFiSafeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_wifi_layout).getVisibility());
        activity.findViewById(R.id.connect_wifi).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void realmChoosesTheChecker() {
        RouterConfig config = new RouterConfig();
        // The three realms, including one whose "basic" is lowercase, must each give a
        // WebRouterChecker.
        for (String realm : new String[]{"Basic realm=\"MERCURY Router\"", "basic realm=\"FAST FW300R\"", "Basic realm=\"TL-WR840N\""}) {
            assertTrue(realm, config.createChecker(app, realm) instanceof WebRouterChecker);
        }
        // Other realms, and a null header, give no checker.
        for (String realm : new String[]{"Basic realm=\"D-Link DIR\"", "GoAhead-Webs", "Basic realm=\"ASUS\"", null}) {
            assertNull(realm, config.createChecker(app, realm));
        }
    }

    @Test
    public void routerPagesAreParsed() throws Exception {
        // The temporary directory serves as the router's web root, and each checked page is a file
        // under userRpm.
        Path www = Files.createTempDirectory("router");
        Files.createDirectories(www.resolve("userRpm"));
        // Each page holds only the script array that its check parses.
        page(www, "DMZRpm.htm", "var DMZInf = new Array(0,\"0.0.0.0\");");
        page(www, "LanDhcpServerRpm.htm", "var p = new Array(1,\"a\",\"b\",1,\"192.168.1.1\",\"\",\"192.168.1.1\",\"0.0.0.0\");");
        page(www, "WanDynamicIpCfgRpm.htm", "var dhcpInf = new Array(1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0);");
        page(www, "StatusRpm.htm", "var lanPara = new Array(\"00-11-22-33-44-55\",\"127.0.0.1\");");
        page(www, "SysRebootRpm.htm", "ok");
        Path arp = www.resolve("arp");
        Files.write(arp, "IP address HW type Flags HW address Mask Device\n127.0.0.1 0x1 0x2 00:11:22:33:44:55 * wlan0\n".getBytes());
        // ArpUtils reads its table from this static path, so it is pointed at the temporary file
        // here and restored in the finally block.
        ArpUtils.arpTable = arp.toString();
        // Serves the temporary directory on port 18080.
        StubBackend router = new StubBackend(www).start(18080);
        try {
            RouterConfig config = new RouterConfig();
            WebRouterChecker checker = (WebRouterChecker) config.createChecker(app, "Basic realm=\"TP-LINK\"");
            // baseUrl is set after the checker is created, and the checks below still reach port
            // 18080, so the checker reads it from this config object at check time.
            config.baseUrl = "http://127.0.0.1:18080/";
            assertTrue(checker.getDmzCheck().check() && checker.getDmzCheck().isEnabled());
            assertTrue(checker.getLanDhcpCheck().check() && checker.getLanDhcpCheck().isEnabled());
            assertTrue(checker.getWanDhcpCheck().check());
            // The WAN page parses, but its array must report not enabled.
            assertFalse(checker.getWanDhcpCheck().isEnabled());
            assertTrue(checker.getLanArpCheck().check() && checker.getLanArpCheck().isEnabled());
            assertTrue(checker.checkRebootPages()); // the second page is the first with a query

            Files.write(arp, "127.0.0.1 0x1 0x2 66:66:66:66:66:66 * wlan0\n".getBytes());
            // Parsing still succeeds. Only the verdict changes.
            assertTrue(checker.getLanArpCheck().check());
            assertFalse(checker.getLanArpCheck().isEnabled()); // another MAC answers for the router
            page(www, "DMZRpm.htm", "<html>no list</html>");
            // Without the array the DMZ page cannot be parsed, so check() returns false.
            assertFalse(checker.getDmzCheck().check());
            Files.delete(www.resolve("userRpm/SysRebootRpm.htm"));
            // Once the reboot page is gone, the reboot-page probe must fail.
            assertFalse(checker.checkRebootPages());
        } finally {
            router.stop();
            // The path is static and shared across tests, so it must go back to the system table
            // even when an assertion fails.
            ArpUtils.arpTable = "/proc/net/arp";
        }
    }

    /**
     * Wraps the script in a script element on its own lines and writes it as UTF-8, replacing any
     * earlier page of that name.
     */
    private static void page(Path www, String name, String script) throws Exception {
        Files.write(www.resolve("userRpm").resolve(name),
                ("<script>\n" + script + "\n</script>\n").getBytes(StandardCharsets.UTF_8));
    }
}
