/*
 * Forwards each analytics call to both TCAgent and MobclickAgent, so a caller reports once and
 * both SDKs receive it.
 */
package com.vellatia.wifipoint.common.analytics;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class AnalyticsReporter {
	
	/**
	 * Only TCAgent is initialised here; MobclickAgent just gets its debug flag.
	 */
	public static void init(Context context) {
		TCAgent.init(context);
		TCAgent.setReportUncaughtExceptions(true);
        TCAgent.setAntiCheatingEnabled(context, true);
        MobclickAgent.setDebugMode(true);
	}

    public static void onEvent(Context context, String eventId) {
        TCAgent.onEvent(context, eventId);
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String eventLabel) {
        TCAgent.onEvent(context, eventId, eventLabel);
		MobclickAgent.onEvent(context, eventId, eventLabel);
    }

	/**
	 * The label reaches TCAgent only; MobclickAgent gets the id and map.
	 */
	public static void onEvent(Context context, String eventId, String eventLabel, Map<String, String> map) {
		TCAgent.onEvent(context, eventId, eventLabel, map);
		MobclickAgent.onEvent(context, eventId, map);
	}
    
    public static void onPageStart(Activity activity, String title) {
    	TCAgent.onPageStart(activity, title);
		MobclickAgent.onPageStart(title);
    }
    
    public static void onPageEnd(Activity activity, String title) {
    	TCAgent.onPageEnd(activity, title);
		MobclickAgent.onPageEnd(title);
    }

	/**
	 * Resume calls MobclickAgent first and pause calls TCAgent first, mirroring the order.
	 */
	public static void onResume(Activity context) {
		MobclickAgent.onResume(context);
    	TCAgent.onResume(context);
	}

	public static void onPause(Activity context) {
		TCAgent.onPause(context);
		MobclickAgent.onPause(context);
	}
	
}
