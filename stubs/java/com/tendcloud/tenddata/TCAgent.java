/*
 * Stand-in for TalkingData's analytics SDK (an analytics service, not rebuilt): it sends nothing
 * and keeps the events it is given in memory, in the order they came.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCAgent {
    /** Each event as "id" or "id/label". */
    public static final List<String> EVENTS = new ArrayList<>();

    public static void init(Context context) {
    }

    public static void setReportUncaughtExceptions(boolean report) {
    }

    public static void setAntiCheatingEnabled(Context context, boolean enabled) {
    }

    public static synchronized void onEvent(Context context, String eventId) {
        EVENTS.add(eventId);
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        EVENTS.add(eventId + "/" + label);
    }

    public static synchronized void onEvent(Context context, String eventId, String label, Map<String, String> map) {
        EVENTS.add(eventId + "/" + label);
    }

    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
