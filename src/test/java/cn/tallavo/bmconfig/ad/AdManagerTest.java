package cn.tallavo.bmconfig.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.OnlineConfig;
import cn.tallavo.bmconfig.R;
import cn.tallavo.bmconfig.adlibrary.AdDialogActivity;
import cn.tallavo.bmconfig.dialog.AdDialog;
import cn.tallavo.bmconfig.settings.ConfigManager;
import cn.tallavo.bmconfig.settings.PrefsHelper;
import cn.tallavo.bmconfig.web.AgentWebViewActivity;

import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadTask;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.testing.Backend;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String APK = "http://ad.example:9999/ad/demo.apk";
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdSdk.getInstance(app).fetchConfig().get();
        Targeting.gender = Targeting.MALE;
        TCAgent.EVENTS.clear();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Sets the config; single quotes stand for double ones. */
    private void config(String json) {
        ConfigManager.getInstance(app).update(json.replace('\'', '"'));
    }

    private static String ad(String type, String action, String name, String more) {
        return "{'type':'" + type + "','action':'" + action + "','name':'" + name + "','msg':'<b>" + name + "</b> msg'" + more + "}";
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void onlineConfigIsFetchedKeptOfflineAndRunsTargeting() throws Exception {
        Backend.start();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.www"), "config.json")), StandardCharsets.UTF_8));
        install(file.getJSONArray("femaleapps").getString(0));
        AdSdk.getInstance(app).fetchConfig().get();
        assertTrue(AdSdk.isConfigReady());
        assertEquals(Targeting.FEMALE, Targeting.gender);
        assertTrue(TCAgent.EVENTS.contains("gender/female"));
        assertEquals(file.getBoolean("adswitch"), AdSdk.isAdEnabled());
        assertEquals(file.getBoolean("recommend"), OnlineConfig.isRecommendEnabled());
        assertEquals("d", OnlineConfig.getValue("no_such_key", "d"));
        assertEquals(7, AdSdk.getConfigInt("no_such_key", 7));
        // A new process (a new ConfigManager) that cannot reach the server reads the kept config.
        Field f = ConfigManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        assertTrue(AdSdk.isConfigReady());
        for (Iterator<String> keys = file.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, file.get(key).toString(), AdSdk.getConfig(key, null));
        }
    }

    @Test
    public void dialogAndPopAdsShowTheSlotsFirstAd() {
        String dialogAd = ad("DIALOG", "DOWNLOAD", "Game", ",'pkg':'com.example.game','download':'http://ad.example:9999/ad/none.apk','extra':{'title':'T'}");
        config("{'adswitch':false,'d':[" + dialogAd + "]}");
        AdManager.showAd(activity, "d");
        assertNull(ShadowDialog.getLatestDialog());

        config("{'adswitch':true,'d':[" + dialogAd + "],'p':[" + ad("POP", "WEB", "Page", ",'download':'http://ad.example:9999/ad/hongbao.html','actText':'Go'") + "]}");
        AdManager.showAd(activity, "d");
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("T", text(dialog.getWindow().getDecorView(), R.id.ad_dialog_title));
        assertEquals("Game msg", text(dialog.getWindow().getDecorView(), R.id.ad_dialog_msg));
        assertEquals(app.getString(R.string.goto_download), dialog.getButton().getText().toString());
        dialog.getButton().performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://ad.example:9999/ad/none.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));

        AdManager.showAd(activity, "p");
        Intent pop = shadowOf(app).getNextStartedActivity();
        assertEquals(AdDialogActivity.class.getName(), pop.getComponent().getClassName());
        ActivityController<AdDialogActivity> controller = Robolectric.buildActivity(AdDialogActivity.class, pop).setup();
        AdDialog popDialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertEquals("Page msg", text(popDialog.getWindow().getDecorView(), R.id.ad_dialog_msg));
        assertEquals("Go", popDialog.getButton().getText().toString());
        popDialog.getButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals("http://ad.example:9999/ad/hongbao.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    private String cards() {
        return "[" + ad("CARD", "DOWNLOAD", "A", ",'pkg':'com.example.a','download':'http://ad.example:9999/ad/a.apk','actText':'Get','logoUrl':'http://ad.example:9999/ad/logo_game.png','extra':{'desc':'about A','tips':'hot'}")
                + "," + ad("DIALOG", "WEB", "X", "") + "," + ad("CARD_S", "WEB", "B", "")
                + "," + ad("CARD_B", "WEB", "C", ",'actText':'See','extra':{'bannerUrl':'http://ad.example:9999/ad/banner.png'}") + "]";
    }

    private ViewGroup host() {
        LinearLayout host = new LinearLayout(activity);
        LinearLayout cards = new LinearLayout(activity);
        cards.setId(R.id.card_ad_container);
        host.addView(cards);
        return host;
    }

    @Test
    public void cardAdsFillTheContainer() throws Exception {
        Backend.start();
        config("{'adswitch':true,'c':" + cards() + "}");
        ViewGroup host = host();
        assertTrue(AdManager.showCards(activity, host, "c", 3));
        ViewGroup cards = (ViewGroup) host.findViewById(R.id.card_ad_container);
        assertEquals(3, cards.getChildCount());
        View normal = cards.getChildAt(0);
        assertEquals("A", text(normal, R.id.ad_name));
        assertEquals("A msg", text(normal, R.id.ad_msg));
        assertEquals("about A", text(normal, R.id.ad_summary));
        assertEquals("Get", text(normal, R.id.ad_action));
        assertEquals(View.VISIBLE, normal.findViewById(R.id.ic_hot).getVisibility());
        assertEquals("B", text(cards.getChildAt(1), R.id.ad_name));
        assertEquals(View.VISIBLE, cards.getChildAt(2).findViewById(R.id.ad_banner).getVisibility());
        ImageView logo = (ImageView) normal.findViewById(R.id.ad_logo);
        for (int i = 0; i < 100 && !(logo.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        normal.findViewById(R.id.ad_action).performClick();
        assertEquals("http://ad.example:9999/ad/a.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void adClicksActAndAreTracked() {
        config("{'adswitch':true,'s':[" + ad("DIALOG", "DOWNLOAD", "Game", ",'aid':'g1','pkg':'com.example.game','download':'http://ad.example:9999/ad/b.apk'") + "],'w':["
                + ad("DIALOG", "WEB", "Page", ",'download':'http://ad.example:9999/ad/hongbao.html'") + "]}");
        AdManager.showAd(activity, "s");
        assertTrue(TCAgent.EVENTS.containsAll(List.of("adall/req", "s/req", "adall/show", "s/show")));
        AdManager.AdInfo2 download = AdManager.loadAds(app, "s").get(0);
        download.performAction(app);
        assertEquals("开始获取：Game", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.example.game", service.getStringExtra("pkg"));
        assertFalse(service.getBooleanExtra("slient", true));
        assertEquals("s", PrefsHelper.getString(app, "com.example.game", null));
        assertTrue(TCAgent.EVENTS.containsAll(List.of("adall/clickd", "s/clickd")));

        AdManager.loadAds(app, "w").get(0).performAction(app);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(AgentWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Page", web.getStringExtra("title"));
        assertTrue(TCAgent.EVENTS.containsAll(List.of("adall/clickw", "w/clickw")));
    }

    @Test
    public void appAdManagerShowsTheRecommendSlotAndSharesTheApp() {
        config("{'adswitch':true,'recommendad':[" + ad("DIALOG", "WEB", "Rec", "") + "]}");
        com.vellatia.wifipoint.ad.AdManager manager = com.vellatia.wifipoint.ad.AdManager.getInstance(activity);
        manager.showRecommend(activity);
        assertEquals("Rec msg", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ad_dialog_msg));
        manager.shareApp(activity);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(com.buqie.wifipwdtools.R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadAdsKeepsWebAndNotInstalledAppsInGenderOrder() {
        install("com.example.installed");
        config("{'s':[" + ad("CARD", "DOWNLOAD", "installed", ",'pkg':'com.example.installed'") + "," + ad("CARD", "DOWNLOAD", "nopkg", "")
                + "," + ad("CARD", "WEB", "any", "") + "," + ad("CARD", "DOWNLOAD", "her", ",'pkg':'com.example.f','extra':{'male':'female'}")
                + "," + ad("CARD", "WEB", "his", ",'extra':{'male':'male'}") + "]}");
        assertEquals(List.of("his", "any", "her"), names(AdManager.loadAds(app, "s")));
        Targeting.gender = Targeting.FEMALE;
        assertEquals(List.of("her", "any", "his"), names(AdManager.loadAds(app, "s")));
    }

    private static List<String> names(List<AdManager.AdInfo2> ads) {
        List<String> out = new ArrayList<>();
        for (AdManager.AdInfo2 ad : ads) {
            out.add(ad.appName);
        }
        return out;
    }

    @Test
    public void showCardsSaysWhetherMaxCardsWereShown() {
        config("{'adswitch':true,'c':" + cards() + "}");
        int[][] maxShownResult = {{2, 2, 1}, {3, 3, 1}, {4, 3, 0}};
        for (int[] c : maxShownResult) {
            ViewGroup host = host();
            assertEquals(c[2] == 1, AdManager.showCards(activity, host, "c", c[0]));
            assertEquals(c[1], ((ViewGroup) host.findViewById(R.id.card_ad_container)).getChildCount());
        }
    }

    @Test
    public void dialogButtonSaysInstallForADownloadedAppAndInstallsIt() throws Exception {
        Backend.start();
        DownloadTask task = new DownloadTask();
        task.setUrl(APK);
        DownloadManager.getInstance().startDownload(task, null);
        for (int i = 0; i < 200 && task.getStatus() == 2; i++) {
            Thread.sleep(25);
        }
        config("{'adswitch':true,'i':[" + ad("DIALOG", "DOWNLOAD", "Game", ",'pkg':'com.example.game','download':'" + APK + "'") + "],'w':[" + ad("DIALOG", "WEB", "W", "") + "]}");
        AdManager.showAd(activity, "w");
        assertEquals(app.getString(R.string.goto_web), ((AdDialog) ShadowDialog.getLatestDialog()).getButton().getText().toString());
        AdManager.showAd(activity, "i");
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.start_install), dialog.getButton().getText().toString());
        dialog.getButton().performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(task.getFilePath(), install.getData().getPath());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void performActionDownloadsAgainWhenTheFileIsGone() {
        AdManager.AdInfo2 ad = new AdManager.AdInfo2();
        ad.action = AdManager.AdInfo2.AdAction.DOWNLOAD;
        ad.downloadUrl = APK;
        ad.downloaded = true;
        ad.filePath = new File(app.getCacheDir(), "gone.apk").getPath();
        ad.performAction(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(APK, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void updateGenderSwitchesOnTheConfigListAndReportsOnce() {
        install("com.mogujie");
        PrefsHelper.putString(app, "gender", "");
        Targeting.updateGender(app, "['com.example.her']".replace('\'', '"'));
        assertEquals(Targeting.MALE, Targeting.gender);
        Targeting.updateGender(app, "");
        install("com.example.her");
        Targeting.updateGender(app, "");
        Targeting.updateGender(app, "");
        assertEquals(Targeting.FEMALE, Targeting.gender);
        assertEquals(List.of("gender/male", "gender/female"), TCAgent.EVENTS);
    }
}
