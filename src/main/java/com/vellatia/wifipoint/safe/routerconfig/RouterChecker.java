/*
 * Abstract provider of four router check items (DMZ, LAN DHCP, WAN DHCP and LAN ARP) plus a
 * reboot-page test, all built around one RouterConfig.
 */
package com.vellatia.wifipoint.safe.routerconfig;

public abstract class RouterChecker {
    protected RouterConfig config;

    public RouterChecker(RouterConfig config) {
        this.config = config;
    }


    public abstract RouterCheckItem getDmzCheck();

    public abstract RouterCheckItem getLanDhcpCheck();

    public abstract RouterCheckItem getWanDhcpCheck();

    public abstract RouterCheckItem getLanArpCheck();

    public abstract boolean checkRebootPages();
}
