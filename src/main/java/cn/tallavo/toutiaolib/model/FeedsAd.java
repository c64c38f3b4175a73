/*
 * Describes one configured feed ad, parsed by Gson from the feeds config, that can serve both as a
 * Feeds row and as a weighted pick. getType maps its layout kind to the adapter's ad view codes
 * 5–8. processAction either installs or downloads an app or opens a browser, and reports the click
 * through AdTracker. Equality and hashing go by id alone.
 */
package cn.tallavo.toutiaolib.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.PrefsHelper;
import cn.tallavo.bmconfig.utils.PackageUtils;
import cn.tallavo.toutiaolib.feedsads.AdTracker;
import cn.tallavo.toutiaolib.feedsads.WeightedPicker;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedsAd extends Feeds implements WeightedPicker.Weighted {
    public String id;
    public FeedsAdType type;
    public FeedsAction action;
    public String actionText;
    public String name, title;
    public String pkgName, path;
    /**
     * The app is installed from path only when this is true, path is non-empty and the file
     * exists; otherwise a download starts.
     */
    public boolean isDownloaded;
    public String url;
    /**
     * Because the class has a no-argument constructor, Gson keeps this default of 1 when the
     * config omits weight.
     */
    public int weight = 1;
    public boolean isGif;
    public String stxt;
    /**
     * Only the "browserPkg" entry is read here, by the WEB action.
     */
    public Map<String, String> extras = new HashMap<>();
    public List<String> imgurl;

    /**
     * When true, the adapter shows the blue ad tag, unless the row is first.
     */
    public boolean showAd;

    public enum FeedsAction {
        /**
         * These are the exact strings the config must use for each action.
         */
        @SerializedName("web")
        WEB,
        @SerializedName("downlaod")
        DOWNLOAD
    }

    public enum FeedsAdType {
        @SerializedName("big")
        BIG,
        @SerializedName("multi")
        MULTIIMG,
        @SerializedName("text")
        TEXT,
        @SerializedName("small")
        SMALLIMG;
    }

    @Override
    public int getType() {
        // TEXT, and any value without its own case, falls through to 8, the text layout.
        switch (type) {
            case BIG:
                return 6;
            case SMALLIMG:
                return 7;
            case MULTIIMG:
                return 5;
            default:
                break;
        }
        return 8;
    }

    @Override
    public void processAction(Context context) {
        if (action != null) {
            switch (action) {
                case DOWNLOAD:
                    if (isDownloaded && !TextUtils.isEmpty(path) && new File(path).exists()) {
                        PackageUtils.installApk(context, path);
                    } else {
                        AdSdk.getInstance(context).getService().download(url, pkgName, name, false);
                        Toast.makeText(context, "开始获取：" + name, Toast.LENGTH_SHORT).show();
                    }
                    // Both branches store pkgName mapped to id and id mapped to the click time in
                    // milliseconds.
                    PrefsHelper.putString(context, pkgName, id);
                    PrefsHelper.putLong(context, id, System.currentTimeMillis());
                    // 点击下载按钮
                    AdTracker.recordAdEvent(context, "clickd", this);
                    break;
                case WEB:
                    // When extras has no "browserPkg" entry, null is passed as the browser
                    // package.
                    AdSdk.getInstance(context).openBrowser(context, extras.get("browserPkg"), name, url);
                    // 点击打开浏览器
                    AdTracker.recordAdEvent(context, "clickw", this);
                    break;
                default:
            }
        }
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so an ad with a null id equals nothing, not even itself.
        if (o != null && o instanceof FeedsAd) {
            FeedsAd ad = (FeedsAd) o;
            if (this.id != null) {
                if (this.id.equals(ad.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The text leaves out showAd and the inherited date and timestamp.
        return "FeedsAd{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", action=" + action +
                ", actionText='" + actionText + '\'' +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", path='" + path + '\'' +
                ", isDownloaded=" + isDownloaded +
                ", url='" + url + '\'' +
                ", weight='" + weight + '\'' +
                ", isGif=" + isGif +
                ", stxt='" + stxt + '\'' +
                ", extras=" + extras +
                ", imgurl=" + imgurl +
                '}';
    }
}
