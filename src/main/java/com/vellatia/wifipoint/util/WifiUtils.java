/*
 * Wi-Fi queries: whether the active network is Wi-Fi, and the DHCP gateway as dotted text.
 */
package com.vellatia.wifipoint.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    public static boolean isConnected(Context context) {
        return NetworkUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /** The DHCP gateway's address as a.b.c.d, or null. */
    public static String getGateway(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        // A gateway of 0 means none has been assigned.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int g = dhcp.gateway;
        // The int holds the address low byte first, so 0x0101A8C0 reads as 192.168.1.1.
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
    }
}
