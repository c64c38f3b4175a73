/*
 * Sends ad events through the SDK API's report method: each call sends one "adall" event with a
 * key/value map, plus one or two plain events keyed by slot id, action or package.
 */
package cn.tallavo.bmconfig.ad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.tallavo.bmconfig.AdSdk;

/**
 * 广告统计上报
 */
public class AdTracker {
    public static void reportAid(Context context, String action, String id) {
        Map<String, String> data = new HashMap<>();
        // Here "aid" holds the slot id itself, whereas reportAd puts the ad id under "aid" and the
        // slot id under "id".
        data.put("aid", id);
        AdSdk.getInstance(context).getApi().report(context, "adall", action, data);
        AdSdk.getInstance(context).getApi().report(context, id, action);
    }

    public static void reportAd(Context context, String action, AdManager.AdInfo ad) {
        Map<String, String> data = new HashMap<>();
        data.put("aid", ad.adId);
        data.put("id", ad.slotId);
        AdSdk.getInstance(context).getApi().report(context, "adall", action, data);
        AdSdk.getInstance(context).getApi().report(context, ad.slotId, action);
    }

    public static void reportPkg(Context context, String action, String id, String pkgName) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("pkg", pkgName);
        AdSdk.getInstance(context).getApi().report(context, "adall", action, data);
        // Unlike the other two methods, this sends three events: the aggregate, slot to package,
        // and action to package.
        AdSdk.getInstance(context).getApi().report(context, id, pkgName);
        AdSdk.getInstance(context).getApi().report(context, action, pkgName);
    }
}
