/*
 * Stores the application context on every process start, then starts analytics and the ad SDK in
 * the main process only.
 */
package com.vellatia.wifipoint;

import android.app.Application;

import cn.tallavo.bmconfig.AdSdk;

import com.vellatia.wifipoint.common.AppContextProvider;
import com.vellatia.wifipoint.common.ProcessHelper;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;

/**
 * Sets up what the app reads app-wide, in the main process only.
 */
public class WifiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextProvider.init(this);
        // The context is set before this check, so code in any process can read it. Only the main
        // process sets up analytics and ads.
        if (ProcessHelper.getProcessType(getPackageName()) == ProcessHelper.TYPE_MAIN) {
            AnalyticsReporter.init(this);
            AdSdk.getInstance(this);
        }
    }
}
