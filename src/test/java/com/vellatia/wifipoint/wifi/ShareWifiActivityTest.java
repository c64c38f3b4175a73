/*
 * Starts ShareWifiActivity with a network name and password and checks the two labels, the action
 * bar title and up button, and the three boom menu entries: an intent for the com.tencent.mm
 * package, a share chooser and the clipboard, each carrying the same text. The home menu item must
 * finish the activity. A second test loads an ad config that turns on the lock app recommendation,
 * then moves the stored lockad_pop time back to show the dialog is not repeated within six hours
 * but is after seven.
 */
package com.vellatia.wifipoint.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.common.PrefsHelper;
import com.vellatia.wifipoint.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class ShareWifiActivityTest {
    /**
     * Expected share text: the name and password labels joined by two spaces.
     */
    private static final String TEXT = "WiFi名称：HomeNet  密码：home12345";

    private static ShareWifiActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareWifiActivity.class)
                .putExtra("name", "HomeNet").putExtra("pwd", "home12345");
        // Runs the full setup and then delivers window focus, so each test sees the activity as it
        // is after gaining focus.
        return Robolectric.buildActivity(ShareWifiActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static Intent tapBoom(ShareWifiActivity activity, int i) {
        ViewGroup boom = (ViewGroup) activity.findViewById(R.id.boom);
        // Assumes the boom's second child opens the menu and its first child holds the entries in
        // order, so entry i is clicked only after opening.
        boom.getChildAt(1).performClick();
        ((ViewGroup) boom.getChildAt(0)).getChildAt(i).performClick();
        // Pops the intent the tap started, so each call sees only its own; the clipboard tap's
        // result is ignored by the caller.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsAndSharesTheNetworkThroughTheBoomMenu() {
        ShareWifiActivity activity = start();
        assertEquals("WiFi名称：HomeNet", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("密码：home12345", ((TextView) activity.findViewById(R.id.pwd)).getText().toString());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("WiFi密码分享", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        Intent wechat = tapBoom(activity, 0);
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals(TEXT, wechat.getStringExtra(Intent.EXTRA_TEXT));
        Intent chooser = tapBoom(activity, 1);
        // The chooser wraps the plain share intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        assertEquals(TEXT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tapBoom(activity, 2);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendsTheLockAppAtMostOnceInSixHours() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // The remote config is fetched and waited on before the local update that sets recommend
        // and one secad package.
        AdSdk.getInstance(app).fetchConfig().get();
        ConfigManager.getInstance(app).update("{\"recommend\": true, \"secad\": [{\"pkg\": \"com.example.lock\"}]}");
        // Cleared so the event count at the end covers only this test's three starts.
        TCAgent.EVENTS.clear();

        start();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // 5 * 3600 * 1000 = 18,000,000 ms back is within six hours, so the next start must leave
        // the first dialog as the latest.
        PrefsHelper.putLong(app, "lockad_pop", System.currentTimeMillis() - 5 * 3600 * 1000L);
        start();
        assertSame(first, ShadowDialog.getLatestDialog());
        // 7 hours back, 25,200,000 ms, is past the limit, so a new dialog shows and showlockrec is
        // counted a second time.
        PrefsHelper.putLong(app, "lockad_pop", System.currentTimeMillis() - 7 * 3600 * 1000L);
        start();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(2, Collections.frequency(TCAgent.EVENTS, "showlockrec"));
    }
}
