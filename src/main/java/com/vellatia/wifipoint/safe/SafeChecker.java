package com.vellatia.wifipoint.safe;

import android.app.Activity;
import android.util.Base64;

import com.vellatia.wifipoint.safe.routerconfig.RouterCheckItem;
import com.vellatia.wifipoint.safe.routerconfig.RouterChecker;
import com.vellatia.wifipoint.safe.routerconfig.RouterConfig;
import com.vellatia.wifipoint.util.WifiUtils;
import com.vellatia.wifipoint.wifi.WiFiManager;
import com.vellatia.wifipoint.wifi.WifiItem;

import java.net.HttpURLConnection;

/**
 * Checks the connected network item by item, reporting each to the callback: 256 encryption,
 * 128 internet, 64 fake access point, then, when the gateway's web admin is one RouterConfig
 * knows, 32 ARP, 4 LAN DHCP DNS, 8 WAN DHCP DNS and 2 DMZ.
 */
public class SafeChecker {
    /** A page that answers 200 when the internet is reachable. */
    public static String onlineUrl = "http://net.example:9999/online.html";
    /** What each router request sends for authorisation: the routers' factory login. */
    static final String ROUTER_AUTH = "Basic " + Base64.encodeToString("admin:admin".getBytes(), Base64.NO_WRAP);

    private final Activity activity;
    private final SafeCallback callback;
    private boolean allSafe;

    public SafeChecker(Activity activity, SafeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void check() {
        callback.onCheckStart();
        WiFiManager wifiManager = WiFiManager.getInstance(activity);
        WifiItem wifi = wifiManager.getConnectedWifi();
        allSafe = true;
        if (wifi != null) {
            callback.onScanReset();
            callback.onWifiInfo(wifi.isSecured(), wifi.ssid);
            report(256, wifi.isSecured());
            report(128, HttpUtils.getResponseCode(onlineUrl, null, null) == HttpURLConnection.HTTP_OK);
            // A fake access point: another network in the scan under the same SSID with other security.
            boolean fake = false;
            for (WifiItem other : wifiManager.getWifiList()) {
                fake |= wifi.ssid.equals(other.ssid) && other.security != wifi.security;
            }
            report(64, !fake);
            RouterChecker router = routerChecker();
            if (router != null) {
                report(32, router.getLanArpCheck());
                report(4, router.getLanDhcpCheck());
                report(8, router.getWanDhcpCheck());
                report(2, router.getDmzCheck());
            }
            callback.onWifiStateChanged(allSafe);
        }
        callback.onCheckFinish();
        callback.onScanDone();
    }

    /** The checker for the gateway's web admin, chosen by the realm it asks a login for; or null. */
    private RouterChecker routerChecker() {
        String gateway = WifiUtils.getGateway(activity);
        if (gateway == null) {
            return null;
        }
        RouterConfig config = new RouterConfig();
        config.baseUrl = "http://" + gateway + "/";
        config.authorization = ROUTER_AUTH;
        return config.createChecker(activity, HttpUtils.getAuthHeader(config.baseUrl));
    }

    /**
     * A router item is safe when its page showed the setting safe (enabled); one whose page could
     * not be read is not counted against the network.
     */
    private void report(int type, RouterCheckItem item) {
        callback.onItemRunning(type);
        boolean passed = item.check();
        report(type, !passed || item.isEnabled());
    }

    private void report(int type, boolean safe) {
        callback.onItemRunning(type);
        allSafe &= safe;
        callback.onItemResult(type, safe);
        callback.onCaseResult(type, safe);
    }
}
