/*
 * Turns a slot's JSON ad list from ConfigManager into AdInfo objects and shows them as a single
 * dialog, a pop-up activity, or a stack of card views. loadAds parses, filters and sorts the
 * entries using the shared Targeting.gender. showAd and showCards each report a request, check the
 * "adswitch" flag, then call loadAds and render what it returns. Clicks on any rendering reach
 * AdInfo.performAction, which installs an already downloaded file, starts a download, or opens a
 * page, and records the click through PrefsHelper and AdTracker.
 */
package cn.tallavo.bmconfig.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdResIds;
import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.adlibrary.AdDialogActivity;
import cn.tallavo.bmconfig.dialog.AdDialog;
import cn.tallavo.bmconfig.settings.ConfigManager;
import cn.tallavo.bmconfig.settings.PrefsHelper;
import cn.tallavo.bmconfig.utils.ImageLoader;
import cn.tallavo.bmconfig.utils.PackageUtils;

import com.facebook.rebound.ui.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    public static final String PREFS_NAME = "adconnect";
    /**
     * Puts ads whose extra "male" value equals the current Targeting.gender ahead of all others,
     * and treats every other pair as a tie. Example with gender "female": left "female" and right
     * missing gives -1, so left sorts first; both missing, or neither matching, gives 0. Because
     * Collections.sort is stable, tied ads keep their JSON order.
     */
    public static Comparator<AdInfo> GENDER_ORDER = new Comparator<AdInfo>() {
        @Override
        public int compare(AdInfo o1, AdInfo o2) {
            return compareByGender(o1, o2);
        }

        public int compareByGender(AdInfo left, AdInfo right) {
            String l = left.extra.get("male");
            String r = right.extra.get("male");
            boolean lt = TextUtils.isEmpty(l);
            boolean rt = TextUtils.isEmpty(r);
            // Only when both values are empty is the tie decided early; a single empty value still
            // falls through to the gender match.
            if (lt && rt) {
                return 0;
            } else {
                boolean lc = Targeting.gender.equals(l);
                boolean rc = Targeting.gender.equals(r);
                if (lc && rc) {
                    return 0;
                } else if (lc) {
                    return -1;
                } else {
                    if (rc) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        }
    };

    /***
     * 加载广告位配置，只保留未安装应用的广告和网页广告，并按性别排序。
     */
    @Nullable
    public static List<AdInfo> loadAds(Context context, @NonNull String adSlotId) {
        // An empty or absent config value skips parsing entirely and returns an empty list, not
        // null.
        String json = ConfigManager.getInstance(context).getString(adSlotId, "");
        List<AdInfo> out = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                if (array == null) {
                    return null;
                }
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    AdInfo ad = new AdInfo();
                    JSONObject o = array.getJSONObject(i);
                    ad.slotId = adSlotId;
                    // Without "aid" the id is built from slot and name, e.g. slot "home" and name
                    // "Foo" give "home_Foo".
                    ad.adId = o.optString("aid", adSlotId + "_" + o.optString("name"));
                    ad.pkgName = o.optString("pkg");
                    ad.appName = o.optString("name");
                    ad.downloadUrl = o.optString("download");
                    ad.msg = o.optString("msg");
                    ad.actionText = o.optString("actText");
                    try {
                        ad.action = AdInfo.AdAction.valueOf(o.optString("action", "").toUpperCase());
                        ad.type = AdInfo.AdType.valueOf(o.optString("type", "").toUpperCase());
                    } catch (IllegalArgumentException e) {
                        // an entry without a known action or type is skipped
                        continue;
                    }
                    ad.logoUrl = o.optString("logoUrl");

                    // Every extra value is stored as a string through optString, whatever its JSON
                    // type.
                    JSONObject extra = o.optJSONObject("extra");
                    if (extra != null) {
                        Iterator<String> keys = extra.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            ad.extra.put(key, extra.optString(key));
                        }
                    }
                    // && binds tighter than ||, so an entry is kept when it names a package that
                    // is not installed, or when its action is WEB whatever its package. Apps
                    // already on the device are therefore never offered for download.
                    if (!TextUtils.isEmpty(ad.pkgName) && !PackageUtils.isInstalled(context, ad.pkgName) || ad.action == AdInfo.AdAction.WEB) {
                        out.add(ad);
                    }
                }
                // Sorting runs only after the whole array is read, so a JSONException partway
                // through returns the entries gathered so far, unsorted.
                Collections.sort(out, GENDER_ORDER);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    public static void showAd(final Activity context, final String adSlotId) {
        // The request is reported before the "adswitch" check, so it is counted even when ads are
        // turned off.
        AdTracker.reportAid(context, "req", adSlotId);
        if (ConfigManager.getInstance(context).getBoolean("adswitch", false)) {
            List<AdInfo> list = loadAds(context, adSlotId);
            if (list != null && !list.isEmpty()) {
                // Only the top entry after gender sorting is shown; the rest of the list is
                // ignored.
                final AdInfo ad = list.get(0);
                if (ad.type == AdInfo.AdType.DIALOG) {
                    AdDialog dialog = new AdDialog(context);
                    // This default title is replaced below when extra carries "title".
                    dialog.setTitle("提示");
                    if (ad.msg != null)
                        dialog.setMessage(Html.fromHtml(ad.msg));
                    if (ad.extra.get("title") != null)
                        dialog.setTitle(ad.extra.get("title"));
                    // Must run before setButton so the label reflects whether the file is already
                    // on disk.
                    checkDownloaded(context, ad);
                    // DOWNLOAD with a downloaded file gives start_install, DOWNLOAD otherwise
                    // gives goto_download, and WEB gives goto_web; a non-empty actionText then
                    // replaces this label.
                    dialog.setButton(ad.action == AdInfo.AdAction.DOWNLOAD ? (ad.downloaded ? AdResIds.string.start_install : AdResIds.string.goto_download) : AdResIds.string.goto_web,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ad.performAction(context);
                                }
                            }, true);
                    if (!TextUtils.isEmpty(ad.actionText)) {
                        dialog.getButton().setText(ad.actionText);
                    }
                    // A finishing activity gets no dialog, and in that case no "show" event is
                    // reported either.
                    if (!context.isFinishing()) {
                        dialog.show();
                        AdTracker.reportAd(context, "show", ad);
                    }
                } else if (ad.type == AdInfo.AdType.POP) {
                    // POP passes only the slot id, and no "show" is reported here. Card types
                    // match neither branch, so this method shows nothing for them.
                    Intent intent = new Intent(context, AdDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("adid", adSlotId);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Looks the download URL up through the SDK API; a non-empty local path marks the ad
     * downloaded. This method only ever sets the flag, it never clears it.
     */
    public static void checkDownloaded(Context context, AdInfo ad) {
        String path = AdSdk.getInstance(context).getApi().getLocalPath(ad.downloadUrl);
        if (!TextUtils.isEmpty(path)) {
            ad.downloaded = true;
            ad.filePath = path;
        }
    }

    /**
     * 返回 true 表示已展示满 maxAds 张卡片。
     */
    @UiThread
    public static
    @NonNull
    boolean showCards(final Context context, @NonNull ViewGroup container, @NonNull String adSlotId, int maxAds) {
        AdTracker.reportAid(context, "req", adSlotId);
        if (ConfigManager.getInstance(context).getBoolean("adswitch", false)) {
            List<AdInfo> list = loadAds(context, adSlotId);
            if (list != null && !list.isEmpty()) {
                // card_ad_container must exist inside container; it is emptied first so repeated
                // calls replace the cards rather than stack them.
                ViewGroup adRoot = (ViewGroup) container.findViewById(AdResIds.id.card_ad_container);
                adRoot.removeAllViews();
                // The container becomes visible as soon as the list is non-empty, even if no entry
                // turns out to be a card type.
                container.setVisibility(View.VISIBLE);
                int shown = 0;

                // One listener serves every card; it finds its ad through the tag_first tag that
                // each card builder sets on the clickable views.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdInfo ad = (AdInfo) v.getTag(AdResIds.id.tag_first);
                        ad.performAction(context);
                    }
                };
                for (AdInfo ad : list) {
                    // The limit is checked before each entry, so with maxAds 2 and three card ads,
                    // two are added and the third iteration returns true. maxAds 0 returns true at
                    // once; a negative maxAds is never reached, so every card is shown and false
                    // is returned.
                    if (shown == maxAds) {
                        return true;
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                            .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = Util.dpToPx(8.0F, context.getResources());
                    // DIALOG and POP entries match no case and are skipped without counting toward
                    // maxAds.
                    switch (ad.type) {
                        case CARD: {
                            adRoot.addView(createNormalCardView(context, ad, listener), params);
                            AdTracker.reportAd(context, "show", ad);
                            shown++;
                            break;
                        }
                        case CARD_S: {
                            adRoot.addView(createSmallCardView(context, ad, listener), params);
                            AdTracker.reportAd(context, "show", ad);
                            shown++;
                            break;
                        }
                        case CARD_B: {
                            adRoot.addView(createBigCardView(context, ad, listener), params);
                            AdTracker.reportAd(context, "show", ad);
                            shown++;
                            break;
                        }
                    }
                }
                // Reached when the list runs out; true only if the last card brought shown exactly
                // to maxAds.
                return shown == maxAds;
            }
        }
        return false;
    }

    private static View createNormalCardView(Context context, AdInfo ad, View.OnClickListener listener) {
        // Inflated without a parent, so the card takes its layout params from the addView call in
        // showCards.
        View card = LayoutInflater.from(context).inflate(AdResIds.layout.ad_card_normal, null);
        ((TextView) card.findViewById(AdResIds.id.ad_name)).setText(ad.appName);
        ((TextView) card.findViewById(AdResIds.id.ad_msg)).setText(Html.fromHtml(ad.msg));
        if (!TextUtils.isEmpty(ad.extra.get("desc"))) {
            ((TextView) card.findViewById(AdResIds.id.ad_summary)).setText(Html.fromHtml(ad.extra.get("desc")));
        }
        // A non-empty "tips" reveals the hot icon, and a "t_url" value then loads its image.
        if (!TextUtils.isEmpty(ad.extra.get("tips"))) {
            card.findViewById(AdResIds.id.ic_hot).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(ad.extra.get("t_url"))) {
                ImageLoader.load(context, ad.extra.get("t_url"), (ImageView) card.findViewById(AdResIds.id.ic_hot));
            }
        }
        // Unlike the small and big cards, this button is always wired, even when actionText is
        // empty.
        Button action = (Button) card.findViewById(AdResIds.id.ad_action);
        action.setText(ad.actionText);
        action.setOnClickListener(listener);
        action.setTag(AdResIds.id.tag_first, ad);
        ImageLoader.load(context, ad.logoUrl, (ImageView) card.findViewById(AdResIds.id.ad_logo));
        return card;
    }

    private static View createBigCardView(Context context, AdInfo ad, View.OnClickListener listener) {
        View card = LayoutInflater.from(context).inflate(AdResIds.layout.ad_card_big, null);
        ((TextView) card.findViewById(AdResIds.id.ad_name)).setText(ad.appName == null ? "" : ad.appName);
        if (!TextUtils.isEmpty(ad.extra.get("desc"))) {
            ((TextView) card.findViewById(AdResIds.id.ad_summary)).setText(Html.fromHtml(ad.extra.get("desc")));
        }
        if (!TextUtils.isEmpty(ad.logoUrl)) {
            ImageLoader.load(context, ad.logoUrl, (ImageView) card.findViewById(AdResIds.id.ad_logo));
        }

        if (!TextUtils.isEmpty(ad.actionText)) {
            Button action = (Button) card.findViewById(AdResIds.id.ad_action);
            action.setText(ad.actionText);
            action.setOnClickListener(listener);
            action.setTag(AdResIds.id.tag_first, ad);
        }

        if (!TextUtils.isEmpty(ad.extra.get("tips"))) {
            card.findViewById(AdResIds.id.ic_hot).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(ad.extra.get("t_url"))) {
                ImageLoader.load(context, ad.extra.get("t_url"), (ImageView) card.findViewById(AdResIds.id.ic_hot));
            }
        }

        // When "bannerUrl" is set the banner is shown and carries the same tag and listener, so
        // tapping it triggers the same action as the button.
        ImageView banner = (ImageView) card.findViewById(AdResIds.id.ad_banner);
        if (!TextUtils.isEmpty(ad.extra.get("bannerUrl"))) {
            ImageLoader.load(context, ad.extra.get("bannerUrl"), banner);
            banner.setVisibility(View.VISIBLE);
            banner.setTag(AdResIds.id.tag_first, ad);
            banner.setOnClickListener(listener);
        }
        return card;
    }

    private static View createSmallCardView(Context context, AdInfo ad, View.OnClickListener listener) {
        View card = LayoutInflater.from(context).inflate(AdResIds.layout.ad_card_small, null);
        ((TextView) card.findViewById(AdResIds.id.ad_name)).setText(ad.appName == null ? "" : ad.appName);
        if (!TextUtils.isEmpty(ad.extra.get("desc"))) {
            ((TextView) card.findViewById(AdResIds.id.ad_summary)).setText(Html.fromHtml(ad.extra.get("desc")));
        }
        if (!TextUtils.isEmpty(ad.logoUrl)) {
            ImageLoader.load(context, ad.logoUrl, (ImageView) card.findViewById(AdResIds.id.ad_logo));
        }
        if (!TextUtils.isEmpty(ad.extra.get("tips"))) {
            card.findViewById(AdResIds.id.ic_hot).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(ad.extra.get("t_url"))) {
                ImageLoader.load(context, ad.extra.get("t_url"), (ImageView) card.findViewById(AdResIds.id.ic_hot));
            }
        }

        if (!TextUtils.isEmpty(ad.actionText)) {
            Button action = (Button) card.findViewById(AdResIds.id.ad_action);
            action.setText(ad.actionText);
            action.setOnClickListener(listener);
            action.setTag(AdResIds.id.tag_first, ad);
        }
        return card;
    }

    /**
     * quiet goes straight to the SDK download call; performAction always passes false.
     */
    public static void downloadApp(Context context, AdInfo ad, boolean quiet) {
        AdSdk.getInstance(context).getApi().download(ad.downloadUrl, ad.pkgName, ad.appName, quiet);
    }

    /**
     * One parsed ad entry: type picks how it is rendered and action what a click does. downloaded
     * and filePath are not set by parsing; checkDownloaded fills them in.
     */
    public static class AdInfo implements Serializable {
        public String slotId;
        public String adId;
        public String pkgName;
        public String appName;
        public String downloadUrl;
        public String actionText;
        public String logoUrl;
        public String msg;
        public String filePath;
        public boolean downloaded;
        public AdType type;
        public AdAction action;
        public Map<String, String> extra = new HashMap<>();

        /**
         * A null action does nothing and reports nothing.
         */
        public void performAction(final Context context) {
            if (action != null) {
                switch (action) {
                    case DOWNLOAD:
                        // Installs only when the flag is set and the file still exists; a deleted
                        // file falls back to a fresh download.
                        if (downloaded && !TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                            PackageUtils.installApk(context, filePath);
                        } else {
                            downloadApp(context, this, false);
                            Toast.makeText(context, "开始获取：" + appName, Toast.LENGTH_SHORT).show();
                        }
                        // Both download branches store the package's slot and the click time for
                        // that slot in PrefsHelper, then report "clickd".
                        PrefsHelper.putString(context, pkgName, slotId);
                        PrefsHelper.putLong(context, slotId, System.currentTimeMillis());
                        AdTracker.reportAd(context, "clickd", this);
                        break;
                    case WEB:
                        // For WEB ads downloadUrl holds the page URL; extra "browserPkg" is passed
                        // through to openBrowser as well.
                        AdSdk.getInstance(context).openBrowser(context, extra.get("browserPkg"), appName, downloadUrl);
                        AdTracker.reportAd(context, "clickw", this);
                        break;
                }
            }
        }

        /**
         * 广告类型
         */
        public enum AdType {
            DIALOG, // 弹框
            CARD, // 应用推荐卡
            CARD_S, // 小图推广卡
            CARD_B, // 大图推广卡
            POP //Pop弹框
        }

        /**
         * 广告点击后的动作
         */
        public enum AdAction {
            WEB, // 打开网页
            DOWNLOAD// 下载应用
        }

        @Override
        public String toString() {
            return "Ad{" +
                    "id='" + slotId + '\'' +
                    ", aid='" + adId + '\'' +
                    ", pkgName='" + pkgName + '\'' +
                    ", appName='" + appName + '\'' +
                    ", url='" + downloadUrl + '\'' +
                    ", actionText='" + actionText + '\'' +
                    ", logoUrl='" + logoUrl + '\'' +
                    ", msg='" + msg + '\'' +
                    ", path='" + filePath + '\'' +
                    ", isDownloaded=" + downloaded +
                    ", type=" + type +
                    ", action=" + action +
                    ", extra=" + extra +
                    '}';
        }
    }

}
