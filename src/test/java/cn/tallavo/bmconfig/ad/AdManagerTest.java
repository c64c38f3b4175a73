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

import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadTask;
import com.tendcloud.tenddata.TCAgent;
import com.vellatia.wifipoint.testing.Backend;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String URL = "http://ad.example:9999/ad/";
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

    private static String text(int id) {
        return text(dialog().getWindow().getDecorView(), id);
    }

    private static AdDialog dialog() {
        return (AdDialog) ShadowDialog.getLatestDialog();
    }

    private static String button() {
        return dialog().getButton().getText().toString();
    }

    @Test
    public void onlineConfigIsFetchedKeptOfflineAndRunsTargeting() throws Exception {
        Backend.start();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.www"), "config.json")), "UTF-8"));
        install(file.getJSONArray("femaleapps").getString(0));
        AdSdk.getInstance(app).fetchConfig().get();
        assertEquals(Targeting.FEMALE, Targeting.gender);
        assertEquals("d", OnlineConfig.getValue("none", "d"));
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
        String dialogAd = ad("DIALOG", "DOWNLOAD", "Game", ",'pkg':'com.example.game','download':'" + URL + "none.apk','extra':{'title':'T'}");
        config("{'d':[" + dialogAd + "]}");
        AdManager.showAd(activity, "d");
        assertNull(ShadowDialog.getLatestDialog());

        config("{'adswitch':true,'d':[" + dialogAd + "],'p':[" + ad("POP", "WEB", "Page", ",'download':'" + URL + "hongbao.html','actText':'Go'") + "]}");
        AdManager.showAd(activity, "d");
        assertEquals("T", text(R.id.dialog_title));
        assertEquals("Game msg", text(R.id.dialog_msg));
        assertEquals(app.getString(R.string.goto_download), button());
        dialog().getButton().performClick();
        assertFalse(dialog().isShowing());
        assertEquals(URL + "none.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));

        AdManager.showAd(activity, "p");
        Activity pop = Robolectric.buildActivity(AdDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Page msg", text(R.id.dialog_msg));
        assertEquals("Go", button());
        dialog().getButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pop.isFinishing());
        assertEquals(URL + "hongbao.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }

    private String cards() {
        return "[" + ad("CARD", "DOWNLOAD", "A", ",'pkg':'com.example.a','download':'" + URL + "a.apk','actText':'Get','logoUrl':'" + URL + "logo_game.png','extra':{'tips':'hot'}")
                + "," + ad("DIALOG", "WEB", "X", "") + "," + ad("CARD_S", "WEB", "B", "")
                + "," + ad("CARD_B", "WEB", "C", ",'extra':{'bannerUrl':'" + URL + "banner.png'}") + "]";
    }

    private ViewGroup showCards(int max, boolean full) {
        LinearLayout host = new LinearLayout(activity);
        LinearLayout cards = new LinearLayout(activity);
        cards.setId(R.id.card_ad_container);
        host.addView(cards);
        assertEquals(full, AdManager.showCards(activity, host, "c", max));
        return cards;
    }

    @Test
    public void cardAdsFillTheContainer() throws Exception {
        Backend.start();
        config("{'adswitch':true,'c':" + cards() + "}");
        ViewGroup cards = showCards(3, true);
        View normal = cards.getChildAt(0);
        assertEquals("A msg", text(normal, R.id.ad_msg));
        assertEquals(View.VISIBLE, normal.findViewById(R.id.ic_hot).getVisibility());
        assertEquals(View.VISIBLE, cards.getChildAt(2).findViewById(R.id.ad_banner).getVisibility());
        ImageView logo = (ImageView) normal.findViewById(R.id.ad_logo);
        for (int i = 0; i < 100 && !(logo.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        normal.findViewById(R.id.ad_action).performClick();
        assertEquals(URL + "a.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void adClicksActAndAreTracked() {
        config("{'adswitch':true,'s':[" + ad("DIALOG", "DOWNLOAD", "Game", ",'pkg':'com.example.game','download':'" + URL + "b.apk'") + "]}");
        AdManager.showAd(activity, "s");
        AdManager.loadAds(app, "s").get(0).performAction(app);
        assertEquals("开始获取：Game", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("slient", true));
        assertEquals("s", PrefsHelper.getString(app, "com.example.game", null));
        assertEquals(List.of("adall/req", "s/req", "adall/show", "s/show", "adall/clickd", "s/clickd"), TCAgent.EVENTS);
    }

    @Test
    public void appAdManagerShowsTheRecommendSlotAndSharesTheApp() {
        config("{'adswitch':true,'recommendad':[" + ad("DIALOG", "WEB", "Rec", "") + "]}");
        com.vellatia.wifipoint.ad.AdManager manager = com.vellatia.wifipoint.ad.AdManager.getInstance(activity);
        manager.showRecommend(activity);
        assertEquals("Rec msg", text(R.id.dialog_msg));
        manager.shareApp(activity);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(com.buqie.wifipwdtools.R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadAdsKeepsWebAndNotInstalledAppsInGenderOrder() {
        install("com.example.installed");
        config("{'s':[" + ad("CARD", "DOWNLOAD", "installed", ",'pkg':'com.example.installed'") + "," + ad("CARD", "DOWNLOAD", "nopkg", "")
                + "," + ad("CARD", "WEB", "any", "") + "," + ad("CARD", "DOWNLOAD", "her", ",'pkg':'com.example.f','extra':{'male':'female'}")
                + "," + ad("CARD", "WEB", "his", ",'extra':{'male':'male'}") + "," + ad("BANNER", "WEB", "untyped", "")
                + "," + ad("CARD", "", "idle", "") + "]}");
        assertEquals(List.of("his", "any", "her"), names());
        Targeting.gender = Targeting.FEMALE;
        assertEquals(List.of("her", "any", "his"), names());
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (AdManager.AdInfo ad : AdManager.loadAds(app, "s")) {
            out.add(ad.appName);
        }
        return out;
    }

    @Test
    public void showCardsSaysWhetherMaxCardsWereShown() {
        config("{'adswitch':true,'c':" + cards() + "}");
        assertEquals(2, showCards(2, true).getChildCount());
        assertEquals(3, showCards(3, true).getChildCount());
        assertEquals(3, showCards(4, false).getChildCount());
    }

    @Test
    public void aDownloadedAppIsInstalledAndDownloadedAgainWhenItsFileIsGone() throws Exception {
        Backend.start();
        DownloadTask task = new DownloadTask();
        task.setUrl(URL + "demo.apk");
        DownloadManager.getInstance().startDownload(task, null);
        for (int i = 0; i < 200 && task.getStatus() == 2; i++) {
            Thread.sleep(25);
        }
        config("{'adswitch':true,'i':[" + ad("DIALOG", "DOWNLOAD", "Game", ",'pkg':'com.example.game','download':'" + URL + "demo.apk'") + "],'w':[" + ad("DIALOG", "WEB", "W", "") + "]}");
        AdManager.showAd(activity, "w");
        assertEquals(app.getString(R.string.goto_web), button());
        AdManager.showAd(activity, "i");
        assertEquals(app.getString(R.string.start_install), button());
        dialog().getButton().performClick();
        assertEquals(task.getFilePath(), shadowOf(app).getNextStartedActivity().getData().getPath());
        assertNull(shadowOf(app).getNextStartedService());

        AdManager.AdInfo ad = AdManager.loadAds(app, "i").get(0);
        AdManager.checkDownloaded(app, ad);
        new File(ad.filePath).delete();
        ad.performAction(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(URL + "demo.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void updateGenderSwitchesOnTheConfigListAndReportsOnce() {
        install("com.mogujie");
        PrefsHelper.putString(app, "gender", "");
        Targeting.updateGender(app, "[\"com.example.her\"]");
        assertEquals(Targeting.MALE, Targeting.gender);
        Targeting.updateGender(app, "");
        install("com.example.her");
        Targeting.updateGender(app, "");
        Targeting.updateGender(app, "");
        assertEquals(Targeting.FEMALE, Targeting.gender);
        assertEquals(List.of("gender/male", "gender/female"), TCAgent.EVENTS);
    }
}
