package com.vellatia.wifipoint.common.analytics;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TCAgent;
import com.umeng.a.c;

import java.util.Map;

public class AnalyticsReporter {
	
	public static void init(Context context) {
		TCAgent.init(context);
		TCAgent.setReportUncaughtExceptions(true);
        TCAgent.setAntiCheatingEnabled(context, true);
        c.b(true);
	}

    public static void onEvent(Context context, String eventId) {
        TCAgent.onEvent(context, eventId);
        c.c(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String eventLabel) {
        TCAgent.onEvent(context, eventId, eventLabel);
		c.a(context, eventId, eventLabel);
    }

	public static void onEvent(Context context, String eventId, String eventLabel, Map<String, String> map) {
		TCAgent.onEvent(context, eventId, eventLabel, map);
		c.a(context, eventId, map);
	}
    
    public static void onPageStart(Activity activity, String title) {
    	TCAgent.onPageStart(activity, title);
		c.a(title);
    }
    
    public static void onPageEnd(Activity activity, String title) {
    	TCAgent.onPageEnd(activity, title);
		c.b(title);
    }

	public static void onResume(Activity context) {
		c.b(context);
    	TCAgent.onResume(context);
	}

	public static void onPause(Activity context) {
		TCAgent.onPause(context);
		c.a(context);
	}
	
}
