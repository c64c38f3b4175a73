/*
 * Hosts a JokeFragment in a bare FragmentActivity after applying a given ad config, then checks
 * the grid, the bottom banner and where taps lead. With one configured site and a banner, the
 * single tile and the banner load their icons over HTTP, each tap starts an activity with the
 * matching url, and hiding the fragment opens the jokes page. With ads off the grid shows four
 * fixed entries, and it shows seven after the config is enabled and the fragment is hidden and
 * shown again. Clicks are also checked against the analytics events in TCAgent.EVENTS.
 */
package com.vellatia.wifipoint.wifi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

import com.buqie.wifipwdtools.R;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JokeFragmentTest {
    private static final String ICON = "http://img.example:9999/joke_icon.png", WEB = "http://net.example:9999/";
    private Application app;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the remote config fetched and waited on and the event list empty;
        // show() then overwrites the config.
        AdSdk.getInstance(app).fetchConfig().get();
        TCAgent.EVENTS.clear();
    }

    private JokeFragment show(String config) {
        // The config is applied before the fragment is built; a later change reaches the grid only
        // after a hide and show, as the second test does.
        ConfigManager.getInstance(app).update(config);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JokeFragment fragment = new JokeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the tasks the fragment queued on the main looper, so the grid and banner are filled
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static boolean hasBitmap(View view) {
        // Used as the sign an icon has arrived: true only when the ImageView's drawable is a
        // BitmapDrawable.
        return ((ImageView) view).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void configSitesShowAndOpen() throws Exception {
        JokeFragment fragment = show("{\"enabled\": true, \"jokes\": \"" + WEB + "jokes\","
                + " \"jokeweb\": [{\"name\": \"段子\", \"url\": \"" + WEB + "duanzi\", \"icon\": \"" + ICON + "\", \"tips\": true}],"
                + " \"jokeb\": {\"url\": \"" + WEB + "banner\", \"icon\": \"" + ICON + "\"}}");
        GridView grid = fragment.getView().findViewById(R.id.listview);
        View banner = fragment.getView().findViewById(R.id.bottom_banner);
        assertEquals(1, grid.getChildCount());
        View tile = grid.getChildAt(0);
        assertEquals("段子", ((TextView) tile.findViewById(R.id.name)).getText().toString());
        // The icons arrive asynchronously, so the test polls until both the tile and the banner
        // hold bitmaps before checking visibility.
        Wait.until(() -> hasBitmap(tile.findViewById(R.id.img)) && hasBitmap(banner));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // No browser saved and no recommendation: the site opens in the in-app browser.
        grid.performItemClick(tile, 0, 0);
        assertEquals(WEB + "duanzi", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        banner.performClick();
        assertEquals(WEB + "banner", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        // Leaving the tab opens the "jokes" page.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        assertEquals(WEB + "jokes", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        // On failure the message lists every recorded event; the click event carries the site name
        // after a slash.
        assertTrue(TCAgent.EVENTS.toString(), TCAgent.EVENTS.containsAll(java.util.Arrays.asList("jokebs", "jokeclick/段子", "jokebc")));
    }

    @Test
    public void lastThreeHiddenWhileAdsOff() throws Exception {
        JokeFragment fragment = show("{\"enabled\": false}");
        GridView grid = fragment.getView().findViewById(R.id.listview);
        // With ads off the grid holds four entries, the last being the fixed 糗事百科 site.
        assertEquals(4, grid.getChildCount());
        assertEquals("糗事百科", ((TextView) grid.getChildAt(3).findViewById(R.id.name)).getText().toString());

        ConfigManager.getInstance(app).update("{\"enabled\": true}");
        // The grid is checked only after a hide and show pair, which lets the fragment pick up the
        // enabled config: 4 entries plus 3 gives 7.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, grid.getChildCount());
    }
}
