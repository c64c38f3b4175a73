/*
 * Base for one router check. Subclasses implement check() to fill the single CheckResult created
 * here, which getResult() and isEnabled() then expose. url is a page path relative to config's
 * baseUrl.
 */
package com.vellatia.wifipoint.safe.routerconfig;

public abstract class RouterCheckItem {
    protected RouterConfig config;
    protected String url;
    protected CheckResult result;
    protected boolean checked = false;

    public RouterCheckItem(RouterConfig config, String url) {
        this.config = config;
        this.url = url;
        this.result = new CheckResult();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract boolean check();

    public boolean isEnabled() {
        return result.enabled;
    }

    public CheckResult getResult() {
        return result;
    }
}
