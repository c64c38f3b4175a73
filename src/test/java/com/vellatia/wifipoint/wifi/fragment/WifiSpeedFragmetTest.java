/*
 * Adds a WifiSpeedFragmet to a bare FragmentActivity with Wi-Fi on and runs its speed test over
 * HTTP, once normally and once against a URL that returns no bytes. It also calls the fragment's
 * speed formatting directly and its gauge angle and hint methods by reflection. runTest clicks
 * start, waits until the tester has counted bytes or stopped measuring, then advances the main
 * looper through the 10 s run in 500 ms steps.
 */
package com.vellatia.wifipoint.wifi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.testing.Wait;
import com.vellatia.wifipoint.wifi.speed.SpeedTester;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WifiSpeedFragmetTest {
    private WifiSpeedFragmet fragment;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new WifiSpeedFragmet();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Runs a test: waits until the tester has counted bytes (or failed), then lets its 10 s pass. */
    private void runTest() throws Exception {
        fragment.getView().findViewById(R.id.ok_btn).performClick();
        // Private fields read by reflection: speedTester holds the running byte count, and
        // measuring goes false when a run stops.
        SpeedTester tester = ReflectionHelpers.getField(fragment, "speedTester");
        Wait.until(() -> tester.getStats().bytes > 0 || !(boolean) ReflectionHelpers.getField(fragment, "measuring"));
        // 20 steps of 500 ms advance the looper by the 10 s the run lasts, so the result is shown
        // afterwards.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void runShowsSpeedAndHint() throws Exception {
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.no_wifi).getVisibility());
        runTest();
        // The message shows the actual text if the pattern fails; the value carries KB/S or MB/S.
        assertTrue(text(R.id.wifi_speed_txt), text(R.id.wifi_speed_txt).matches("[0-9.]+[KM]B/S"));
        assertTrue(text(R.id.speed_desc), text(R.id.speed_desc).matches("网速.*，相当于[0-9.]+[KM]带宽"));
        assertEquals("开始测速", text(R.id.ok_btn));
    }

    @Test
    public void markedVisibleBeforeItsViewExists() {
        WifiSpeedFragmet page = new WifiSpeedFragmet();
        page.setUserVisibleHint(true); // as the pager does with its current page before adding it
        fragment.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Even when marked visible before its view exists, the page hides no_wifi once added with
        // Wi-Fi on.
        assertEquals(View.GONE, page.getView().findViewById(R.id.no_wifi).getVisibility());
    }

    @Test
    public void failedRunSaysSo() throws Exception {
        String url = SpeedTester.speedUrl;
        // Appending bytes=0 makes the run get no data and fail; the static URL is restored in
        // finally so later tests use the normal one.
        SpeedTester.speedUrl = url + "?bytes=0";
        try {
            runTest();
        } finally {
            SpeedTester.speedUrl = url;
        }
        assertEquals("", text(R.id.wifi_speed_txt));
        assertEquals(fragment.getString(R.string.wifi_speed_failed_line1), text(R.id.speed_desc));
    }

    @Test
    public void formatSpeedUnits() {
        // Bytes per second: 2097152 is 2 MiB and shows 2.0MB, 51200 is 50 KiB, 512 is half a KiB,
        // and 102, just under 0.1 KiB, shows 0KB.
        long[] speeds = {2097152, 51200, 512, 102};
        String[] texts = {"2.0MB/S", "50KB/S", "0.5KB/S", "0KB/S"};
        for (int i = 0; i < speeds.length; i++) {
            Pair<String, String> p = fragment.formatSpeed(speeds[i], false);
            assertEquals(texts[i], p.first + p.second);
        }
        // In bit mode 131072 bytes/s is 131072 * 8 = 1048576 bits, one mebibit, shown as 1.0M.
        Pair<String, String> bits = fragment.formatSpeed(131072, true);
        assertEquals("1.0M", bits.first + bits.second);
    }

    @Test
    public void angleSegmentsAndHintBands() {
        // getAngle takes bytes per second (each value times 1024) and returns a percent: 32 KB/s
        // gives 8, each doubling from 96 adds 16 or 17, and 5120 reaches 100.
        int[] kbps = {32, 96, 192, 384, 768, 5120};
        int[] percents = {8, 25, 41, 58, 75, 100};
        for (int i = 0; i < kbps.length; i++) {
            assertEquals("" + kbps[i], percents[i], (int) ReflectionHelpers.callInstanceMethod(fragment, "getAngle",
                    ClassParameter.from(long.class, kbps[i] * 1024L)));
        }
        String[] hints = fragment.getResources().getStringArray(R.array.wifimgr_speed_hint);
        // Values 49, 50, 100 and 200 map to hints 0 to 3, so 50 is the first value of the second
        // band.
        int[] bands = {49, 50, 100, 200};
        for (int i = 0; i < bands.length; i++) {
            assertEquals(hints[i], ReflectionHelpers.callInstanceMethod(fragment, "getSpeedHint",
                    ClassParameter.from(int.class, bands[i])));
        }
    }
}
