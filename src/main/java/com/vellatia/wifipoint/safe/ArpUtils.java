package com.vellatia.wifipoint.safe;

import com.vellatia.wifipoint.util.FileUtils;

/**
 * The device's ARP entries for an address, read from /proc/net/arp and written as the `arp -a`
 * lines the router checker parses: "? (ip) at mac" for each entry of that ip.
 */
public class ArpUtils {
    static String arpTable = "/proc/net/arp";

    public static String query(String ip) {
        String table = FileUtils.readFile(arpTable);
        if (table == null || ip == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : table.split("\n")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length >= 4 && cols[0].equals(ip)) {
                sb.append("? (").append(cols[0]).append(") at ").append(cols[3]).append('\n');
            }
        }
        return sb.toString();
    }
}
