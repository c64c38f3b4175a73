package cn.tallavo.toutiaolib.net.feed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.toutiaolib.AppConstants;
import cn.tallavo.toutiaolib.model.News;
import cn.tallavo.toutiaolib.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Pages of one channel's news from the feed server, kept in the order they came. A refresh fetches
 * page one and keeps it in place of all pages; load-more fetches the page after the last kept one.
 * Each fetch runs on a thread of its own and its result reaches the callback on the main thread.
 */
public class FeedLoader {

    public static final int LOAD_REFRESH = 1;
    public static final int LOAD_MORE = 2;

    /** The feed server's pages: GET news?app=&channel=&page= (from 1) gives a JSON array of news. */
    interface FeedApi {
        @GET("news")
        Call<List<News>> page(@Query("app") String appCode, @Query("channel") String channelCode, @Query("page") int page);
    }

    public interface FeedCallback {
        /** loadType 1: the news of a refresh not kept before; 2: the next page (empty at the end). */
        void onFeedsLoaded(List<News> newsList, int loadType);

        void onNetError(int loadType);
    }

    private final AdSdk.FeedConfig feedConfig;
    private final String channelCode;
    private final FeedApi api;
    private final List<List<News>> pages = new ArrayList<>();
    /** SystemClock.elapsedRealtime() of the last refresh. */
    private long refreshTime;

    public FeedLoader(AdSdk.FeedConfig feedConfig, String channelCode) {
        this.feedConfig = feedConfig;
        this.channelCode = channelCode;
        api = new Retrofit.Builder().baseUrl(feedConfig.baseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(FeedApi.class);
    }

    public void refresh(Context context, FeedCallback callback) {
        fetch(context, 1, LOAD_REFRESH, callback);
    }

    public void loadMore(Context context, FeedCallback callback) {
        fetch(context, pages.size() + 1, LOAD_MORE, callback);
    }

    public int getPageCount() {
        return pages.size();
    }

    /** Whether the kept pages are older than AppConstants.CACHE_DURATION_SECONDS. */
    public boolean needAutoRefresh() {
        return !pages.isEmpty()
                && SystemClock.elapsedRealtime() - refreshTime > AppConstants.CACHE_DURATION_SECONDS * 1000L;
    }

    /** The kept news from the index-th on, over all pages. */
    public List<News> getNewsFrom(int index) {
        List<News> all = new ArrayList<>();
        for (List<News> page : pages) {
            all.addAll(page);
        }
        return index >= all.size() ? new ArrayList<News>() : new ArrayList<>(all.subList(index, all.size()));
    }

    private void fetch(Context context, final int page, final int loadType, final FeedCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!NetworkUtils.isNetworkAvailable(context)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNetError(loadType);
                }
            });
            return;
        }
        new Thread("feed " + channelCode) {
            @Override
            public void run() {
                final List<News> news = download(page);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (news == null) {
                            callback.onNetError(loadType);
                        } else if (loadType == LOAD_REFRESH) {
                            List<News> fresh = new ArrayList<>(news);
                            fresh.removeAll(getNewsFrom(0));
                            pages.clear();
                            if (!news.isEmpty()) {
                                pages.add(news);
                            }
                            refreshTime = SystemClock.elapsedRealtime();
                            callback.onFeedsLoaded(fresh, loadType);
                        } else {
                            if (!news.isEmpty()) {
                                pages.add(news);
                            }
                            callback.onFeedsLoaded(news, loadType);
                        }
                    }
                });
            }
        }.start();
    }

    /** The news of one page, or null when it could not be fetched or read. */
    private List<News> download(int page) {
        try {
            Response<List<News>> response = api.page(feedConfig.appCode, channelCode, page).execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
