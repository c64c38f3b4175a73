package com.vellatia.wifipoint.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

@RunWith(RobolectricTestRunner.class)
public class ShareWifiActivityTest {

    private static ShareWifiActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareWifiActivity.class)
                .putExtra("name", "HomeNet").putExtra("pwd", "home12345");
        ActivityController<ShareWifiActivity> controller = Robolectric.buildActivity(ShareWifiActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Opens the boom menu and taps its sub button with the text. */
    private static void tapBoom(ShareWifiActivity activity, String text) {
        ViewGroup boom = (ViewGroup) activity.findViewById(R.id.boom);
        boom.getChildAt(1).performClick();
        ViewGroup subButtons = (ViewGroup) boom.getChildAt(0);
        for (int i = 0; i < subButtons.getChildCount(); i++) {
            if (text.equals(((TextView) subButtons.getChildAt(i)).getText().toString())) {
                subButtons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no sub button " + text);
    }

    @Test
    public void showsAndSharesTheNetworkThroughTheBoomMenu() {
        ShareWifiActivity activity = start();
        assertEquals("WiFi名称：HomeNet", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("密码：home12345", ((TextView) activity.findViewById(R.id.pwd)).getText().toString());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("WiFi密码分享", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        tapBoom(activity, "微信");
        Intent wechat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, wechat.getAction());
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals("WiFi名称：HomeNet  密码：home12345", wechat.getStringExtra(Intent.EXTRA_TEXT));

        tapBoom(activity, "短信");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("WiFi名称：HomeNet  密码：home12345", text.getStringExtra(Intent.EXTRA_TEXT));

        tapBoom(activity, "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WiFi名称：HomeNet  密码：home12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendsTheLockAppAtMostOnceInSixHours() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        AdSdk.getInstance(app).fetchConfig().get();
        ConfigManager.getInstance(app).update("{\"recommend\": true, \"secad\": [{\"pkg\": \"com.example.applock\","
                + " \"name\": \"应用锁\", \"download\": \"http://ad.example:9999/ad/demo.apk\", \"msg\": \"锁住隐私\"}]}");
        TCAgent.EVENTS.clear();

        start();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(1, PrefsHelper.getInt(app, "lockad_count", 0));

        PrefsHelper.putLong(app, "lockad_pop", System.currentTimeMillis() - 5 * 3600 * 1000L);
        start();
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals(1, PrefsHelper.getInt(app, "lockad_count", 0));

        PrefsHelper.putLong(app, "lockad_pop", System.currentTimeMillis() - 7 * 3600 * 1000L);
        start();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(2, PrefsHelper.getInt(app, "lockad_count", 0));
        assertEquals(2, java.util.Collections.frequency(TCAgent.EVENTS, "showlockrec"));
    }
}
