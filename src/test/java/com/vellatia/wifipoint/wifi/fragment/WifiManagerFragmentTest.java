/*
 * Starts MainActivity and tests its first pager page, the Wi-Fi list, against a ShadowWifiManager
 * whose scan results, saved networks and connection the helpers build up. The tests cover the
 * connected header, lock icons and refresh on scan broadcasts, the header collapsing under a drag,
 * Wi-Fi on and off broadcasts with their toasts, connecting to saved, open, WEP and EAP networks
 * through row taps and menus, and reading saved passwords from a wpa_supplicant.conf file. setUp
 * keeps the conf file's bytes and tearDown writes them back and deletes su.deny, so a test that
 * rewrites either leaves the next one unaffected.
 */
package com.vellatia.wifipoint.wifi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.TabPagerAdapter;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.MainActivity;
import com.vellatia.wifipoint.common.CommonDialog;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.wifi.WiFiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerFragmentTest {
    /**
     * The test rewrites the conf file and creates su.deny, whose presence makes the su read be
     * refused; tearDown puts both back.
     */
    private static final File CONF = new File("stubs/device/data/misc/wifi/wpa_supplicant.conf");
    private static final File SU_DENY = new File("stubs/device/su.deny");

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = app.getSystemService(WifiManager.class);
    private final ShadowWifiManager wifi = shadowOf(wm);
    /**
     * Scan results pile up across network() calls within one test, and the whole list is handed to
     * the shadow each time.
     */
    private final List<ScanResult> scan = new ArrayList<>();
    private byte[] savedConf;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        wm.setWifiEnabled(true);
        savedConf = Files.readAllBytes(CONF.toPath());
        TCAgent.EVENTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        Files.write(CONF.toPath(), savedConf);
        SU_DENY.delete();
    }

    /** Puts a network in the scan; returns its id when saved, else -1. */
    private int network(String ssid, String capabilities, boolean saved) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        // Each network added is 1 dB weaker than the one before (-50, -51, -52 ...), so the first
        // added has the strongest signal; the header test expects it in the first row.
        result.level = -50 - scan.size();
        scan.add(result);
        wifi.setScanResults(scan);
        WifiConfiguration config = new WifiConfiguration();
        // Saved configurations hold the SSID in double quotes, as WifiManager's WifiConfiguration
        // format uses.
        config.SSID = "\"" + ssid + "\"";
        // The id assigned by addNetwork is what connectTo stores and what getLastEnabledNetwork
        // reports later.
        return saved ? wm.addNetwork(config) : -1;
    }

    private void connectTo(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        wifi.setConnectionInfo(info);
    }

    private static View startPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_viewpager);
        // Item 0 of the main pager's adapter is the Wi-Fi list fragment; its view is what the
        // other helpers search.
        return ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms, running main looper tasks between checks, and fails once 10000 ms
        // have passed without success.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Taps the SSID's row, then the entry of the menu it opens (none: -1). */
    private static void tap(View page, String ssid, int menuEntry) {
        ListView list = (ListView) page.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on the item's toString(), which must equal the SSID; a matching row
            // is clicked with a null view.
            if (ssid.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        // The row tap's menu is taken to be the latest dialog, and its entry is clicked by
        // position.
        if (menuEntry >= 0) {
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, menuEntry, 0);
        }
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void broadcast(String action, int state) {
        // The state extra rides on every action sent; the looper is idled so the fragment's
        // receiver has run before the asserts.
        app.sendBroadcast(new Intent(action).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    @Test
    public void listAndHeaderFollowTheDeviceWifi() {
        // HomeNet is saved and connected with a PSK code, CafeFree is open and unsaved.
        connectTo("HomeNet", network("HomeNet", "[WPA2-PSK-CCMP][ESS]", true));
        network("CafeFree", "[ESS]", false);
        View page = startPage();
        assertEquals("已连接：HomeNet", text(page, R.id.connected_wifi_name));
        ListView list = (ListView) page.findViewById(R.id.listview);
        // getChildCount counts laid out rows, two here; after the scan broadcast, getCount checks
        // the adapter's three networks.
        assertEquals(2, list.getChildCount());
        assertEquals("HomeNet", text(list.getChildAt(0), R.id.ssid));
        // A secured network shows the lock, while an open [ESS] one hides it but keeps its space,
        // INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lock).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.lock).getVisibility());
        network("Office", "[WPA2-PSK-CCMP][ESS]", false);
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, 0);
        assertEquals(3, list.getCount());

        // The header takes the drag up at 280 and follows it 88 px: 240 px to 152 px, half open.
        View sticky = page.findViewById(R.id.stickylayout);
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 280}, {MotionEvent.ACTION_MOVE, 192}}) {
            sticky.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        View state = page.findViewById(R.id.wifi_state_layout);
        assertEquals(0.5f, state.getScaleX(), 0.01f);
        assertEquals(0.5f, state.getAlpha(), 0.01f);
        assertEquals(-16f, state.getTranslationY(), 0.5f);

        // Wi-Fi is turned off on the manager first, then the DISABLING state is broadcast to the
        // page.
        wm.setWifiEnabled(false);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_DISABLING);
        assertEquals("正在关闭WiFi…", ShadowToast.getTextOfLatestToast());
        assertEquals("未连接WiFi", text(page, R.id.connected_wifi_name));
        // While Wi-Fi is off the list leaves the layout entirely (GONE).
        assertEquals(View.GONE, list.getVisibility());
        // The connect button turns Wi-Fi back on through the manager, before the ENABLING
        // broadcast.
        page.findViewById(R.id.connect_wifi_btn).performClick();
        assertTrue(wm.isWifiEnabled());
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLING);
        assertEquals("正在打开WiFi…", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());

        startPage();
        // Two page starts in this test still record the root event only once.
        assertEquals(1, Collections.frequency(TCAgent.EVENTS, "root"));
    }

    @Test
    public void connectsAsTheSecurityCodeSays() {
        // One network per security kind: saved PSK Office, open CafeFree, WEP Guest and EAP Corp.
        connectTo("HomeNet", network("HomeNet", "[WPA2-PSK-CCMP][ESS]", true));
        int office = network("Office", "[WPA2-PSK-CCMP][ESS]", true);
        network("CafeFree", "[ESS]", false);
        network("Guest", "[WEP][ESS]", false);
        network("Corp", "[WPA2-EAP-CCMP][ESS]", false);
        View page = startPage();

        // After entry 1 on Office, entry 1 on the connected HomeNet leaves Office as the last
        // network enabled, so HomeNet is not enabled again.
        tap(page, "Office", 1);
        tap(page, "HomeNet", 1);
        assertEquals(office, (int) wifi.getLastEnabledNetwork().first);

        // An open network connects on a plain tap with no menu, through a new quoted config with
        // key management NONE.
        tap(page, "CafeFree", -1);
        WifiConfiguration open = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"CafeFree\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Entry 0 on an unsaved WEP network opens a password dialog; an empty password is refused
        // with a toast and the dialog stays open.
        tap(page, "Guest", 0);
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        dialog.getOkButton().performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.pwd)).setText("guest-key");
        dialog.getOkButton().performClick();
        assertFalse(dialog.isShowing());
        // The typed key is stored quoted in wepKeys[0] of a new config for Guest.
        WifiConfiguration wep = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"Guest\"", wep.SSID);
        assertEquals("\"guest-key\"", wep.wepKeys[0]);

        // An EAP network is not configured in the app; the tap opens the system Wi-Fi settings
        // instead.
        tap(page, "Corp", -1);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void readsTheSavedPasswordThroughSuOrRecommendsRoot() throws Exception {
        // Four entries: a quoted PSK, an SSID written unquoted in hex that is still found by its
        // plain name, a WEP key and a network with no key.
        Files.write(CONF.toPath(), ("network={\n\tssid=\"HomeNet\"\n\tpsk=\"home12345\"\n}\n"
                + "network={\n\tssid=e5aeb6e9878c\n\tpsk=\"jia-2024\"\n}\n"
                + "network={\n\tssid=\"OldCam\"\n\twep_key0=\"abcde\"\n}\n"
                + "network={\n\tssid=\"CafeFree\"\n}\n").getBytes("UTF-8"));
        WiFiManager manager = WiFiManager.getInstance(app);
        assertEquals("jia-2024", manager.getPassword("家里"));
        assertEquals("abcde", manager.getPassword("OldCam"));
        // A network with no key gives an empty string and an unknown SSID gives null, so callers
        // can tell them apart.
        assertEquals("", manager.getPassword("CafeFree"));
        assertNull(manager.getPassword("Nowhere"));

        network("HomeNet", "[WPA2-PSK-CCMP][ESS]", true);
        View page = startPage();
        tap(page, "HomeNet", 0);
        // The share activity starts asynchronously after the password read, hence the wait instead
        // of an immediate check.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("HomeNet", share.getStringExtra("name"));
        assertEquals("home12345", share.getStringExtra("pwd"));

        // Root refused: the toast, and the root app's silent download on Wi-Fi.
        AdSdk.getInstance(app).fetchConfig().get();
        ConfigManager.getInstance(app).update("{\"rootad\": [{\"pkg\": \"com.example.root\", \"download\": \"http://ad.example:9999/ad/demo.apk\"}]}");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With su.deny present the read is refused, so the same tap ends in the toast and a
        // download service instead of sharing.
        SU_DENY.createNewFile();
        tap(page, "HomeNet", 0);
        await(() -> "该密码加密级别较高，当前算法无法解析...".equals(ShadowToast.getTextOfLatestToast()));
        // The service is started with the apk url from the rootad entry.
        assertEquals("http://ad.example:9999/ad/demo.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }
}
