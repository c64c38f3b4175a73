/*
 * Checks how AdRecommendHelper picks an ad from the config served by the ad SDK and offers it in a
 * CommonDialog. setUp loads the SDK config from the backend and opens a plain activity to host the
 * dialogs. Each test then replaces the config through ConfigManager. The tests cover the message
 * each dialog shows, the download-service intent the OK button sends, the silent root-ad download
 * on Wi-Fi, how loadAd skips entries, and installing an APK that is already downloaded.
 */
package com.vellatia.wifipoint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;

import com.buqie.wifipwdtools.R;
import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadTask;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.common.CommonDialog;
import com.vellatia.wifipoint.common.PrefsHelper;
import com.vellatia.wifipoint.download.DownloadService;
import com.vellatia.wifipoint.testing.Backend;
import com.vellatia.wifipoint.testing.Wait;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdRecommendHelperTest {
    private static final String APK = "http://apk.example:9999/recommend.apk";
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // get() blocks until the fetch completes, so later update() calls are not overwritten by a
        // late fetch.
        AdSdk.getInstance(app).fetchConfig().get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared after setup, so only events from the test body are counted.
        TCAgent.EVENTS.clear();
    }

    /**
     * Built by plain concatenation, so the arguments must not contain double quotes.
     */
    private static String ad(String pkg, String msg, String url) {
        return "{\"pkg\": \"" + pkg + "\", \"name\": \"工具\", \"download\": \"" + url + "\", \"msg\": \"" + msg + "\"}";
    }

    /**
     * Fails unless the newest dialog is showing, then returns it as a CommonDialog.
     */
    private static CommonDialog dialog() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (CommonDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogsOfferTheirAdAndDownloadIt() throws Exception {
        // The four show methods below are matched to the first four keys by index, so
        // showLockRecommend must show the "secad" message and showPwdRecommend the "pwdad" one.
        String[] keys = {"rootad", "speedad", "secad", "pwdad", "browserad"};
        StringBuilder config = new StringBuilder("{\"recommend\": true");
        for (String key : keys) {
            config.append(", \"").append(key).append("\": [").append(ad("com.example." + key, key, APK + "?" + key)).append("]");
        }
        ConfigManager.getInstance(app).update(config + "}");
        List<Consumer<Activity>> shows = List.of(AdRecommendHelper::showRootRecommend, AdRecommendHelper::showSpeedRecommend,
                AdRecommendHelper::showLockRecommend, AdRecommendHelper::showPwdRecommend);
        for (int i = 0; i < shows.size(); i++) {
            shows.get(i).accept(activity);
            // Each ad's msg is set to its own key, so the dialog text shows which config list was
            // read.
            assertEquals(keys[i], ((TextView) dialog().findViewById(R.id.dialog_msg)).getText().toString());
        }

        // A one-element array lets the lambda record the cancel click.
        boolean[] cancelled = {false};
        AdRecommendHelper.showBrowserRecommend(activity, v -> cancelled[0] = true);
        dialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(cancelled[0]);
        // With a null listener the dialog still opens, and its OK button reads use_btn.
        AdRecommendHelper.showBrowserRecommend(activity, null);
        assertEquals(activity.getString(R.string.use_btn), dialog().getOkButton().getText().toString());
        dialog().getOkButton().performClick();
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(APK + "?browserad", download.getStringExtra("url"));
        // The default of true means this passes only if the intent sets "slient" to false.
        assertFalse(download.getBooleanExtra("slient", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("正在下载工具"));
        // The event list is the failure message, so a missing event shows what was recorded
        // instead.
        assertTrue(TCAgent.EVENTS.toString(),
                TCAgent.EVENTS.containsAll(Arrays.asList("showbrowserrec", "adclick/browserad", "browserpkgclick")));

        // On Wi-Fi the root ad downloads silently.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // With Wi-Fi now the active network, the root ad is downloaded without a dialog.
        AdRecommendHelper.autoDownloadRootAd(app);
        download = shadowOf(app).getNextStartedService();
        assertEquals(APK + "?rootad", download.getStringExtra("url"));
        // Here the default of false means only an explicit true passes.
        assertTrue(download.getBooleanExtra("slient", false));
    }

    @Test
    public void loadAdSkipsInstalledAndEmptyPackagesAndBadJson() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The first speedad entry is installed and the second has an empty package, so the third
        // is expected. secad is a string holding broken JSON, not a list.
        ConfigManager.getInstance(app).update("{\"speedad\": [" + ad("com.example.installed", "a", APK) + ", "
                + ad("", "b", APK) + ", " + ad("com.example.new", "c", APK) + "], \"secad\": \"[{\"}");
        // loadAd skips the installed package and the empty one and returns the first remaining
        // entry.
        assertEquals("com.example.new", AdRecommendHelper.loadAd(app, "speedad").pkg);
        // The malformed secad value gives null rather than an exception.
        assertNull(AdRecommendHelper.loadAd(app, "secad"));
        // Without the config key the stored "localdata" is read.
        PrefsHelper.putString(app, "localdata", "[" + ad("com.example.local", "d", APK) + "]");
        // The config has no rootad key, so the ad comes from the list stored under "localdata".
        assertEquals("d", AdRecommendHelper.loadAd(app, "rootad").message);
    }

    @Test
    public void okInstallsAnApkAlreadyDownloaded() throws Exception {
        String url = APK + "?done";
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        // The download is started directly through DownloadManager, with no listener, so the file
        // exists before the dialog is shown.
        DownloadManager.getInstance().startDownload(task, null);
        // Waits for status 16, the status that the download-service tests also wait for before
        // expecting the installer.
        Wait.until(() -> task.getStatus() == 16);
        ConfigManager.getInstance(app).update("{\"recommend\": true, \"speedad\": [" + ad("com.example.speed", "m", url) + "]}");

        AdRecommendHelper.showSpeedRecommend(activity);
        // For a file already downloaded, the OK button reads slient_install and the cancel button
        // is hidden.
        assertEquals(activity.getString(R.string.slient_install), dialog().getOkButton().getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.cancel_btn).getVisibility());
        dialog().getOkButton().performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(task.getFilePath(), install.getData().getPath());
        // Installing the existing file must not start the download service again.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
