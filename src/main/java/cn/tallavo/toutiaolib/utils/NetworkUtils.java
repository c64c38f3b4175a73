package cn.tallavo.toutiaolib.utils;

/**
 * The feed's name for the app's network helpers (isNetworkAvailable).
 */
public class NetworkUtils extends com.vellatia.wifipoint.util.NetworkUtils {
}
