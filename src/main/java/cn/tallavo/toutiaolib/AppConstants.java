/*
 * Shared keys for fragment argument bundles, plus feed settings: a base address, a cache length of
 * one day in seconds, and an app code.
 */
package cn.tallavo.toutiaolib;

public class AppConstants {

    public static final String KEY_CHANNEL_CODE = "channelCode";
    public static final String KEY_IS_VIDEO_LIST = "isVideoList";

    public static final String FEED_BASE_URL = "http://feed.example:9999/";
    public static final int CACHE_DURATION_SECONDS = 60 * 60 * 24;
    public static final String APP_CODE = "YOUR_APP_CODE";
}
