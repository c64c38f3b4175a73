/*
 * Turns each recommendation click into two stored values and one analytics event. Each public
 * method fixes its source name and passes the click to record.
 */
package com.vellatia.wifipoint.common;

import android.content.Context;

import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;

/**
 * Records which recommendation a package was clicked from, and when, and reports the click.
 */
public class AdClickRecorder {

    /**
     * The package name maps to the source, and the source maps to the click time in milliseconds.
     * A later click from the same source overwrites that time, and a later click on the same
     * package overwrites its source.
     */
    private static void record(Context context, String source, String pkg) {
        PrefsHelper.putString(context, pkg, source);
        PrefsHelper.putLong(context, source, System.currentTimeMillis());
        AnalyticsReporter.onEvent(context, "adclick", source);
    }

    public static void onRootAdClick(Context context, String pkg) {
        record(context, "rootad", pkg);
    }

    public static void onBrowserAdClick(Context context, String pkg) {
        record(context, "browserad", pkg);
    }

    public static void onSpeedAdClick(Context context, String pkg) {
        record(context, "speedad", pkg);
    }

    public static void onLockAdClick(Context context, String pkg) {
        record(context, "secad", pkg);
    }

    public static void onPwdAdClick(Context context, String pkg) {
        record(context, "pwdad", pkg);
    }
}
