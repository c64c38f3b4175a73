/*
 * Keeps a process-wide gender guess that AdManager's comparator reads when sorting ads.
 * updateGender may replace the package list from JSON, sets gender to FEMALE if any listed package
 * is installed, and reports and saves the value when it differs from the stored one. It has to run
 * before loadAds for the sort to use the current guess.
 */
package cn.tallavo.bmconfig.ad;

import android.content.Context;
import android.text.TextUtils;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.PrefsHelper;
import cn.tallavo.bmconfig.utils.PackageUtils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class Targeting {
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static String gender = MALE;
    /**
     * Built-in default list, replaced wholesale by updateGender when it receives a usable list.
     */
    public static HashSet<String> femaleApps = new HashSet<>();

    static {
        femaleApps.add("com.yoloho.dayima");
        femaleApps.add("com.lingan.seeyou");
        femaleApps.add("com.mogujie");
        femaleApps.add("com.lemon.faceu");
        femaleApps.add("com.jm.android.jumei");
        femaleApps.add("com.tencent.ttpic");
        femaleApps.add("com.meitu.wheecam");
        femaleApps.add("com.babytree.apps.pregnancy");
        femaleApps.add("com.wangzhi.MaMaHelp");
    }

    /**
     * @param mapJson =["com.yoloho.dayima","com.lingan.seeyou",]
     */
    public static void updateGender(Context context, String mapJson) {
        if (!TextUtils.isEmpty(mapJson)) {
            try {
                JSONArray array = new JSONArray(mapJson);
                if (array != null && array.length() > 0) {
                    // The set is replaced only when the JSON is a non-empty array; empty input, an
                    // empty array or a parse error keeps the current set.
                    femaleApps.clear();
                    for (int i = 0; i < array.length(); i++) {
                        femaleApps.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {
            }
        }
        // Reset before scanning so that an uninstalled app can turn the guess back to MALE; the
        // loop checks every package rather than stopping at the first match.
        gender = MALE;
        Iterator<String> iterator = femaleApps.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (PackageUtils.isInstalled(context, next)) {
                    gender = FEMALE;
                }
            }
        }

        // On first run the stored value is empty, so the first computed gender is always reported
        // and saved.
        if (!gender.equals(PrefsHelper.getString(context, "gender", ""))) {
            AdSdk.getInstance(context).getApi().report(context, "gender", gender);
            PrefsHelper.putString(context, "gender", gender);
        }
    }
}
