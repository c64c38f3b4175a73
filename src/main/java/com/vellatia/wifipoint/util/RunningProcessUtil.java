/*
 * Gets the ActivityManager and its running processes. A null context gives a null manager, and a
 * null manager or list gives an empty list, so callers can iterate without checks.
 */
package com.vellatia.wifipoint.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class RunningProcessUtil {

    public static ActivityManager getActivityManager(Context context) {
        return context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The running processes, or an empty list when they cannot be had. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        // The typed emptyList keeps the return type without a cast; that list is immutable, so
        // callers must not add to it.
        return list == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : list;
    }
}
