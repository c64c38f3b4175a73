package com.vellatia.wifipoint.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vellatia.wifipoint.util.LogUtils;

import cn.tallavo.bmconfig.AdSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's Wi-Fi for the screens: the scan list, the connection, connecting, and the saved
 * passwords read through a root shell. While active, the system's scan, connection and Wi-Fi state
 * broadcasts reach the listener, and a new scan is asked for every SCAN_INTERVAL.
 */
public class WiFiManager {
    private static final String TAG = "WiFiManager";
    /** The saved networks, with their keys, on a rooted device. */
    public static final String WPA_SUPPLICANT_CONF = "/data/misc/wifi/wpa_supplicant.conf";
    private static final long SCAN_INTERVAL = 10 * 1000L;

    public interface WifiStateListener {
        void onConnectChange(WifiItem connectedWifi);

        void onWifiListChange(List<WifiItem> items);

        /** One of WifiManager.WIFI_STATE_*. */
        void onStateChange(int state);
    }

    private static WiFiManager instance;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiStateListener listener;
    private boolean active;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiStateListener l = listener;
            if (l == null) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                l.onWifiListChange(getWifiList());
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                l.onConnectChange(getConnectedWifi());
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                l.onStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            }
        }
    };

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            if (active) {
                wifiManager.startScan();
                handler.postDelayed(this, SCAN_INTERVAL);
            }
        }
    };

    private WiFiManager(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /** One per application, as AdSdk's. */
    public static synchronized WiFiManager getInstance(Context context) {
        Context app = AdSdk.currentApplication(context);
        if (instance == null || instance.context != app) {
            instance = new WiFiManager(app);
        }
        return instance;
    }

    public void setWifiStateListener(WifiStateListener listener) {
        this.listener = listener;
    }

    /** Starts (true) or stops (false) listening to the system's Wi-Fi broadcasts and rescanning. */
    public synchronized void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
            handler.postDelayed(scanTask, SCAN_INTERVAL);
        } else {
            context.unregisterReceiver(receiver);
            handler.removeCallbacks(scanTask);
        }
    }

    /**
     * Hands the listener the current list now; with scan, also asks the system for a new scan,
     * whose results come with its broadcast.
     */
    public void refresh(boolean scan) {
        if (scan && isWifiEnabled()) {
            wifiManager.startScan();
        }
        if (listener != null) {
            listener.onWifiListChange(getWifiList());
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    /** The connected network, or null. */
    public WifiItem getConnectedWifi() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (!isWifiEnabled() || info == null || info.getNetworkId() == -1) {
            return null;
        }
        String ssid = unquote(info.getSSID());
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        WifiItem item = new WifiItem();
        item.ssid = ssid;
        item.bssid = info.getBSSID();
        item.networkId = info.getNetworkId();
        item.hasNetworkId = true;
        item.rssi = info.getRssi();
        item.level = WifiManager.calculateSignalLevel(info.getRssi(), 4);
        item.security = WifiItem.SECURITY_NONE;
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult scanned : results != null ? results : new ArrayList<ScanResult>()) {
            if (ssid.equals(scanned.SSID)
                    && (info.getBSSID() == null || info.getBSSID().equals(scanned.BSSID))) {
                item.security = WifiItem.securityOf(scanned.capabilities);
                break;
            }
        }
        return item;
    }

    /**
     * The scanned networks, strongest first: one item per SSID and security code (the strongest
     * access point), so a network seen under other security stays in the list.
     */
    public List<WifiItem> getWifiList() {
        Map<String, Integer> saved = new HashMap<>();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                saved.put(unquote(config.SSID), config.networkId);
            }
        }
        Map<String, WifiItem> items = new LinkedHashMap<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (TextUtils.isEmpty(result.SSID)) {
                    continue;
                }
                WifiItem item = new WifiItem();
                item.ssid = result.SSID;
                item.bssid = result.BSSID;
                item.security = WifiItem.securityOf(result.capabilities);
                item.rssi = result.level;
                item.level = WifiManager.calculateSignalLevel(result.level, 4);
                Integer networkId = saved.get(result.SSID);
                item.hasNetworkId = networkId != null;
                item.networkId = networkId != null ? networkId : -1;
                String key = item.ssid + "/" + item.security;
                WifiItem old = items.get(key);
                if (old == null || old.rssi < item.rssi) {
                    items.put(key, item);
                }
            }
        }
        List<WifiItem> list = new ArrayList<>(items.values());
        Collections.sort(list, new Comparator<WifiItem>() {
            @Override
            public int compare(WifiItem a, WifiItem b) {
                return b.rssi - a.rssi;
            }
        });
        return list;
    }

    /** Joins a saved network. */
    public boolean connect(WifiItem item) {
        if (item == null || item.networkId == -1) {
            return false;
        }
        boolean ok = wifiManager.enableNetwork(item.networkId, true);
        wifiManager.reconnect();
        return ok;
    }

    /** Saves a new network with the password (none for open networks) and joins it. */
    public boolean connectWithPassword(WifiItem item, String pwd) {
        if (item == null) {
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + item.ssid + "\"";
        if (item.security == WifiItem.SECURITY_WEP) {
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (item.security == WifiItem.SECURITY_PSK) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (item.security == WifiItem.SECURITY_OWE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.OWE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            return false;
        }
        item.networkId = networkId;
        item.hasNetworkId = true;
        wifiManager.saveConfiguration();
        return connect(item);
    }

    /**
     * Forgets the connected network, which also drops the connection, so the device does not
     * rejoin an unsafe network on its own.
     */
    public void fixSecurityIssues() {
        WifiItem connected = getConnectedWifi();
        if (connected != null) {
            wifiManager.removeNetwork(connected.networkId);
            wifiManager.saveConfiguration();
        }
    }

    /** Asks for a root shell; true when su runs a command. */
    public boolean requestRoot() {
        return runAsRoot("id") != null;
    }

    /**
     * The saved key of the network, read from the device's saved networks through su: "" for a
     * saved network without a key, null without root or when the network is not saved.
     */
    public String getPassword(String ssid) {
        String conf = runAsRoot("cat " + WPA_SUPPLICANT_CONF);
        if (conf == null) {
            return null;
        }
        return parsePasswords(conf).get(ssid);
    }

    /** SSID to key of each network={...} block of a wpa_supplicant.conf. */
    private static Map<String, String> parsePasswords(String conf) {
        Map<String, String> passwords = new LinkedHashMap<>();
        String ssid = null;
        String key = "";
        for (String line : conf.split("\n")) {
            line = line.trim();
            if (line.startsWith("network={")) {
                ssid = null;
                key = "";
            } else if (line.startsWith("}")) {
                if (ssid != null) {
                    passwords.put(ssid, key);
                }
                ssid = null;
            } else if (line.startsWith("ssid=")) {
                ssid = decode(line.substring(5));
            } else if (line.startsWith("psk=") || line.startsWith("wep_key0=")) {
                // A quoted key is the passphrase; an unquoted one is a raw hex key, shown as is.
                key = unquote(line.substring(line.indexOf('=') + 1));
            }
        }
        return passwords;
    }

    /** A quoted SSID as is, an unquoted one as hex bytes in UTF-8 (wpa_supplicant writes non-ASCII SSIDs so). */
    private static String decode(String value) {
        if (value.startsWith("\"")) {
            return unquote(value);
        }
        if (value.length() % 2 != 0 || !value.matches("[0-9a-fA-F]+")) {
            return value;
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /** The output of `su -c command`, or null when su is missing, refused or the command failed. */
    private static String runAsRoot(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return process.waitFor() == 0 ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            LogUtils.d(TAG, "su failed: " + e);
            return null;
        }
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
