package com.vellatia.wifipoint.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.res.Resources;
import android.widget.Toast;

import com.facebook.rebound.ui.Util;
import com.vellatia.wifipoint.common.PrefsHelper;

import java.io.File;

/**
 * Small device helpers: the clipboard, stored values, the network, root and sizes.
 */
public class ClipboardHelper {
    private static final String[] SU_DIRS = {"/system/bin", "/system/xbin", "/sbin", "/su/bin"};
    private static Boolean rooted;

    public static String getString(Context context, String key) {
        return PrefsHelper.getString(context, key, "");
    }

    /** Silent downloads run only on Wi-Fi. */
    public static boolean isAutoDownloadAllowed(Context context) {
        return NetworkUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static void copyWifiInfo(Context context, String name, String pwd) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, "WiFi名称：" + name + "  密码：" + pwd));
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * True when an su binary is found in the system's su folders or on the PATH. With useCache the
     * first answer is kept for the process.
     */
    public static boolean hasRoot(boolean useCache) {
        if (useCache && rooted != null) {
            return rooted;
        }
        boolean found = false;
        String path = System.getenv("PATH");
        String dirs = String.join(File.pathSeparator, SU_DIRS) + (path == null ? "" : File.pathSeparator + path);
        for (String dir : dirs.split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, "su").canExecute()) {
                found = true;
                break;
            }
        }
        rooted = found;
        return found;
    }

    public static int dpToPx(float dp, Resources res) {
        return Util.dpToPx(dp, res);
    }
}
