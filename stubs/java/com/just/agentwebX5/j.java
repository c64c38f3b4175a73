/*
 * Stand-in for the AgentWeb X5 library (not served by any registry): the title callback.
 */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

public class j {
    public interface c {
        void onReceivedTitle(WebView view, String title);
    }
}
