/*
 * Drives AgentWebViewActivity and AgentWebFragment under Robolectric. Because Robolectric never
 * really loads a page, the tests call the WebViewClient, WebChromeClient and DownloadListener
 * callbacks by hand on the system WebView that the pages register. They then check the state page,
 * toolbar, clipboard, toasts and started intents. Each activity test opens its page through
 * AdSdk.openWebPage and builds the activity from the intent that call started. The helpers view(),
 * client(), page() and shown() all read through the field `a`, so they describe whichever page was
 * opened last.
 */
package cn.tallavo.bmconfig.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.R;
import cn.tallavo.bmconfig.settings.ConfigManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser and the web channel page; their X5 WebView wraps the system WebView that Robolectric records. */
@RunWith(RobolectricTestRunner.class)
public class AgentWebViewActivityTest {
    /**
     * The same string is expected back as the last loaded URL, the clipboard text and the data of
     * the browser intent.
     */
    private static final String URL = "http://net.example/a.html";
    private Application app;
    /**
     * Reassigned by every open() call, so a second open() in one test moves all helper reads to
     * the new activity.
     */
    private AgentWebViewActivity a;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // get() blocks until the config fetch completes, so the update below is applied after the
        // fetched values.
        AdSdk.getInstance(app).fetchConfig().get();
        // Setting the config to an empty JSON object before each test keeps options such as the
        // red packet button off unless a test turns them on.
        ConfigManager.getInstance(app).update("{}");
    }

    private AgentWebViewActivity open(String title, String url) {
        // openWebPage only starts an intent on the application. The activity is then built from
        // that intent, and setup() takes it through create, start and resume so the WebView
        // exists.
        AdSdk.openWebPage(app, title, url);
        return a = Robolectric.buildActivity(AgentWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static WebView view(ViewGroup container) {
        // The container's first child is the X5 wrapper, and getView() yields the system WebView
        // inside it, on which the shadow records loads, reloads and history.
        return (WebView) ((com.tencent.smtt.sdk.WebView) container.getChildAt(0)).getView();
    }

    private WebView view() {
        return view((ViewGroup) a.findViewById(R.id.web_container));
    }

    private WebViewClient client() {
        // Read from the shadow on each call, so the client is always the one currently set on the
        // WebView.
        return shadowOf(view()).getWebViewClient();
    }

    /** The page the activity's StateView shows, or null. */
    private ViewGroup page() {
        // The last child of the content frame is taken as the StateView laid over the page; its
        // first child is the state page it shows, or null when it shows none.
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    private String shown() {
        ViewGroup page = page();
        // The cast expects every state page to end with a TextView that holds its message.
        return page == null ? null : ((TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString();
    }

    private void menu(int item) throws Exception {
        // Clicking the more icon first makes the activity show its popup menu, which the private
        // field then holds.
        a.findViewById(R.id.iv_more).performClick();
        Field f = AgentWebViewActivity.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        ((PopupMenu) f.get(a)).getMenu().performIdentifierAction(item, 0);
    }

    private Intent started() {
        // Each call removes one intent from Robolectric's queue and returns null once the queue is
        // empty, which the file-URL check relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void browserLoadsThePageShowsLoadingAndRetryGoesBackAndCloses() {
        open("Title", URL);
        assertEquals(URL, shadowOf(view()).getLastLoadedUrl());
        // Starting a load puts up the loading page.
        client().onPageStarted(view(), URL, null);
        assertEquals("正在加载…", shown());
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; after it, the state page switches to
        // the retry message.
        client().onReceivedError(view(), -2, "offline", URL);
        assertEquals("网络出错了，点击重试", shown());
        // Tapping the retry page reloads exactly once; a new start and finish then clear the state
        // page, so shown() returns null.
        page().performClick();
        assertEquals(1, shadowOf(view()).getReloadInvocations());
        client().onPageStarted(view(), URL, null);
        client().onPageFinished(view(), URL);
        assertNull(shown());

        // With two history entries the WebView can go back, so the back key calls goBack once
        // instead of closing the activity.
        shadowOf(view()).pushEntryToHistory(URL);
        shadowOf(view()).pushEntryToHistory("http://net.example/b.html");
        a.onBackPressed();
        assertEquals(1, shadowOf(view()).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // The toolbar back icon closes the activity even while history remains.
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
        // The iv_finish check needs a fresh activity, because the previous one is already
        // finishing.
        open("Title", URL).findViewById(R.id.iv_finish).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void moreMenuRefreshesCopiesAndOpensTheBrowserButNotForAFile() throws Exception {
        open("Title", URL);
        // The reload count starts from zero on this freshly opened activity, so one refresh gives
        // 1.
        menu(R.id.refresh);
        assertEquals(1, shadowOf(view()).getReloadInvocations());
        menu(R.id.copy);
        assertEquals(URL, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制网址成功", ShadowToast.getTextOfLatestToast());
        menu(R.id.default_browser);
        assertEquals(URL, started().getDataString());
        // Once the last loaded URL is a file URL, the browser item starts nothing and shows a
        // toast that quotes the URL.
        view().loadUrl("file:///sdcard/a.html");
        menu(R.id.default_browser);
        assertNull(started());
        assertEquals("file:///sdcard/a.html 该链接无法使用浏览器打开。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redPacketShowsWhenSwitchedOnAndOpensItsPage() {
        String packet = "http://ad.example:9999/ad/hongbao.html";
        // The switch and the packet URL are set before open(), so the activity sees them when it
        // is created.
        ConfigManager.getInstance(app).update("{\"web_ad_switch\":true,\"web_hongbao_url\":\"" + packet + "\"}");
        View button = open("Title", URL).findViewById(R.id.hongbao);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The tap loads the packet page in the same WebView and hides the button.
        assertEquals(packet, shadowOf(view()).getLastLoadedUrl());
        assertEquals(View.GONE, button.getVisibility());
        // A page opened on the packet URL itself starts with the button hidden.
        assertEquals(View.GONE, open("Title", packet).findViewById(R.id.hongbao).getVisibility());
    }

    @Test
    public void webChannelPageLoadsWhenFirstShownRetriesAndOpensTappedLinks() {
        Bundle args = new Bundle();
        args.putString(WebConstants.KEY_URL, URL);
        AgentWebFragment fragment = new AgentWebFragment();
        fragment.setArguments(args);
        // Marking the fragment not visible before it is added makes it behave as an off-screen
        // pager page.
        fragment.setUserVisibleHint(false);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.web_container);
        ViewGroup state = (ViewGroup) fragment.getView().findViewById(R.id.stateview);
        // While the page is unseen, no WebView has been created yet.
        assertEquals(0, container.getChildCount());
        // Becoming visible creates the WebView, loads the URL from the arguments and shows a
        // ProgressBar in the state view.
        fragment.setUserVisibleHint(true);
        WebView view = view(container);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertTrue(state.getChildAt(0) instanceof ProgressBar);
        shadow.getWebViewClient().onPageFinished(view, URL);
        // Unlike the activity, which clears its state page, the fragment hides the whole state
        // view when loading finishes.
        assertEquals(View.GONE, state.getVisibility());
        view.loadUrl("http://net.example/b.html");
        shadow.getWebViewClient().onReceivedError(view, -2, "offline", URL);
        // Retrying after an error on a later page reloads the fragment's argument URL rather than
        // the failed one, and shows progress again.
        state.getChildAt(0).performClick();
        assertTrue(state.getChildAt(0) instanceof ProgressBar);
        assertEquals(URL, shadow.getLastLoadedUrl());

        String link = "http://net.example/c.html";
        // An anchor-type hit test marks the load as a tapped link. The client keeps it out of this
        // WebView and opens a new page with the link under KEY_URL.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(link, started().getStringExtra(WebConstants.KEY_URL));
    }

    @Test
    public void titleIsCutToTenCharacters() {
        // A ten-character title is kept whole.
        TextView title = (TextView) open("一二三四五六七八九十", URL).findViewById(R.id.toolbar_title);
        assertEquals("一二三四五六七八九十", title.getText().toString());
        shadowOf(view()).getWebChromeClient().onReceivedTitle(view(), "一二三四五六七八九十一");
        // The title from onReceivedTitle has eleven characters, so the first ten are kept and
        // "..." is appended.
        assertEquals("一二三四五六七八九十...", title.getText().toString());
    }

    @Test
    public void mailtoIntentAndOtherSchemesAndApkDownloadsLeaveTheWebView() {
        open("Title", URL);
        // The mailto subject query parameter becomes EXTRA_SUBJECT, and the WebView also reloads
        // once.
        assertTrue(client().shouldOverrideUrlLoading(view(), "mailto:me@mail.example?subject=Hi"));
        assertEquals("Hi", started().getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, shadowOf(view()).getReloadInvocations());
        // An intent: URI is parsed into an Intent that keeps the package named in the URI.
        assertTrue(client().shouldOverrideUrlLoading(view(), "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertEquals("com.example.scan", started().getPackage());
        assertTrue(client().shouldOverrideUrlLoading(view(), "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        // Plain http links return false, so the WebView loads them itself.
        assertFalse(client().shouldOverrideUrlLoading(view(), "http://net.example/c.html"));
        // An .apk download starts an intent typed as a package archive; the empty strings and zero
        // length fill the listener's other parameters.
        shadowOf(view()).getDownloadListener().onDownloadStart("http://ad.example:9999/ad/demo.apk", "", "", "", 0);
        assertEquals("application/vnd.android.package-archive", started().getType());
    }

    @Test
    public void startWebHandsTheUrlToAnInstalledBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        // Registering the package makes it visible to the PackageManager that openBrowser queries.
        shadowOf(app.getPackageManager()).installPackage(info);
        AdSdk.openBrowser(app, "com.example.browser", "Title", URL);
        assertEquals(URL, started().getDataString());
        // For a package that is not installed, openBrowser opens an in-app page with the URL in
        // the KEY_URL extra instead.
        AdSdk.openBrowser(app, "com.example.absent", "Title", URL);
        assertEquals(URL, started().getStringExtra(WebConstants.KEY_URL));
    }
}
