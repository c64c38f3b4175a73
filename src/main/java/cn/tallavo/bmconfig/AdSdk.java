/*
 * Keeps one SDK object per application, and creating it starts a fetch of the online config over
 * HTTP on a single background thread. A fetched body goes to ConfigManager, and Targeting gets the
 * female-app list only when that body is taken. The static getters read through whichever instance
 * is current and return their defaults before any instance exists. Reports, downloads and
 * finished-download lookups all go through one inner Api object bound to the application context.
 */
package cn.tallavo.bmconfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.tallavo.bmconfig.ad.Targeting;
import cn.tallavo.bmconfig.settings.ConfigManager;
import cn.tallavo.bmconfig.web.AgentWebViewActivity;
import cn.tallavo.toutiaolib.AppConstants;

import com.downloader.core.DownloadTask;
import com.vellatia.wifipoint.common.AppContextProvider;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.download.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The ad SDK's entry: fetches the online config once per process, reads it, and hands out the
 * one object that reports, downloads and tracks for the SDK's parts.
 */
public class AdSdk {
    public static final String CONFIG_URL = "http://config.example:9999/config.json";
    /** Config keys: the SDK's switches and the female-app list that Targeting reads. */
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_AD_SWITCH = "adswitch";
    public static final String KEY_RECOMMEND = "recommend";
    public static final String KEY_FEMALE_APPS = "femaleapps";

    /**
     * A single thread runs the fetches one after another, so a later fetch's future finishing
     * means every earlier fetch has finished too.
     */
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor();
    /**
     * Replaced whenever getInstance sees a different application context; the static config
     * getters read through it.
     */
    private static AdSdk instance;

    private final Context context;
    private final Api api = new Api();

    private AdSdk(Context context) {
        this.context = context;
    }

    /**
     * One per application: a new application (as in each test run) gets a new one, and a context
     * of an earlier one still gets the current application's.
     */
    public static synchronized AdSdk getInstance(Context context) {
        Context app = currentApplication(context);
        // Compared by identity, so only a different application object makes a new instance, and
        // each new instance starts a fetch at once.
        if (instance == null || instance.context != app) {
            instance = new AdSdk(app);
            instance.fetchConfig();
        }
        return instance;
    }

    public static Context currentApplication(Context context) {
        Context app = AppContextProvider.getContext();
        // The provider's context wins, and the caller's own application context is used only when
        // the provider returns null.
        return app != null ? app : context.getApplicationContext();
    }

    /**
     * Fetches the online config off the main thread, one fetch at a time; when it arrives,
     * Targeting is updated. The future is done when this fetch and all before it are.
     */
    public Future<?> fetchConfig() {
        return FETCHER.submit(new Runnable() {
            @Override
            public void run() {
                String body = download(CONFIG_URL);
                // A failed download gives null and a body that is not a JSON object makes update
                // return false; either way Targeting keeps what it had.
                if (body != null && ConfigManager.getInstance(context).update(body)) {
                    // An absent key gives "", so Targeting is still called with an empty list.
                    Targeting.updateGender(context, getConfigString(KEY_FEMALE_APPS, ""));
                }
            }
        });
    }

    private static String download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, redirects included, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure (bad URL, timeout, I/O) is reported as null, the same as a non-200
            // status.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * getApi, getService, getTracker and getAnalytics each return this same Api instance.
     */
    public Api getApi() {
        return api;
    }

    public Api getService() {
        return api;
    }

    public Api getTracker() {
        return api;
    }

    public Api getAnalytics() {
        return api;
    }

    /**
     * Built anew on each call from AppConstants; nothing in it comes from the online config.
     */
    public FeedConfig getFeedConfig() {
        return new FeedConfig(AppConstants.FEED_BASE_URL, AppConstants.APP_CODE);
    }

    public static void openBrowser(Context context, String pkg, String title, String url) {
        AgentWebViewActivity.startWeb(context, pkg, title, url);
    }

    public static void openWebPage(Context context, String title, String url) {
        AgentWebViewActivity.startWeb(context, title, url);
    }

    public static void openWeb(Context context, String title, String url) {
        AgentWebViewActivity.startWeb(context, title, url);
    }

    /**
     * Null until getInstance has run once, which makes every getter below return its default.
     */
    private static ConfigManager config() {
        return instance == null ? null : ConfigManager.getInstance(instance.context);
    }

    public static boolean isConfigReady() {
        return config() != null && config().isReady();
    }

    /**
     * ConfigManager returns def both for an absent key and for a JSON null value.
     */
    public static String getConfig(String key, String def) {
        return config() == null ? def : config().getString(key, def);
    }

    public static String getConfigString(String key, String def) {
        return getConfig(key, def);
    }

    public static String getString(String key, String def) {
        return getConfig(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return config() == null ? def : config().getBoolean(key, def);
    }

    public static boolean getConfigBoolean(String key, boolean def) {
        return getBoolean(key, def);
    }

    public static int getConfigInt(String key, int def) {
        return config() == null ? def : config().getInt(key, def);
    }

    /**
     * This switch and the two below read false until a config holding them has been read.
     */
    public static boolean isEnabled() {
        return getBoolean(KEY_ENABLED, false);
    }

    public static boolean isAdEnabled() {
        return getBoolean(KEY_AD_SWITCH, false);
    }

    public static boolean isRecommendEnabled() {
        return getBoolean(KEY_RECOMMEND, false);
    }

    /** The feed server's base URL and this app's code there. */
    public static class FeedConfig {
        public final String baseUrl;
        public final String appCode;

        public FeedConfig(String baseUrl, String appCode) {
            this.baseUrl = baseUrl;
            this.appCode = appCode;
        }
    }

    /**
     * Reports go to the app's analytics; downloads go to the app's DownloadService.
     */
    public class Api {
        /**
         * context is the caller's own, unlike download, which uses the SDK's application context.
         */
        public void report(Context context, String id, String action) {
            AnalyticsReporter.onEvent(context, id, action);
        }

        public void report(Context context, String id, String action, Map<String, String> data) {
            AnalyticsReporter.onEvent(context, id, action, data);
        }

        public void onEvent(Context context, String id, String label) {
            AnalyticsReporter.onEvent(context, id, label);
        }

        public void onPageStart(Context context, String name) {
            // Only an Activity is reported; any other context is ignored without a report.
            if (context instanceof Activity) {
                AnalyticsReporter.onPageStart((Activity) context, name);
            }
        }

        public void onPageEnd(Context context, String name) {
            if (context instanceof Activity) {
                AnalyticsReporter.onPageEnd((Activity) context, name);
            }
        }

        public void download(String url, String pkg, String name, boolean quiet) {
            // Started from the application context kept by AdSdk, not from a caller's context.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.ACTION_START_DOWNLOAD);
            intent.putExtra("url", url);
            intent.putExtra("pkg", pkg);
            intent.putExtra("name", name);
            // quiet goes under the extra key "slient".
            intent.putExtra("slient", quiet);
            context.startService(intent);
        }

        /** The file of a finished download of url, or null. */
        public String getLocalPath(String url) {
            // A path is returned only when the task is done, its path is not empty and the file is
            // still on disk; a deleted file gives null.
            DownloadTask task = DownloadTask.findByUrl(url);
            if (task != null && task.getStatus() == DownloadTask.STATUS_DONE && !TextUtils.isEmpty(task.getFilePath())
                    && new File(task.getFilePath()).exists()) {
                return task.getFilePath();
            }
            return null;
        }
    }
}
