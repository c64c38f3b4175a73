/*
 * Reads a router's web admin pages and turns them into four check items plus a reboot-page probe.
 * The constructor builds one inner item per check, and the getters return those same instances, so
 * every check() call overwrites the CheckResult a caller may already hold. Each item first
 * requires a Wi-Fi network, fetches its page through HttpUtils, and picks fields by position out
 * of a 'new Array(' literal in the page text. The ARP item also compares MACs from the status page
 * with the system ARP entries for the router's LAN IP.
 */
package com.vellatia.wifipoint.safe.routerconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.vellatia.wifipoint.safe.ArpUtils;
import com.vellatia.wifipoint.safe.HttpUtils;
import com.vellatia.wifipoint.util.LogUtils;
import com.vellatia.wifipoint.util.NetworkUtils;
import com.vellatia.wifipoint.util.WifiUtils;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Checks the router by reading its web admin pages. Each fetch targets config.baseUrl plus the
 * item's url, and passes a second page as the third argument: MENU_PAGE for DMZ and LAN DHCP,
 * WAN_CFG_PAGE for WAN, STATUS_PAGE for ARP.
 */
public class WebRouterChecker extends RouterChecker {
    private static final String LOG_TAG = "MercuryRouterChecker";
    private static final boolean ENABLED = true;

    /**
     * Paths are relative and are appended directly to config.baseUrl, so baseUrl must end with a
     * slash for the URLs to be well formed.
     */
    private static final String REBOOT_PAGE = "userRpm/SysRebootRpm.htm";
    /**
     * Used only by checkRebootPages, as the second URL it requests.
     */
    private static final String REBOOT_MERCURY_PAGE = "userRpm/SysRebootRpm.htm?Reboot=%D6%D8%C6%F4%C2%B7%D3%C9%C6%F7";
    private static final String MENU_PAGE = "userRpm/MenuRpm.htm";
    private static final String STATUS_PAGE = "userRpm/StatusRpm.htm";

    private static final String DMZ_PAGE = "userRpm/DMZRpm.htm";
    private static final String LAN_DHCP_PAGE = "userRpm/LanDhcpServerRpm.htm";
    private static final String WAN_DYNAMIC_PAGE = "userRpm/WanDynamicIpCfgRpm.htm";
    private static final String WAN_CFG_PAGE = "userRpm/WanCfgRpm.htm";


    /**
     * Takes the single character right after the first 'Array(' in the DMZ page as the DMZ state.
     */
    private class DmzChecker extends RouterCheckItem {
        private String dmzPage;

        public DmzChecker(RouterConfig config, String url, String dmzPage) {
            super(config, url);
            this.dmzPage = dmzPage;
        }

        @Override
        public boolean check() {
            // Only Wi-Fi goes on; any other network fails the check without sending a request.
            if (ConnectivityManager.TYPE_WIFI != NetworkUtils.getNetworkType(appContext)) {
                result.passed = false;
                return false;
            }

            StringBuilder sb = HttpUtils.getContent(config.baseUrl + url,
                    config.authorization, config.baseUrl +dmzPage);
            if(null != sb) {
                // pos > 0 rejects a missing marker (-1) and also one at index 0. Adding 6 skips
                // 'Array(' so pos lands on the first array value. For '...new Array(0,1...' the
                // state read is '0' and enabled becomes true.
                int pos = sb.indexOf("Array");
                if(pos > 0) {
                    pos += 6;
                    // Guards substring(pos, pos+1) against a page that ends right after 'Array('.
                    if(sb.length() > pos) {
                        String state = sb.substring(pos, pos+1);
                        LogUtils.debug(LOG_TAG, "DMZState is : " + state);
                        result.enabled = "0".equals(state);
                        result.passed = true;
                        return result.passed;
                    }
                }
            }

            // Reached when there is no response, no marker, or the text is truncated. enabled
            // keeps whatever an earlier call left in it.
            result.passed = false;
            return result.passed;
        }
    }

    /**
     * Splits the LAN DHCP page's first array on commas and decides enabled from slots 0, 4, 6 and
     * 7.
     */
    private class LanDhcpChecker extends RouterCheckItem {
        private String dhcpPage;

        private static final int SLOT_0 = 0;
        private static final int SLOT_1 = 1;
        private static final int SLOT_2 = 2;
        private static final int SLOT_3 = 3;
        private static final int SLOT_4 = 4;
        private static final int SLOT_5 = 5;
        private static final int SLOT_6 = 6;
        private static final int SLOT_7 = 7;

        /**
         * Holds the tokens from the latest parse. Tokens keep their quotes and any spaces, so the
         * comparisons below use quoted literals.
         */
        private String[] dhcpValues;

        public LanDhcpChecker(RouterConfig config, String url, String dhcpPage) {
            super(config, url);
            this.dhcpPage = dhcpPage;
        }

        @Override
        public boolean check() {
            if (ConnectivityManager.TYPE_WIFI != NetworkUtils.getNetworkType(appContext)) {
                result.passed = false;
                return false;
            }

            // Cleared before fetching so that every early return below leaves passed false.
            result.passed = false;
            StringBuilder sb = HttpUtils.getContent(config.baseUrl + url,
                    config.authorization, config.baseUrl + dhcpPage);
            if(null != sb) {
                try {
                    int pos = sb.indexOf("Array");
                    if(pos > 0) {
                        pos += 6;
                        // The ")" that closes this array, searched from just after "Array(".
                        int endPos = sb.indexOf(")", pos);
                        // Without a closing parenthesis the page is treated as unusable and passed
                        // stays false.
                        if(-1 == endPos || pos >= sb.length()) {
                            return false;
                        }

                        dhcpValues = sb.substring(pos, endPos).split(",");

                        LogUtils.debug(LOG_TAG, "DHCP is : " + Arrays.toString(dhcpValues));
                        if("0".equals(dhcpValues[SLOT_0])) {
                            result.enabled = true;
                        } else {
                            boolean addr1Valid = "\"0.0.0.0\"".equals(dhcpValues[SLOT_6]) || dhcpValues[SLOT_4].equals(dhcpValues[SLOT_6]);
                            boolean addr2Valid = "\"0.0.0.0\"".equals(dhcpValues[SLOT_7]) || dhcpValues[SLOT_4].equals(dhcpValues[SLOT_7]);
                            result.enabled = addr1Valid && addr2Valid;
                        }

                        result.passed = true;
                        return result.passed;
                    }

                } catch (Exception ex) {
                    // malformed page: the check is reported as not done
                }
            }

            // Reached when there is no response, no marker past index 0, or a caught exception.
            return false;
        }
    }

    /**
     * Reads the dhcpInf array from the WAN page. The field at index 19 equal to '0' sets enabled.
     */
    private class WanDhcpChecker extends RouterCheckItem {
        private static final int DHCP_INDEX = 19;
        private String cfgPage;

        public WanDhcpChecker(RouterConfig config, String url, String cfgPage) {
            super(config, url);
            this.cfgPage = cfgPage;
        }

        @Override
        public boolean check() {
            if (ConnectivityManager.TYPE_WIFI != NetworkUtils.getNetworkType(appContext)) {
                result.passed = false;
                return false;
            }

            StringBuilder sb = HttpUtils.getContent(config.baseUrl + url,
                    config.authorization, config.baseUrl + cfgPage);
            if(null != sb) {
                // The named group captures everything between 'dhcpInf = new Array(' and the first
                // ')' after it.
                Pattern patternDHCP = Pattern.compile("dhcpInf = new Array\\((?<cfgs>[^\\)]*)");
                Matcher matchDHCP = patternDHCP.matcher(sb);
                if(matchDHCP.find()) {
                    String[] params = matchDHCP.group("cfgs").split(",");
                    // At least 20 fields are needed. With fewer, control falls through to the
                    // final false return.
                    if(params.length > DHCP_INDEX) {
                        String dhcpEnable = params[DHCP_INDEX];
                        result.passed = true;
                        result.enabled = "0".equals(dhcpEnable);
                        return result.passed;
                    }
                } else {
                    result.passed = false;
                    return result.passed;
                }
            }

            result.passed = false;
            return result.passed;
        }
    }

    /**
     * Compares the router's reported LAN and wireless MACs with the MAC that the system ARP table
     * lists for the router's LAN IP.
     */
    private class LanArpChecker extends RouterCheckItem {
        private String statusUrl;

        /**
         * Set by parseLanParams and never cleared, so a value from an earlier call survives if a
         * later page lacks that array.
         */
        private String lanIp;
        private String lanMac;
        private String wlanMac;
        private String wlan5gMac;

        private static final int INDEX_0 = 0;
        private static final int INDEX_1 = 1;
        private static final int INDEX_4 = 4;
        private static final int INDEX_5 = 5;

        public LanArpChecker(RouterConfig config, String url, String statusPage) {
            super(config, url);
            this.statusUrl = statusPage;
        }

        @Override
        public boolean check() {
            if (ConnectivityManager.TYPE_WIFI != NetworkUtils.getNetworkType(appContext)) {
                result.passed = false;
                return false;
            }

            // Cleared first and set true only once an ARP table is read. A failed parse, an empty
            // LAN IP or a missing ARP table all leave it false.
            result.passed = false;
            if(parseLanParams() && !TextUtils.isEmpty(lanIp)) {
                LogUtils.debug(LOG_TAG, "mLanIp: " + lanIp);
                LogUtils.debug(LOG_TAG, "mLanMac: " + lanMac);
                LogUtils.debug(LOG_TAG, "mWlanMac: " + wlanMac);
                LogUtils.debug(LOG_TAG, "mWlan5GMac: " + wlan5gMac);
                boolean noLanMac = TextUtils.isEmpty(lanMac);
                boolean noWlanMac = TextUtils.isEmpty(wlanMac);
                boolean noWlan5gMac = TextUtils.isEmpty(wlan5gMac);

                String[][] arpItems = fetchArpTable();

                if(null != arpItems) {
                    result.passed = true;
                    // Starts true, so a table with no entry for lanIp reports enabled. For each
                    // entry whose IP equals lanIp, the first page MAC string that contains the
                    // entry's MAC sets true and stops the loop. If none contains it, enabled drops
                    // to false and the loop goes on, so a later matching entry can still set it
                    // back to true.
                    boolean enabled = true;
                    for(String[] item : arpItems) {
                        LogUtils.debug(LOG_TAG, "ip: "+lanIp + " arp id: "+item[INDEX_0]);
                        if(lanIp.equals(item[INDEX_0])) {
                            if(!noLanMac) {
                                LogUtils.debug(LOG_TAG, "lan mac: "+lanMac);
                                // contains is used rather than equals because page MACs keep their
                                // quotes. For example, "00-11-22-33-44-55" with its quotes
                                // contains the reformatted ARP value 00-11-22-33-44-55.
                                enabled = lanMac.contains(item[INDEX_1]);
                                if(enabled) {
                                    break;
                                }
                            }

                            if(!noWlanMac) {
                                LogUtils.debug(LOG_TAG, "wlan mac: "+wlanMac);
                                enabled = wlanMac.contains(item[INDEX_1]);
                                if(enabled) {
                                    break;
                                }
                            }

                            if(!noWlan5gMac) {
                                LogUtils.debug(LOG_TAG, "5gwlan mac: "+wlan5gMac);
                                enabled = wlan5gMac.contains(item[INDEX_1]);
                                if(enabled) {
                                    break;
                                }
                            }

                            enabled = false;
                            LogUtils.debug(LOG_TAG, "arp mac: "+item[INDEX_1]);
                        }
                    }

                    result.enabled = enabled;
                    LogUtils.debug(LOG_TAG, "check arp result: "+enabled);
                }
            } else {
                result.passed = false;
            }

            return result.passed;
        }

        /**
         * Returns one {ip, mac} row per '?'-separated piece of the ARP output. It returns null
         * when Wi-Fi is not connected or the query yields nothing. Pieces that don't match keep
         * null fields, which fail the caller's equals test.
         */
        private String[][] fetchArpTable(){
            LogUtils.debug(LOG_TAG, "check arp begin!");
            if(WifiUtils.isConnected(appContext)) {
                String arp = ArpUtils.query(WifiUtils.getGateway(appContext));

                if(!TextUtils.isEmpty(arp)) {
                    LogUtils.debug(LOG_TAG, arp);
                    Pattern arpPattern = Pattern.compile("\\((?<arpIp>[\\S]*)\\) at (?<arpMac>[\\S]*)");

                    // Splitting on '?' gives one piece per entry. When the output starts with '?',
                    // there is also an empty leading piece, and its row stays empty.
                    String[] regulatedArpVal = arp.split("\\?");
                    int numSize = regulatedArpVal.length;
                    String[][] records = new String[numSize][2];
                    try {
                        for(int i = 0; i < numSize; i++) {
                            LogUtils.debug(LOG_TAG, "arp config: " + regulatedArpVal[i]);
                            Matcher arpMatch = arpPattern.matcher(regulatedArpVal[i]);

                            if(arpMatch.find()) {
                                String arpIp = arpMatch.group("arpIp");
                                String arpMac = arpMatch.group("arpMac");

                                if(!TextUtils.isEmpty(arpIp) && !TextUtils.isEmpty(arpMac)) {
                                    // Converted to upper case with hyphens before check() searches
                                    // for it inside the page MAC strings.
                                    arpMac = arpMac.replace(":", "-").toUpperCase();

                                    records[i][INDEX_0] = arpIp;
                                    records[i][INDEX_1] = arpMac;
                                }

                                LogUtils.debug(LOG_TAG, "arp IP: " + arpIp);
                                LogUtils.debug(LOG_TAG, "arp Mac: " + arpMac);
                            }
                        }
                    } catch (Exception e) {
                        // keep the records parsed so far
                    }

                    return records;
                }
            }

            return null;
        }

        /**
         * Returns true if any of the three arrays is found with enough fields, so a page with only
         * wireless data still succeeds, and check() then also needs a non-empty lanIp. lanPara
         * gives the MAC at field 0 and the IP at field 1, with quotes stripped and the IP trimmed.
         * The wireless arrays give the MAC at field 4, left quoted.
         */
        private boolean parseLanParams() {
            boolean ret = false;
            StringBuilder sb = HttpUtils.getContent(config.baseUrl + url,
                    config.authorization, config.baseUrl+statusUrl);
            if( null != sb ){
                Pattern patternLan = Pattern.compile("lanPara = new Array\\((?<lanParam>[^\\)]*)");
                Pattern patternWlan = Pattern.compile("wlanPara = new Array\\((?<wlanParam>[^\\)]*)");
                Pattern patternWlan5G = Pattern.compile("wlan5GPara = new Array\\((?<wlan5GParam>[^\\)]*)");

                Matcher match = patternLan.matcher(sb);
                if(match.find()) {
                    String group = match.group("lanParam");
                    LogUtils.debug(LOG_TAG, "lanParams: " + group);

                    String[] params = group.split(",");
                    if(params.length > 1) {
                        lanMac = params[INDEX_0];
                        lanIp = params[INDEX_1];
                        lanIp = lanIp.replace("\"","").trim();

                        ret = true;
                    }
                }

                match = patternWlan.matcher(sb);
                if(match.find()) {
                    String group = match.group("wlanParam");
                    LogUtils.debug(LOG_TAG, "wlanParams: " + group);

                    String[] params = group.split(",");
                    if(params.length > INDEX_4) {
                        wlanMac = params[INDEX_4];
                        ret = true;
                    }
                }

                match = patternWlan5G.matcher(sb);
                if(match.find()) {
                    String group = match.group("wlan5GParam");
                    LogUtils.debug(LOG_TAG, "wlan5GParams: " + group);

                    String[] params = group.split(",");
                    if(params.length > INDEX_4) {
                        wlan5gMac = params[INDEX_4];
                        ret = true;
                    }
                }
            }

            return ret;
        }
    }

    private DmzChecker dmzChecker;
    private LanDhcpChecker lanDhcpChecker;
    private WanDhcpChecker wanDhcpChecker;
    private LanArpChecker lanArpChecker;

    private Context appContext;

    /**
     * Keeps the application context and assigns it before creating the items, which read it in
     * check(). The ARP item uses STATUS_PAGE both as its own page and as the second page sent with
     * each request.
     */
    public WebRouterChecker(Context context, RouterConfig config) {
        super(config);
        appContext = context.getApplicationContext();
        dmzChecker = new DmzChecker(config, DMZ_PAGE, MENU_PAGE);
        lanDhcpChecker = new LanDhcpChecker(config, LAN_DHCP_PAGE, MENU_PAGE);
        wanDhcpChecker = new WanDhcpChecker(config, WAN_DYNAMIC_PAGE, WAN_CFG_PAGE);
        lanArpChecker = new LanArpChecker(config, STATUS_PAGE, STATUS_PAGE);
    }

    /**
     * Each getter returns the instance built in the constructor, never a new one.
     */
    @Override
    public RouterCheckItem getDmzCheck(){
        return dmzChecker;
    }

    @Override
    public RouterCheckItem getLanDhcpCheck(){
        return lanDhcpChecker;
    }

    @Override
    public RouterCheckItem getWanDhcpCheck(){
        return wanDhcpChecker;
    }

    @Override
    public RouterCheckItem getLanArpCheck(){
        return lanArpChecker;
    }

    /*
     * reboot page
     * 1. config.baseUrl + REBOOT_PAGE     ---->    config.baseUrl + MENU_PAGE
     * 2. config.baseUrl + REBOOT_MERCURY_PAGE ---->    config.baseUrl + REBOOT_PAGE
     */
    @Override
    public boolean checkRebootPages() {
        // Both reboot URLs must answer HTTP 200. The && skips the second request when the first
        // fails.
        return (HttpURLConnection.HTTP_OK == HttpUtils.getResponseCode(config.baseUrl +REBOOT_PAGE,
                config.authorization, config.baseUrl + MENU_PAGE) &&
                HttpURLConnection.HTTP_OK == HttpUtils.getResponseCode(config.baseUrl +REBOOT_MERCURY_PAGE,
                config.authorization, config.baseUrl + REBOOT_PAGE));
    }
}
