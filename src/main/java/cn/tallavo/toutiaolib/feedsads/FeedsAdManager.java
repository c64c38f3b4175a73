/*
 * Reads feed-ad and channel settings from AdSdk config and splices ads into a feed list at random
 * gaps. loadFeedsAds fills the static ad cache, the gap bounds and a WeightedPicker. insertAds
 * loads lazily when the cache is empty, then walks the list and picks ads by weight. All state is
 * static and shared; insertAds is synchronized, but loadFeedsAds can also be called directly.
 */
package cn.tallavo.toutiaolib.feedsads;

import android.content.Context;
import android.text.TextUtils;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.utils.PackageUtils;
import cn.tallavo.toutiaolib.R;
import cn.tallavo.toutiaolib.model.Channel;
import cn.tallavo.toutiaolib.model.Feeds;
import cn.tallavo.toutiaolib.model.FeedsAd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class FeedsAdManager {
    private static final String CONFIG_KEY = "feeds";
    /**
     * Rebuilt on each load over cachedAds, even when that load kept the old ads.
     */
    private static WeightedPicker<FeedsAd> adPicker;
    /**
     * Defaults for the spacing between ads; the config's gap_min and gap_max override them.
     */
    private static int gapMin = 4;
    private static int gapMax = 8;
    /**
     * Replaced only when a load yields a non-empty list, so a failed or empty config keeps the
     * previous ads.
     */
    private static List<FeedsAd> cachedAds = new ArrayList<>();

    public static void loadFeedsAds(Context context) {
        List<FeedsAd> ads = new ArrayList<>();
        String body = AdSdk.getConfig(CONFIG_KEY, "");
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                gapMin = json.optInt("gap_min", gapMin);
                gapMax = json.optInt("gap_max", gapMax);
                String adsJson = json.optString("feedsad");
                // A missing feedsad key gives an empty string, which Gson turns into null; the
                // null check below handles that.
                ads = new Gson().fromJson(adsJson, new TypeToken<List<FeedsAd>>() {
                }.getType());
            } catch (Exception e) {
                // malformed config: keep what was parsed so far
            }
        }
        if (ads != null && !ads.isEmpty()) {
            // download ads for apps that are already installed are skipped
            Iterator<FeedsAd> iterator = ads.iterator();
            while (iterator.hasNext()) {
                FeedsAd ad = iterator.next();
                if (ad.action == FeedsAd.FeedsAction.DOWNLOAD) {
                    if (PackageUtils.isInstalled(context, ad.pkgName)) {
                        iterator.remove();
                    }
                }
            }
            cachedAds.clear();
            cachedAds.addAll(ads);
        }
        adPicker = new WeightedPicker<FeedsAd>(cachedAds);
    }

    public static List<Channel> loadChannels(Context context) {
        List<Channel> channels = new ArrayList<>();
        String channelConfig = AdSdk.getConfig("nfeedchannel", "");
        if (TextUtils.isEmpty(channelConfig)) {
            String[] defaultChannels = context.getResources().getStringArray(R.array.channel);
            String[] defaultChannelCodes = context.getResources().getStringArray(R.array.channel_code);
            // Bounded by the codes array, so the titles array must be at least as long.
            for (int i = 0; i < defaultChannelCodes.length; i++) {
                String channelTitle = defaultChannels[i];
                String channelCode = defaultChannelCodes[i];
                channels.add(new Channel(channelTitle, channelCode, 1));
            }
        } else {
            // Remote channel config replaces the built-in list entirely.
            channels = new Gson().fromJson(channelConfig, new TypeToken<List<Channel>>() {
            }.getType());
        }
        return channels;
    }

    private static FeedsAd nextAd(FeedsAd last) {
        return adPicker.pick(last);
    }

    public static synchronized void insertAds(Context context, List<Feeds> readyToShow) {
        if (cachedAds.size() == 0) {
            loadFeedsAds(context);
        }
        if (cachedAds.size() <= 0) {
            return;
        }
        if (!AdSdk.isAdEnabled()) {
            return;
        }
        if (readyToShow == null || readyToShow.isEmpty()) {
            return;
        }
        // Scanning backwards, lastAd becomes the last ad already in the list and is handed to the
        // picker as the previous pick. lastNews ends as the index just after that ad. It stays 0
        // when there is no ad or the list ends with one.
        int lastNews = 0;
        FeedsAd lastAd = null;
        for (int i = readyToShow.size() - 1; i >= 0; i--) {
            if (readyToShow.get(i) instanceof FeedsAd) {
                lastAd = (FeedsAd) readyToShow.get(i);
                break;
            }
            lastNews = i;
        }
        Random random = new Random();
        // A maximum gap at or below the minimum makes every gap gapMin.
        int next = gapMin + random.nextInt(Math.max(gapMax - gapMin, 1)) + lastNews;
        // size() is re-read each pass because every insertion grows the list.
        while (next < readyToShow.size()) {
            lastAd = nextAd(lastAd);
            // A null pick inserts nothing, but the gap still advances.
            if (lastAd != null) {
                // next is at least gapMin here, so next-1 is the feed just before the slot. The ad
                // copies that feed's date and timestamp so it shows its neighbour's time.
                Feeds lastFeed = readyToShow.get(next - 1);
                lastAd.date = lastFeed.date;
                lastAd.timestamp = lastFeed.timestamp;
                readyToShow.add(next, lastAd);
            }
            // Counting from the inserted ad's index, a gap of 4 leaves three feeds between
            // consecutive ads. For example, with ads at 4 and 8, indexes 5–7 hold feeds.
            next += gapMin + random.nextInt(Math.max(gapMax - gapMin, 1));
        }
    }
}
