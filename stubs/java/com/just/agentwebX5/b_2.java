/*
 * Stand-in for the AgentWeb X5 library (not served by any registry): the web host. Its builder
 * takes the container, clients, settings and download listener, and a(url) puts an X5 WebView
 * into the container and loads the url. The no-argument a()/b() steps of the real builder (the
 * progress indicator and its style) change nothing here.
 */
package com.just.agentwebX5;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class b_2 {
    private final WebView webView;

    private b_2(WebView webView) {
        this.webView = webView;
    }

    public static Builder a(Activity activity) {
        return new Builder(activity);
    }

    public static Builder a(Fragment fragment) {
        return new Builder(fragment.getActivity());
    }

    /** Back key: goes back in the page history when it can. */
    public boolean a(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && e();
    }

    /** Goes back in the page history; false when there is none. */
    public boolean e() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public Loader k() {
        return new Loader();
    }

    public Holder f() {
        return new Holder();
    }

    public class Loader {
        public void a() {
            webView.reload();
        }

        public void a(String url) {
            webView.loadUrl(url);
        }
    }

    public class Holder {
        public WebView e() {
            return webView;
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup container;
        private ViewGroup.LayoutParams layoutParams;
        private WebViewClient webViewClient;
        private WebChromeClient chromeClient;
        private j.c titleCallback;
        private az settings;
        private r downloadListener;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder a(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
            this.container = container;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder a() {
            return this;
        }

        public Builder b() {
            return this;
        }

        public Builder a(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public Builder a(WebChromeClient client) {
            chromeClient = client;
            return this;
        }

        public Builder a(j.c callback) {
            titleCallback = callback;
            return this;
        }

        public Builder a(az settings) {
            this.settings = settings;
            return this;
        }

        public Builder a(r listener) {
            downloadListener = listener;
            return this;
        }

        public b_2 a(String url) {
            WebView webView = new WebView(activity);
            (settings == null ? az.a() : settings).apply(webView);
            if (webViewClient != null) {
                webView.setWebViewClient(webViewClient);
            }
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (chromeClient != null) {
                        chromeClient.onProgressChanged(view, newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (chromeClient != null) {
                        chromeClient.onReceivedTitle(view, title);
                    }
                    if (titleCallback != null) {
                        titleCallback.onReceivedTitle(view, title);
                    }
                }
            });
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
                    if (downloadListener != null) {
                        downloadListener.a(url);
                    }
                }
            });
            container.addView(webView, layoutParams);
            webView.loadUrl(url);
            return new b_2(webView);
        }
    }
}
