package cn.tallavo.bmconfig.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.R;
import cn.tallavo.bmconfig.settings.ConfigManager;

import com.github.nukc.stateview.StateView;
import com.tencent.smtt.sdk.WebView;
import com.tendcloud.tenddata.TCAgent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgentWebViewActivityTest {
    private static final String URL = "http://net.example/a.html";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdSdk.getInstance(app).fetchConfig().get();
        ConfigManager.getInstance(app).update("{}");
    }

    private AgentWebViewActivity open(String title, String url) {
        AdSdk.openWebPage(app, title, url);
        return Robolectric.buildActivity(AgentWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static WebView web(AgentWebViewActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.web_container)).getChildAt(0);
    }

    private static android.webkit.WebView view(AgentWebViewActivity a) {
        return (android.webkit.WebView) web(a).getView();
    }

    private static StateView state(AgentWebViewActivity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        return (StateView) content.getChildAt(content.getChildCount() - 1);
    }

    private static String shown(AgentWebViewActivity a) {
        ViewGroup page = (ViewGroup) state(a).getChildAt(0);
        return ((TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString();
    }

    private static void menu(AgentWebViewActivity a, int item) throws Exception {
        a.findViewById(R.id.iv_more).performClick();
        Field f = AgentWebViewActivity.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        ((PopupMenu) f.get(a)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void pageLoadsWithLoadingAndRetryAndGoesBackThenCloses() {
        AgentWebViewActivity a = open("Title", URL);
        ShadowWebView shadow = shadowOf(view(a));
        assertEquals(URL, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageStarted(view(a), URL, null);
        assertEquals("正在加载…", shown(a));
        shadow.getWebViewClient().onReceivedError(view(a), -2, "offline", URL);
        assertEquals("网络出错了，点击重试", shown(a));
        state(a).getChildAt(0).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageStarted(view(a), URL, null);
        shadow.getWebViewClient().onPageFinished(view(a), URL);
        assertEquals(View.GONE, state(a).getVisibility());

        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory("http://net.example/b.html");
        a.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
        AgentWebViewActivity b = open("Title", URL);
        b.findViewById(R.id.iv_finish).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void moreMenuRefreshesCopiesAndOpensTheBrowser() throws Exception {
        AgentWebViewActivity a = open("Title", URL);
        menu(a, R.id.refresh);
        assertEquals(1, shadowOf(view(a)).getReloadInvocations());
        menu(a, R.id.copy);
        assertEquals(URL, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制网址成功", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.default_browser);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());
    }

    @Test
    public void redPacketShowsWhenSwitchedOnAndOpensItsPage() {
        String packet = "http://ad.example:9999/ad/hongbao.html";
        ConfigManager.getInstance(app).update("{\"web_ad_switch\":true,\"web_hongbao_url\":\"" + packet + "\"}");
        AgentWebViewActivity a = open("Title", URL);
        View button = a.findViewById(R.id.hongbao);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(packet, shadowOf(view(a)).getLastLoadedUrl());
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(TCAgent.EVENTS.contains("webhongbao/click"));
        assertEquals(View.GONE, open("Title", packet).findViewById(R.id.hongbao).getVisibility());
    }

    @Test
    public void titleIsCutToTenCharacters() {
        AgentWebViewActivity a = open("一二三四五六七八九十", URL);
        TextView title = (TextView) a.findViewById(R.id.toolbar_title);
        assertEquals("一二三四五六七八九十", title.getText().toString());
        shadowOf(view(a)).getWebChromeClient().onReceivedTitle(view(a), "一二三四五六七八九十一");
        assertEquals("一二三四五六七八九十...", title.getText().toString());
    }

    @Test
    public void mailtoIntentAndOtherSchemesAndApkDownloadsLeaveTheWebView() {
        AgentWebViewActivity a = open("Title", URL);
        android.webkit.WebViewClient client = shadowOf(view(a)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view(a), "mailto:me@mail.example?subject=Hi"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"me@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client.shouldOverrideUrlLoading(view(a), "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scan", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(view(a), "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(view(a), "http://net.example/c.html"));
        shadowOf(view(a)).getDownloadListener().onDownloadStart("http://ad.example:9999/ad/demo.apk", "", "", "", 0);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void aFileUrlIsNotHandedToTheBrowser() throws Exception {
        AgentWebViewActivity a = open("Title", "file:///sdcard/a.html");
        menu(a, R.id.default_browser);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("file:///sdcard/a.html 该链接无法使用浏览器打开。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWebHandsTheUrlToAnInstalledBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).installPackage(info);
        AdSdk.openBrowser(app, "com.example.browser", "Title", URL);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.browser", intent.getPackage());
        assertEquals(URL, intent.getDataString());
        assertNull(intent.getComponent());
        AdSdk.openBrowser(app, "com.example.absent", "Title", URL);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AgentWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL, intent.getStringExtra(WebConstants.KEY_URL));
    }
}
