/*
 * Shows a grid of entertainment sites and an optional bottom banner, both built from AdSdk config
 * strings when AdSdk is enabled and from built-in parallel arrays otherwise. onCreateView builds
 * the grid list once through setupJokeGrid, loads the banner and records hideAds. onHiddenChanged
 * re-reads hideAds and refreshes the adapter, whose count drops the last three entries while that
 * flag is set. Grid taps pass a network check and a preferred-browser check before anything opens,
 * and banner taps open bannerUrl, which loadBanner fills from the "jokeb" config.
 */
package com.vellatia.wifipoint.wifi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.utils.ImageLoader;
import com.vellatia.wifipoint.common.PrefsHelper;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.util.AdRecommendHelper;
import com.vellatia.wifipoint.util.ApkInstaller;
import com.vellatia.wifipoint.util.ClipboardHelper;
import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JokeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    ImageView bannerView;
    /**
     * The adapter is built on this list, and onItemClick reads the tapped entry from it by grid
     * position.
     */
    List<Map<String, Object>> jokeList;
    private GridView jokeGrid;
    /**
     * Default titles; index i pairs with jokeHotFlags, jokeUrls and jokeIcons at the same index,
     * and all four arrays hold seven entries.
     */
    private String[] jokeTitles = {"头条", "捧腹网", "百思不得姐", "糗事百科", "妹子图", "羞羞百科", "更多轻松"};
    /**
     * Per-entry badge: hot_label marks an entry, and transparent_drawable leaves the badge slot
     * empty.
     */
    private int[] jokeHotFlags = {R.drawable.transparent_drawable, R.drawable.transparent_drawable, R.drawable
            .transparent_drawable, R.drawable.transparent_drawable,
            R.mipmap.hot_label, R.drawable.transparent_drawable, R.mipmap.hot_label};
    private String[] jokeUrls = {"http://m.lengxiaohua.com", "http://m.pengfu.com", "http://m.budejie.com",
            "http://www.qiushibaike.com", "http://m.moko.cc", "http://www.xiuxiubaike.com", ""};
    private SimpleAdapter jokeAdapter;
    private String bannerUrl;
    private String jokesConfig;
    private Integer[] jokeIcons = {R.mipmap.joke_icon_lengxiaohua, R.mipmap.joke_icon_pengfuwang, R.mipmap
            .joke_icon_budejie, R.mipmap.joke_icon_qiushibaike, R.mipmap.joke_meizi, R.mipmap
            .joke_icon_xiuxiubaike, R.mipmap.joke_more};
    /**
     * True when AdSdk is disabled; the adapter's getCount reads it on every call, so it must be
     * current before the grid is redrawn.
     */
    private boolean hideAds;

    public JokeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.joke_fragment, container, false);
        jokeGrid = (GridView) findView(R.id.listview);
        bannerView = (ImageView) findView(R.id.bottom_banner);
        bannerView.setOnClickListener(this);
        setupJokeGrid();
        loadBanner();
        jokeGrid.setOnItemClickListener(this);
        // Set after the adapter is attached; getCount reads the field each time, so this value
        // applies from the grid's next count query.
        hideAds = !AdSdk.isEnabled();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Recomputed on every show or hide, and notifyDataSetChanged makes the grid query getCount
        // again so the three trailing entries appear or vanish to match.
        hideAds = !AdSdk.isEnabled();
        if (jokeAdapter!=null){
            jokeAdapter.notifyDataSetChanged();
        }
        // Only the change to hidden with ads enabled opens the "jokes" page, and an empty config
        // opens nothing.
        if (hidden&&!hideAds) {
            jokesConfig = AdSdk.getConfig("jokes", "");
            if (!TextUtils.isEmpty(jokesConfig)) {
                AdSdk.openWebPage(getContext(), "", jokesConfig);
            }
        }
    }

    /**
     * Expects a JSON object with "url" and "icon" keys; when AdSdk is disabled the banner keeps
     * the visibility set in the layout.
     */
    public void loadBanner() {
        if (AdSdk.isEnabled()) {
            String bannerConfig = AdSdk.getConfig("jokeb", "");
            if (TextUtils.isEmpty(bannerConfig)) {
                bannerView.setVisibility(View.GONE);
            } else {
                AnalyticsReporter.onEvent(getContext(), "jokebs");
                bannerView.setVisibility(View.VISIBLE);
                // Visibility is set before parsing, so a malformed config leaves the banner shown
                // with no image and bannerUrl unchanged.
                try {
                    JSONObject bannerObj = new JSONObject(bannerConfig);
                    bannerUrl = bannerObj.optString("url");
                    String banner = bannerObj.optString("icon", "");
                    ImageLoader.load(getActivity(), banner, bannerView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds jokeList from the "jokeweb" JSON array, each element giving icon, name, tips and url;
     * an empty config, an empty array or any parse error falls back to defaultJokes. Remote "img"
     * values are String URLs while defaults are Integer resource ids, and the view binder below
     * tells the two apart.
     */
    private void setupJokeGrid() {
        if (!AdSdk.isEnabled()) {
            jokeList = defaultJokes();
        } else {
            try {
                String config = AdSdk.getConfig("jokeweb", "");
                JSONArray sites = new JSONArray(config);
                if (sites != null && sites.length() > 0) {
                    jokeList = new ArrayList<>();
                    for (int i = 0; i < sites.length(); i++) {
                        JSONObject obj = sites.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put("img", obj.optString("icon"));
                        map.put("name", obj.optString("name"));
                        // The tips flag picks the hot badge and is stored as a resource id like
                        // the defaults, so both sources bind it the same way.
                        map.put("hot", obj.optBoolean("tips", false) ? R.mipmap.hot_label : R.drawable
                                .transparent_drawable);
                        map.put("url", obj.optString("url"));
                        jokeList.add(map);
                    }
                } else {
                    jokeList = defaultJokes();
                }
            } catch (Exception e) {
                jokeList = defaultJokes();
            }
        }

        jokeAdapter = new SimpleAdapter(activity,
                jokeList,//数据来源
                R.layout.news_item,
                new String[]{"img", "name", "hot"},
                new int[]{R.id.img, R.id.name, R.id.hot}) {

            @Override
            public int getCount() {
                // With hideAds set the grid stops three short: seven defaults show as four,
                // positions 0 to 3, so the last three entries cannot be tapped.
                return hideAds ? super.getCount() - 3 : super.getCount();
            }
        };
        jokeAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                // Only String data on an ImageView (a remote icon URL) is loaded here; returning
                // false hands Integer resource ids and the name text to SimpleAdapter's default
                // binding.
                boolean ret = false;
                if (view instanceof ImageView && data instanceof String) {
                    ImageLoader.load(getActivity(), (String) data, (ImageView) view);
                    ret = true;
                }
                return ret;
            }
        });
        jokeGrid.setAdapter(jokeAdapter);
    }

    /**
     * Zips the parallel arrays into maps with the same keys as the remote path, including "url",
     * which the adapter does not show but onItemClick reads.
     */
    private List<Map<String, Object>> defaultJokes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < jokeIcons.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("img", jokeIcons[i]);
            map.put("name", jokeTitles[i]);
            map.put("hot", jokeHotFlags[i]);
            map.put("url", jokeUrls[i]);
            list.add(map);
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Without network nothing opens, and the long toast is the only result.
        if (ClipboardHelper.isNetworkAvailable(activity)) {
            AnalyticsReporter.onEvent(activity, "jokeclick", (String) jokeList.get(position).get("name"));
            String browser = PrefsHelper.getString(activity, "use_browser", "");
            // With no saved browser package, or one that is no longer installed, the entry's URL
            // opens only after the user acts on the browser recommendation; position is final so
            // that later click can still read it.
            if (TextUtils.isEmpty(browser) || !ApkInstaller.isInstalled(activity, browser)) {
                AdRecommendHelper.showBrowserRecommend(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdSdk.openWebPage(getContext(), (String) jokeList.get(position).get("name"), (String) jokeList.get(position).get
                                ("url"));
                    }
                });
            } else {
                // With a usable browser set, this branch opens the "hb_url" page rather than the
                // tapped entry, if that page is configured and ads are enabled, and shows a short
                // toast otherwise.
                String hbUrl = AdSdk.getConfig("hb_url", null);
                if (!TextUtils.isEmpty(hbUrl) && AdSdk.isEnabled()) {
                    AdSdk.openWebPage(getContext(), "绝对值", hbUrl);
                    AnalyticsReporter.onEvent(getActivity(), "hsc");
                } else {
                    Toast.makeText(getContext(), "敬请期待，我们正在努力", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activity, "网络未打开，请先去开启网络，建议HONGBAO_KEY开启WiFi网络", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        AnalyticsReporter.onPageStart(activity, "JokeFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.onPageEnd(activity, "JokeFragment");
    }

    @Override
    public void onClick(View view) {
        if (bannerView == view) {
            // bannerUrl is still null if loadBanner never parsed a config.
            AdSdk.openWebPage(getContext(), "", bannerUrl);
            AnalyticsReporter.onEvent(getContext(),"jokebc");
        }
    }
}
