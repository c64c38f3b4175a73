package com.vellatia.wifipoint.safe;

/**
 * What SafeChecker reports as it checks the connected network. Each screen overrides what it
 * shows; the rest do nothing. Item types: 256 encryption, 128 internet, 64 fake access point,
 * 32 ARP, 4 and 8 DNS (LAN and WAN DHCP), 2 DMZ.
 */
public class SafeCallback {

    public void onCheckStart() {
    }

    public void onStatus(boolean ok, String s) {
    }

    public void onScore(int payScore) {
    }

    public void onRootResult(boolean rooted) {
    }

    /** One item's result: true when it found nothing unsafe. */
    public void onCaseResult(int caseIndex, boolean result) {
    }

    public void onCheckFinish() {
    }

    public void onScanReset() {
    }

    public void onWifiStateChanged(boolean safe) {
    }

    public void onWifiInfo(boolean encryption, String ssid) {
    }

    public void onItemRunning(int type) {
    }

    public void onItemResult(int type, boolean itemSafe) {
    }

    public void onScanDone() {
    }
}
