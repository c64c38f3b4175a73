package cn.tallavo.bmconfig;

/**
 * The online config as the app's recommendation dialogs read it.
 */
public class OnlineConfig {

    public static boolean isRecommendEnabled() {
        return AdSdk.isRecommendEnabled();
    }

    public static String getValue(String key, String def) {
        return AdSdk.getConfig(key, def);
    }
}
