/*
 * Stand-in for the AgentWeb X5 library (not served by any registry): the download listener.
 * a(url) is called when a page starts a download; a(url, mime, name, error) when one fails.
 */
package com.just.agentwebX5;

public interface r {
    void a(String url);

    void a(String url, String mimetype, String name, Throwable e);
}
