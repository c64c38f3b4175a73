package com.vellatia.wifipoint.ad;

import android.app.Activity;
import android.content.Context;

import cn.tallavo.bmconfig.AdSdk;

import com.buqie.wifipwdtools.R;
import com.vellatia.wifipoint.util.ShareHelper;

/**
 * The app's side of the ad SDK: its recommendation slot and sharing the app.
 */
public class AdManager {
    /** The ad slot the recommendation buttons show. */
    public static final String RECOMMEND_SLOT = "recommendad";

    private static AdManager instance;

    private final Context context;

    private AdManager(Context context) {
        this.context = context;
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showRecommend(Activity activity) {
        cn.tallavo.bmconfig.ad.AdManager.showAd(activity, RECOMMEND_SLOT);
    }

    /** Shares the app's download text: the "sharetext" config, else the built-in one. */
    public void shareApp(Activity activity) {
        ShareHelper.shareText(activity, AdSdk.getConfig("sharetext", activity.getString(R.string.share_app_text)));
    }
}
