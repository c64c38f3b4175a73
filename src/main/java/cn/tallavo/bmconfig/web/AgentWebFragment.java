/*
 * Shows one web page inside a fragment, from a URL passed in the fragment arguments. onCreateView
 * reads the URL and onViewCreated finds the container and the state view. onLazyLoad then builds
 * the web view into that container and loads the URL, so it relies on both earlier steps. The
 * state view shows loading until a page finishes and shows retry on an error, and retry reloads
 * the argument URL. FragmentWebViewClient decides which links leave the web view, and the download
 * listener hands .apk URLs to PackageUtils.installApk.
 */
package cn.tallavo.bmconfig.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.BaseFragment;
import cn.tallavo.bmconfig.R;
import cn.tallavo.bmconfig.utils.PackageUtils;

import com.github.nukc.stateview.StateView;
import com.just.agentwebX5.az;
import com.just.agentwebX5.f;
import com.just.agentwebX5.j;
import com.just.agentwebX5.r;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URISyntaxException;

public class AgentWebFragment extends BaseFragment implements StateView.OnRetryClickListener , j.c {

    private View rootView;
    private FrameLayout webContainer;
    private com.just.agentwebX5.b_2 agentWeb;
    private StateView stateView;
    private String url;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These settings change the hosting activity's window, so they affect the whole activity,
        // not only this fragment.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.fragment_agentweb, container, false);
        // The URL must be read before onLazyLoad runs, because the builder chain loads it
        // directly.
        initArguments();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        // The builder places the web view full size in webContainer and loads url, so initViews
        // and initArguments must have run first or webContainer and url are still null.
        agentWeb = com.just.agentwebX5.b_2.a(this).a(webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .b()
                .a(new FragmentWebViewClient(getActivity()))
                .a(chromeClient).a(this).a(getWebSettings())
                .a(downloadListener).b().a().a(url);
    }

    private void initViews() {
        webContainer = (FrameLayout) rootView.findViewById(R.id.web_container);
        stateView = (StateView) rootView.findViewById(R.id.stateview);
        stateView.setOnRetryClickListener(this);
        // Loading stays visible until FragmentWebViewClient.onPageFinished switches to content or
        // onReceivedError switches to retry.
        stateView.showLoading();
    }

    private void initArguments() {
        // The fragment must be created with an arguments bundle, because getArguments() is
        // dereferenced here. An empty URL is not rejected and is still passed to the loader.
        url = getArguments().getString(WebConstants.KEY_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
    }

    public az getWebSettings() {
        return az.a();
    }

    /**
     * Page titles are received but not shown anywhere in the fragment.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    protected WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    @Override
    public void onRetryClick() {
        stateView.showLoading();
        // Retry always reloads the original argument URL, not the page that failed to load.
        agentWeb.f().e().loadUrl(url);
    }

    /**
     * Only a non-empty URL ending in .apk triggers an action. Any other URL, including null, and
     * the four-argument failure callback are ignored.
     */
    protected r downloadListener = new r() {
        @Override
        public void a(String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.endsWith(".apk")) {
                    PackageUtils.installApk(getActivity(), url);
                    return;
                }
            }
        }

        @Override
        public void a(String url, String mimetype, String name, Throwable e) {
        }

    };

    private class FragmentWebViewClient extends WebViewClient {

        private UrlHandler urlHandler;

        private FragmentWebViewClient(Activity activity) {
            urlHandler = new UrlHandler(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Content is shown after any finished load, so each navigation hides the loading view
            // again.
            stateView.showContent();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            stateView.showRetry();
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            // Returning true keeps the web view from loading the URL itself. Only URLs that
            // handleUrl declines reach the default behaviour.
            return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        private boolean handleUrl(WebView view, String url) {
            // URLs starting with "about", such as about:blank, are always left to the web view.
            if (url.startsWith("about")) {
                return false;
            }
            if (handleSpecialScheme(url, view)) {
                return true;
            }
            if (urlHandler.handle(url)) {
                return true;
            }
            // A URL reached through a tapped anchor opens in a separate web screen with an empty
            // title, while this page stays where it was.
            if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                AdSdk.openWeb(getActivity(), "", url);
                return true;
            }
            return false;
        }

        /**
         * 处理特殊协议
         */
        private boolean handleSpecialScheme(@NonNull String url, @NonNull WebView view) {
            boolean ret = false;
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);
                Intent intent = UrlHandler.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                getActivity().startActivity(intent);
                // The current page is reloaded after the email app is launched, and the mailto URL
                // itself is never loaded.
                view.reload();
                ret = true;
            } else if (url.startsWith("intent://")) {
                Intent intent = null;
                try {
                    // A malformed intent URI leaves intent null, so ret stays false and the URL
                    // falls through to UrlHandler.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                if (intent != null) {
                    // The added BROWSABLE category and the cleared component and selector mean the
                    // intent resolves only to activities that accept browsable intents, not to a
                    // component named inside the URL.
                    intent.addCategory("android.intent.category.BROWSABLE");
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    } finally {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }

    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("file://")) {
            f.a(getActivity(), url + " 该链接无法使用浏览器打开。");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no installed app can view the URI, startActivity throws ActivityNotFoundException to
        // the caller.
        startActivity(intent);
    }

}
