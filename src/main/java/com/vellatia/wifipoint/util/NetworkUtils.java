/*
 * Answers, from ConnectivityManager, whether an active network is connected and what type it is.
 */
package com.vellatia.wifipoint.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** The active network's ConnectivityManager type (1 is Wi-Fi), or -1 with none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected, such as one still connecting, counts as none
        // and gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both callers treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
