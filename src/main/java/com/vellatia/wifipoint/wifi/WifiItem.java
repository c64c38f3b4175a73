package com.vellatia.wifipoint.wifi;

/**
 * One Wi-Fi network as the screens show it: from the scan, the saved networks or the connection.
 * Two items are equal when they name the same network: the same SSID and network id.
 */
public class WifiItem {
    /** Open network: connects without a password. */
    public static final int SECURITY_NONE = 0;
    /** Enterprise (802.1x EAP): left to the system Wi-Fi settings. */
    public static final int SECURITY_EAP = 1;
    /** Enhanced Open (OWE): encrypted, but connects without a password. */
    public static final int SECURITY_OWE = 2;
    /** WPA3-Personal only (SAE): left to the system Wi-Fi settings. */
    public static final int SECURITY_SAE = 3;
    /** WEP: asks for a password. */
    public static final int SECURITY_WEP = 4;
    /** WPA/WPA2-Personal (PSK): asks for a password. */
    public static final int SECURITY_PSK = 6;

    public String ssid;
    public String bssid;
    public int security;
    /** True for a network saved on the device; networkId is then its id. */
    public boolean hasNetworkId;
    public int networkId = -1;
    public int rssi;
    /** Signal level 0 (weakest) to 3. */
    public int level;

    /** The security code for a scan result's capabilities, e.g. "[WPA2-PSK-CCMP][ESS]". */
    public static int securityOf(String capabilities) {
        String c = capabilities == null ? "" : capabilities;
        if (c.contains("WEP")) {
            return SECURITY_WEP;
        } else if (c.contains("PSK")) {
            return SECURITY_PSK;
        } else if (c.contains("EAP")) {
            return SECURITY_EAP;
        } else if (c.contains("SAE")) {
            return SECURITY_SAE;
        } else if (c.contains("OWE")) {
            return SECURITY_OWE;
        }
        return SECURITY_NONE;
    }

    public boolean isSecured() {
        return security != SECURITY_NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WifiItem)) {
            return false;
        }
        WifiItem other = (WifiItem) o;
        return networkId == other.networkId && (ssid == null ? other.ssid == null : ssid.equals(other.ssid));
    }

    @Override
    public int hashCode() {
        return 31 * networkId + (ssid == null ? 0 : ssid.hashCode());
    }

    @Override
    public String toString() {
        return ssid;
    }
}
