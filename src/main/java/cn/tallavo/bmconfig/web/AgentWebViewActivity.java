package cn.tallavo.bmconfig.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.R;
import cn.tallavo.bmconfig.utils.ImageLoader;
import cn.tallavo.bmconfig.utils.PackageUtils;

import com.github.nukc.stateview.StateView;
import com.just.agentwebX5.az;
import com.just.agentwebX5.f;
import com.just.agentwebX5.j;
import com.just.agentwebX5.r;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class AgentWebViewActivity extends AppCompatActivity implements View.OnClickListener, j.c {

    private Toolbar toolbar;
    private View lineView;
    private ImageView finishButton;
    private TextView titleView;
    private ImageView backButton;
    private FrameLayout webContainer;
    private com.just.agentwebX5.b_2 agentWeb;
    private ImageView moreButton;
    private ImageView hongbaoButton;

    private StateView stateView;
    private PopupMenu popupMenu;
    private String url;
    private String title;
    private String hongbaoIconUrl;
    private String hongbaoUrl;
    /**
     * adEnabled is true only when the AdSdk config is ready, the web_ad_switch flag is on and the
     * showAd extra is true.
     */
    private boolean adEnabled, showAd;
    /**
     * pageStarted limits showLoading to the first page start after creation or after an error.
     * Redirects and later navigations therefore don't bring the loading view back.
     */
    private boolean pageStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_agentweb);
        initViews();
        initData();
        // This runs after initData, because url comes from the intent extras read there.
        agentWeb = com.just.agentwebX5.b_2.a(this).a(webContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .a().a()
                .a(new AgentWebViewClient(this)).a(chromeClient)
                .a(this).a(getSettings())
                .a(downloadListener).b().a().a(url);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("");
        webContainer = (FrameLayout) findViewById(R.id.web_container);
        backButton = (ImageView) findViewById(R.id.iv_back);
        hongbaoButton = (ImageView) findViewById(R.id.hongbao);
        lineView = findViewById(R.id.view_line);
        finishButton = (ImageView) findViewById(R.id.iv_finish);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        moreButton = (ImageView) findViewById(R.id.iv_more);
        moreButton.setOnClickListener(this);
        // The state view is set up with custom loading and retry layouts. Its retry action makes
        // the same agentWeb.k().a() call as the Refresh menu item.
        stateView = StateView.inject(this, true);
        if (stateView != null) {
            stateView.setLoadingResource(R.layout.page_loading);
            stateView.setRetryResource(R.layout.page_net_error);
            stateView.setOnRetryClickListener(new StateView.OnRetryClickListener() {
                @Override
                public void onRetryClick() {
                    agentWeb.k().a();
                }
            });
        }
        // The back button and divider start hidden. onPageStarted shows them once the web view
        // leaves the start URL.
        setButtonsVisibility(View.GONE);
    }

    private void initData() {
        title = getIntent().getStringExtra(WebConstants.KEY_TITLE);
        url = getIntent().getStringExtra(WebConstants.KEY_URL);
        // showAd defaults to true when the extra is missing, as it is for the package-based
        // startWeb overload.
        showAd = getIntent().getBooleanExtra(WebConstants.KEY_SHOW_AD, true);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setSupportActionBar(toolbar);
        // The title extra is reused as the first toolbar title, before any page reports its own
        // title.
        onReceivedTitle(null, title);
        adEnabled = AdSdk.isConfigReady() && AdSdk.getBoolean("web_ad_switch", false) && showAd;
        if (adEnabled) {
            hongbaoIconUrl = AdSdk.getString("web_hongbao_icon_url", "");
            hongbaoUrl = AdSdk.getString("web_hongbao_url", "");
            hongbaoButton.setOnClickListener(this);
            // When the start URL is the hongbao URL itself, the button is hidden so it never links
            // to the page already open. Otherwise a show event is logged and the icon is loaded.
            if (url.equals(hongbaoUrl)) {
                hongbaoButton.setVisibility(View.GONE);
            } else {
                AdSdk.getInstance(this).getTracker().onEvent(this, "webhongbao", "show");
                hongbaoButton.setVisibility(View.VISIBLE);
                ImageLoader.load(this, hongbaoIconUrl, hongbaoButton);
            }
        } else {
            hongbaoButton.setVisibility(View.GONE);
        }
    }

    public az getSettings() {
        return az.a();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Titles over 10 characters are cut to their first 10 plus "...". A 15-character title
        // becomes 13 characters, and a title of exactly 10 is kept as is.
        if (titleView != null && !TextUtils.isEmpty(title) && title.length() > 10) {
            title = title.substring(0, 10) + "...";
        }
        titleView.setText(title);
    }

    protected WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    protected r downloadListener = new r() {
        @Override
        public void a(String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.endsWith(".apk")) {
                    PackageUtils.installApk(AgentWebViewActivity.this, url);
                    return;
                }
            }
        }

        @Override
        public void a(String url, String mimetype, String name, Throwable e) {
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to agentWeb first, and the default handling runs only when it returns
        // false.
        if (agentWeb.a(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar home finishes the activity, and the superclass still sees the event.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // System back closes the activity only when agentWeb.e() returns false.
        if (!agentWeb.e()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            // The toolbar back button follows the same rule as system back, and iv_finish always
            // closes the activity.
            if (!agentWeb.e()) {
                finish();
            }
        } else if (view.getId() == R.id.iv_finish) {
            finish();
        } else if (view.getId() == R.id.iv_more) {
            showMenu(view);
        } else if (view == hongbaoButton) {
            // The hongbao page loads in this same web view. Nothing makes the button visible again
            // for this activity instance.
            agentWeb.k().a(hongbaoUrl);
            hongbaoButton.setVisibility(View.GONE);
            AdSdk.getInstance(this).getTracker().onEvent(this, "webhongbao", "click");
        }
    }

    private class AgentWebViewClient extends WebViewClient {

        private UrlHandler urlHandler;

        private AgentWebViewClient(Activity activity) {
            urlHandler = new UrlHandler(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading view appears only on the first start after creation or after an error.
            if (!pageStarted) {
                pageStarted = true;
                stateView.showLoading();
            }
            // The match is exact, so a redirect from the start URL, for example to a different
            // path, already shows the back button and divider.
            if (url.equals(AgentWebViewActivity.this.url)) {
                setButtonsVisibility(View.GONE);
            } else {
                setButtonsVisibility(View.VISIBLE);
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            stateView.showContent();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Clearing the flag lets the next page start, such as one triggered by a retry, show
            // the loading view again.
            pageStarted = false;
            stateView.showRetry();
        }


        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Unlike the fragment, tapped anchors are not opened elsewhere, so every other link loads
         * in this web view.
         */
        private boolean handleUrl(WebView view, String url) {
            if (url.startsWith("about")) {
                return false;
            }
            if (handleSpecialScheme(url, view)) {
                return true;
            }
            if (urlHandler.handle(url)) {
                return true;
            }
            return false;
        }

        /**
         * 处理特殊协议
         */
        private boolean handleSpecialScheme(@NonNull String url, @NonNull WebView view) {
            // The rules match the fragment's version. A malformed intent URI returns false, and a
            // missing target activity still returns true.
            boolean ret = false;
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);
                Intent intent = UrlHandler.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                startActivity(intent);
                // The page is reloaded after the email app opens, and the mailto URL itself is
                // never loaded.
                view.reload();
                ret = true;
            } else if (url.startsWith("intent://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                if (intent != null) {
                    intent.addCategory("android.intent.category.BROWSABLE");
                    // Clearing the component and selector stops the URL from naming an explicit
                    // target. Only browsable activities can receive the intent.
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    } finally {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }


    /**
     * Only the back button and the divider line change here. The finish button keeps its state.
     */
    private void setButtonsVisibility(int visibility) {
        backButton.setVisibility(visibility);
        lineView.setVisibility(visibility);
    }

    /**
     * Every exception is caught, so a missing browser app leaves the menu action doing nothing.
     */
    private void openInBrowser(String url) {
        try {
            if (!TextUtils.isEmpty(url) && url.startsWith("file://")) {
                f.a(this, url + " 该链接无法使用浏览器打开。");
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unknown menu ids return false. Each action checks agentWeb for null first, because the menu
     * could be used before onCreate finishes building it.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.refresh) {
                if (agentWeb != null) {
                    agentWeb.k().a();
                }
            } else if (id == R.id.copy) {
                if (agentWeb != null) {
                    // The URL copied is the web view's current page, which may differ from the
                    // start URL after navigation.
                    copyUrl(getApplicationContext(), agentWeb.f().e().getUrl());
                }
            } else if (id == R.id.default_browser) {
                if (agentWeb != null) {
                    openInBrowser(agentWeb.f().e().getUrl());
                }
            } else {
                return false;
            }
            return true;
        }
    };

    private void showMenu(View view) {
        // The popup is created once, anchored to the first view passed in, and reused on later
        // calls.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this, view);
            popupMenu.inflate(R.menu.web_view_toolbar_menu);
            popupMenu.setOnMenuItemClickListener(menuItemListener);
        }
        popupMenu.show();
    }

    private void copyUrl(Context context, String url) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, url);
        // The clipboard gets the URL as plain text with no label, and a toast confirms the copy.
        cm.setPrimaryClip(clipData);
        Toast.makeText(this, "复制网址成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * If the app with package pkg is installed, the intent targets that package with the URL as
     * data, and the title is not sent. Otherwise this activity opens with title and URL, and
     * showAd falls back to its default.
     */
    public static void startWeb(Context context, String pkg, String title, String url) {
        if (context != null) {
            Intent i = new Intent();
            if (PackageUtils.isAppInstalled(context, pkg)) {
                i.setPackage(pkg);
                i.setData(Uri.parse(url));
            } else {
                i.setClass(context, AgentWebViewActivity.class);
                i.putExtra(WebConstants.KEY_TITLE, title);
                i.putExtra(WebConstants.KEY_URL, url);
            }
            try {
                // The tracked value is the URL host. A malformed URL skips tracking but the screen
                // still opens.
                AdSdk.getInstance(context).getTracker().onEvent(context, "webs", new URL(url).getHost());
            } catch (MalformedURLException e) {
            }
            // FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-activity context. A
            // null context does nothing.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static void startWeb(Context context, String title, String url) {
        // Ads are enabled by default.
        startWeb(context, title, url, true);
    }

    public static void startWeb(Context context, String title, String url, boolean showAd) {
        if (context != null) {
            Intent i = new Intent(context, AgentWebViewActivity.class);
            i.putExtra(WebConstants.KEY_TITLE, title);
            i.putExtra(WebConstants.KEY_URL, url);
            i.putExtra(WebConstants.KEY_SHOW_AD, showAd);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            try {
                // In this overload the host event is logged after the activity is started.
                AdSdk.getInstance(context).getTracker().onEvent(context, "webs", new URL(url).getHost());
            } catch (MalformedURLException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker page name is the simple class name, and onPause ends the same page name.
        AdSdk.getInstance(this).getTracker().onPageStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdSdk.getInstance(this).getTracker().onPageEnd(this, getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (agentWeb != null) {
            // The web view is destroyed only when the builder chain in onCreate produced agentWeb.
            agentWeb.f().e().destroy();
        }
    }

}
