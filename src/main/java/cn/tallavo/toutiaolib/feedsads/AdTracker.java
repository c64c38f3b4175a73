/*
 * Forwards analytics events to the AdSdk service. Ad events all use the id "feedsad" with a label
 * made of the event type and ad name, such as "show_" plus the name.
 */
package cn.tallavo.toutiaolib.feedsads;

import android.content.Context;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.toutiaolib.model.FeedsAd;

public class AdTracker {
    public static void recordEvent(Context context, String label, String eventId) {
        AdSdk.getInstance(context).getService().onEvent(context, eventId, label);
    }

    public static void recordAdEvent(Context context, String type, FeedsAd ad) {
        AdSdk.getInstance(context).getService().onEvent(context, "feedsad", type + "_" + ad.name);
    }
}
