/*
 * Stand-in for the AgentWeb X5 library (not served by any registry): the WebView settings it
 * applies (JavaScript and DOM storage on).
 */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class az {
    public static az a() {
        return new az();
    }

    public void apply(WebView webView) {
        WebSettings settings = webView.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
    }
}
