/*
 * Checks the feed rules, mostly without UI. It covers how News picks a layout type from its images
 * and how TimeFormatter words an age given in seconds. It also covers where FeedsAdManager inserts
 * ads into a news list, how WeightedPicker draws by weight, and how FeedLoader pages and ages its
 * cache. The ad and loader tests run against the test Backend through FeedTesting.start. The
 * picker and layout tests use only the classes themselves.
 */
package cn.tallavo.toutiaolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;
import cn.tallavo.toutiaolib.feedsads.FeedsAdManager;
import cn.tallavo.toutiaolib.feedsads.WeightedPicker;
import cn.tallavo.toutiaolib.model.Feeds;
import cn.tallavo.toutiaolib.model.FeedsAd;
import cn.tallavo.toutiaolib.model.News;
import cn.tallavo.toutiaolib.net.feed.FeedLoader;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    private static int type(String json) {
        // Gson's fromJson reads leniently, so the unquoted names and single quotes in the test
        // JSON parse.
        return new Gson().fromJson(json, News.class).getType();
    }

    @Test
    public void newsLayoutFollowsItsPictures() {
        // imgcount, not the length of the img array, decides between types 1, 2 and 3; a single
        // 300x200 image gives type 4.
        assertEquals(1, type("{}"));
        assertEquals(1, type("{imgcount: 0, img: [{width: 640, height: 360}]}"));
        assertEquals(2, type("{imgcount: 2, img: [{width: 640, height: 360}]}"));
        assertEquals(4, type("{imgcount: 1, img: [{width: 300, height: 200}]}"));
        assertEquals(3, type("{imgcount: 3, img: [{width: 640, height: 360}, {}, {}]}"));
    }

    @Test
    public void timeAgoRanges() {
        Application app = RuntimeEnvironment.getApplication();
        // Below 60 seconds the age is worded as just now. From 60 to 3599 seconds it counts
        // minutes by integer division (3599 / 60 = 59), and from 3600 to 86399 it counts hours
        // (86399 / 3600 = 23).
        assertEquals("刚刚", TimeFormatter.formatTimeAgo(app, 59));
        assertEquals("1分钟前", TimeFormatter.formatTimeAgo(app, 60));
        assertEquals("59分钟前", TimeFormatter.formatTimeAgo(app, 3599));
        assertEquals("1小时前", TimeFormatter.formatTimeAgo(app, 3600));
        assertEquals("23小时前", TimeFormatter.formatTimeAgo(app, 86399));
    }

    @Test
    public void adsGoEveryGapSkippingInstalledApps() throws Exception {
        // Three ads with a gap of 3 to 5. Ad b downloads a package that gets installed below, and
        // ad c has no URL.
        Application app = FeedTesting.start("{adswitch: true, feeds: {gap_min: 3, gap_max: 5, feedsad: ["
                + "{id: a, type: big, action: web, url: 'http://feed.example:9999/a'},"
                + "{id: b, type: small, action: downlaod, pkgName: com.example.got},"
                + "{id: c, type: small, action: web}]}}");
        PackageInfo got = new PackageInfo();
        got.packageName = "com.example.got";
        // Installing com.example.got marks ad b as already installed, so it must never be
        // inserted.
        shadowOf(app.getPackageManager()).installPackage(got);
        // The ads are loaded from the config set above, so this has to follow start().
        FeedsAdManager.loadFeedsAds(app);
        List<Feeds> news = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            news.add(new Gson().fromJson("{id: n" + i + "}", News.class));
        }
        // Ads go into a copy, so `news` stays thirty plain items for the later cases.
        List<Feeds> list = new ArrayList<>(news);
        FeedsAdManager.insertAds(app, list);

        int last = 0;
        FeedsAd lastAd = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof FeedsAd) {
                FeedsAd ad = (FeedsAd) list.get(i);
                // The distance from the previous ad, or from index 0 for the first one, must be 3
                // or 4, so gap_max 5 is treated as exclusive; for example, a first ad at index 3
                // is followed by the next at 6 or 7.
                assertTrue("gap " + (i - last), i - last >= 3 && i - last <= 4);
                assertNotSame(lastAd, ad);
                assertFalse("b".equals(ad.id));
                last = i;
                lastAd = ad;
            }
        }
        // At most four items may follow the last ad, so no gap is left without an ad.
        assertTrue(lastAd != null && list.size() - last <= 4);

        // indexOf finds the inserted ad only if FeedsAd equality matches a copy that holds just
        // the id.
        FeedsAd web = (FeedsAd) list.get(list.indexOf(new Gson().fromJson("{id: a}", FeedsAd.class)));
        web.processAction(app);
        assertEquals("http://feed.example:9999/a", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        // With adswitch off, insertAds leaves all thirty news untouched.
        ConfigManager.getInstance(app).update("{adswitch: false}");
        FeedsAdManager.insertAds(app, news);
        assertEquals(30, news.size());

        ConfigManager.getInstance(app).update("{adswitch: true, feeds: {gap_min: 4, gap_max: 4, feedsad: [{id: a, type: big, action: web}]}}");
        FeedsAdManager.loadFeedsAds(app);
        list = new ArrayList<>(news.subList(0, 10));
        FeedsAdManager.insertAds(app, list);
        // With one ad and a gap of exactly 4, ten news give ads at 4 and 8: four news, the ad,
        // three news, the ad, three news, so twelve items. The single ad repeats because nothing
        // else can be picked.
        assertTrue(list.size() == 12 && list.get(4) instanceof FeedsAd && list.get(8) instanceof FeedsAd); // a fixed gap
    }

    @Test
    public void pickerFollowsWeightsAndAvoidsRepeats() {
        // Weights of 3, 1 and 0; the zero-weight item must never be drawn.
        WeightedPicker.Weighted heavy = () -> 3, light = () -> 1, never = () -> 0;
        WeightedPicker<WeightedPicker.Weighted> picker = new WeightedPicker<>(Arrays.asList(heavy, light, never));
        int heavyPicks = 0;
        for (int i = 0; i < 4000; i++) {
            WeightedPicker.Weighted picked = picker.pick(null);
            assertNotSame(never, picked);
            heavyPicks += picked == heavy ? 1 : 0;
            // Excluding heavy leaves light as the only item with positive weight, so it is always
            // chosen.
            assertSame(light, picker.pick(heavy));
        }
        // Heavy should take 3/4 of 4000 draws, about 3000; the window of 2800 to 3200 allows for
        // randomness.
        assertTrue("heavy " + heavyPicks, heavyPicks > 2800 && heavyPicks < 3200);
        // With a single item, excluding it still returns it; an empty list returns null.
        assertSame(heavy, new WeightedPicker<>(Collections.singletonList(heavy)).pick(heavy));
        assertNull(new WeightedPicker<>(new ArrayList<WeightedPicker.Weighted>()).pick(null));
    }

    @Test
    public void loaderPagesAndAgesItsCache() throws Exception {
        Application app = FeedTesting.start("{}");
        FeedLoader loader = new FeedLoader(AdSdk.getInstance(app).getFeedConfig(), "__all__");
        final List<String> got = new ArrayList<>();
        FeedLoader.FeedCallback callback = new FeedLoader.FeedCallback() {
            @Override
            public void onFeedsLoaded(List<News> newsList, int loadType) {
                // Each callback is recorded as load type and size, or load type and error, so the
                // whole sequence can be compared at once.
                got.add(loadType + ":" + newsList.size());
            }

            @Override
            public void onNetError(int loadType) {
                got.add(loadType + ":error");
            }
        };
        loader.refresh(app, callback);
        // Each await waits for exactly one more callback, so the refresh and both loadMore calls
        // answer in order.
        FeedTesting.await(() -> got.size() == 1);
        loader.loadMore(app, callback);
        FeedTesting.await(() -> got.size() == 2);
        loader.loadMore(app, callback);
        FeedTesting.await(() -> got.size() == 3);
        // A refresh (type 1) brings 10 news, and load more (type 2) brings 2 and then 0.
        assertEquals(Arrays.asList("1:10", "2:2", "2:0"), got);
        assertEquals(2, loader.getPageCount());
        // Ten plus two news are cached, so reading from index 8 leaves 4, starting with n09.
        assertEquals(4, loader.getNewsFrom(8).size());
        assertEquals("n09", loader.getNewsFrom(8).get(0).id);

        assertFalse(loader.needAutoRefresh());
        // Moving the Robolectric clock one second past the cache duration makes the cached feed
        // stale.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(AppConstants.CACHE_DURATION_SECONDS + 1));
        assertTrue(loader.needAutoRefresh());
        loader.refresh(app, callback);
        FeedTesting.await(() -> got.size() == 4);
        // The refresh after expiry reports 0 news, resets the page count to 1 and clears the stale
        // flag.
        assertEquals("1:0", got.get(3));
        assertEquals(1, loader.getPageCount());
        assertFalse(loader.needAutoRefresh());
    }
}
