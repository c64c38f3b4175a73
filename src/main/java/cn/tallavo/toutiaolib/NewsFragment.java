/*
 * Shows one channel's news as a pull-to-refresh, load-more list backed by a FeedLoader that owns
 * the fetched pages. The first lazy load either fetches from the network or, if the loader already
 * holds pages, rebuilds the list from them. Pull-down and scroll-to-end both go into the loader,
 * whose results come back through onFeedsLoaded or onNetError. The feeds list mirrors only the
 * news items shown so far, so its size is the offset for the next read from the loader, while the
 * adapter's data also holds inserted ads. Results are posted to the main handler after a minimum
 * spinner time and are dropped if the activity is gone.
 */
package cn.tallavo.toutiaolib;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.BaseFragment;
import cn.tallavo.toutiaolib.adapter.NewsAdapter;
import cn.tallavo.toutiaolib.feedsads.FeedsAdManager;
import cn.tallavo.toutiaolib.model.Feeds;
import cn.tallavo.toutiaolib.model.News;
import cn.tallavo.toutiaolib.net.feed.FeedLoader;
import cn.tallavo.toutiaolib.ui.DivRecyclerView;
import cn.tallavo.toutiaolib.ui.TipView;
import cn.tallavo.toutiaolib.utils.NetworkUtils;
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.nukc.stateview.StateView;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment
        implements View.OnClickListener,
        FeedLoader.FeedCallback, BGARefreshLayout.BGARefreshLayoutDelegate,
        BaseQuickAdapter.RequestLoadMoreListener, StateView.OnRetryClickListener {

    private View rootView;
    private TipView tipView;
    private DivRecyclerView recyclerView;
    private BGARefreshLayout refreshLayout;

    private String channelCode;
    private FeedLoader feedLoader;

    private View emptyView;
    /**
     * News items already moved from the loader into the adapter, ads excluded; its size is the
     * start index passed to getNewsFrom.
     */
    private List<Feeds> feeds = new ArrayList<>();

    protected StateView stateView;

    private Handler handler = new Handler();
    protected BaseQuickAdapter adapter;

    /**
     * Start times of the latest load-more and refresh requests, used to hold results back until a
     * minimum spinner time has passed.
     */
    private long lastLoadMoreTime = 0;
    private long lastRefreshTime = 0;
    /**
     * Set once a load-more returns no items; after that, load-more requests only end the footer.
     */
    private boolean noMoreData = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        tipView = (TipView) rootView.findViewById(R.id.tip_view);
        recyclerView = (DivRecyclerView) rootView.findViewById(R.id.id_stickynavlayout_innerscrollview);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.refresh_layout);
        stateView = (StateView) rootView.findViewById(R.id.stateview);
        stateView.setOnRetryClickListener(this);

        // setupViews must run first: it reads the channel code and sets the layout manager that
        // setupAdapter relies on.
        setupViews();
        setupAdapter();

        return rootView;
    }

    private void setupViews(){
        // The arguments must carry the channel code; getArguments returns null when no bundle was
        // set, and this line then throws.
        channelCode = getArguments().getString(AppConstants.KEY_CHANNEL_CODE);
        feedLoader = new FeedLoader(AdSdk.getInstance(getContext()).getFeedConfig(), channelCode);
        refreshLayout.setDelegate(this);

        // A one-column grid, so items stack like a plain list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getContext(), false);
        refreshViewHolder.setRefreshViewBackgroundColorRes(R.color.pull_refresh_bg);
        refreshViewHolder.setPullDownRefreshText(getString(R.string.refresh_pull_down_text));
        refreshViewHolder.setReleaseRefreshText(getString(R.string.refresh_release_text));
        refreshViewHolder.setRefreshingText(getString(R.string.refresh_ing_text));
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    private void setupAdapter(){
        // Starts empty; rows arrive through refreshAdapterData.
        adapter = new NewsAdapter<>(getActivity(), channelCode, new ArrayList<Feeds>());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ((Feeds)NewsFragment.this.adapter.getItem(position)).processAction(getContext());
                NewsFragment.this.adapter.notifyDataSetChanged();
            }
        });
        adapter.setEnableLoadMore(true);
        // Paging is driven by the adapter's load-more callback, not by the refresh layout.
        adapter.setOnLoadMoreListener(this, recyclerView);
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        loadFeeds();
    }

    protected void loadFeeds(){
        stateView.showLoading();
        // No cached pages: fetch from the network and leave the loading view up until
        // onFeedsLoaded or onNetError.
        if(feedLoader.getPageCount()==0){
            feedLoader.refresh(getActivity(), this);
        }else{
            // Clearing feeds resets the offset to zero, so refreshAdapterData pulls every page the
            // loader already holds.
            feeds.clear();
            refreshAdapterData();
            stateView.showContent();

            // Scrolling to the top first lets the pull-down header show; beginRefreshing then
            // calls onBGARefreshLayoutBeginRefreshing.
            if(feedLoader.needAutoRefresh()){
                recyclerView.scrollToItem(0);
                refreshLayout.beginRefreshing();
            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            tipView.showNetUnavailable();
            // Stops the header if it is showing, since no result callback will follow to end it.
            if(refreshLayout.getCurrentRefreshStatus()== BGARefreshLayout.RefreshStatus.REFRESHING){
                refreshLayout.endRefreshing();
            }
        }else{
            // Recorded so onFeedsLoaded can keep the header visible for at least 2000 ms.
            lastRefreshTime = System.currentTimeMillis();
            feedLoader.refresh(getActivity(), this);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Returning false declines the layout's own load-more.
        return false;
    }

    @Override
    public void onLoadMoreRequested() {
        if(!noMoreData){
            lastLoadMoreTime = System.currentTimeMillis();
            feedLoader.loadMore(getActivity(), this);
            AdSdk.getInstance(getContext()).getAnalytics().onEvent(getContext(), "feed", "loadMore");
        }else{
            // An empty page was already reported, so show the end-of-list footer without a
            // request.
            adapter.loadMoreEnd();
        }
    }

    // loadType：1 为下拉刷新，2 为加载更多
    @Override
    public void onFeedsLoaded(final List<News> newsList, int loadType) {
        final long arrivalTime = System.currentTimeMillis();
        if (loadType == FeedLoader.LOAD_REFRESH) {
            // Tops the refresh up to 2000 ms from its start: a reply 500 ms after lastRefreshTime
            // waits 1500 ms, one 2500 ms after waits 0. A refresh started from loadFeeds does not
            // set lastRefreshTime, so while it is still 0 the result shows at once.
            int delay = arrivalTime - lastRefreshTime > 2000 ? 0 : (int) (2000 - (arrivalTime - lastRefreshTime));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The work runs later, so skip it if the activity has gone or is closing.
                    if(getActivity()==null || getActivity().isFinishing()) return;

                    refreshLayout.endRefreshing();
                    // Nothing shown yet: either show the full-screen empty page and stop, or
                    // switch from loading to the list before filling it.
                    if (feeds.isEmpty()) {
                        if(feedLoader.getPageCount()==0){
                            //0 页时说明没有缓存数据，显示完整提示页
                            emptyView = stateView.showEmpty();
                            // Tapping the empty page reloads through onClick.
                            emptyView.setOnClickListener(NewsFragment.this);
                            return;
                        }else{
                            stateView.showContent();
                        }
                    }
                    if(newsList.isEmpty()){
                        tipView.show(getString(R.string.tips_noupdate));
                    }else{
                        // The tip counts only this refresh's items; 12 new items gives the update
                        // message with 12.
                        tipView.show(getString(R.string.tips_update, newsList.size()));
                    }
                    // Refreshed pages replace the list: feeds and the adapter's data are both
                    // emptied so refreshAdapterData rebuilds from index 0 of the loader.
                    if(feedLoader.getPageCount()>0){
                        feeds.clear();
                        adapter.getData().clear();
                        refreshAdapterData();
                    }
                }
            }, delay);
        } else if (loadType == FeedLoader.LOAD_MORE) {
            // An empty page ends paging by setting noMoreData.
            if(newsList.isEmpty()){
                adapter.loadMoreComplete();
                noMoreData = true;
            }else{
                // Same top-up as refresh but to 1000 ms: a reply 300 ms after the request waits
                // 700 ms.
                int delay = arrivalTime - lastLoadMoreTime > 1000 ? 0 : (int) (1000 - (arrivalTime - lastLoadMoreTime));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity()==null || getActivity().isFinishing()) return;

                        adapter.loadMoreComplete();
                        // Appends only the loader's items past feeds.size().
                        refreshAdapterData();
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onNetError(int loadType) {
        // Skip when the fragment is no longer attached, since getString throws on a detached
        // fragment.
        if(getActivity()==null || !isAdded()) return;

        tipView.show(getString(R.string.net_unavailable));
        if (loadType == FeedLoader.LOAD_REFRESH) {
            // The full retry page appears only when no news is on screen; otherwise the tip alone
            // reports the failure.
            if (feeds.isEmpty()) {
                stateView.showRetry();
            }
        } else if (loadType == FeedLoader.LOAD_MORE) {
            // Shows the adapter's failed footer so the user can ask again.
            adapter.loadMoreFail();
        }
        if(refreshLayout.getCurrentRefreshStatus()==BGARefreshLayout.RefreshStatus.REFRESHING){
            refreshLayout.endRefreshing();
        }
    }

    // 取出新数据追加到列表，整体替换 adapter 的数据
    private void refreshAdapterData() {
        // feeds.size() is the count already taken, passed as the start index for the read.
        List<News> newNews = feedLoader.getNewsFrom(feeds.size());
        feeds.addAll(newNews);
        List<Feeds> addFeedsList = new ArrayList<>();
        // Current rows, ads included, come first so earlier positions stay put, then the new news
        // follows.
        addFeedsList.addAll(adapter.getData());
        addFeedsList.addAll(newNews);

        // Ads are inserted into the combined list before it replaces the adapter's data.
        FeedsAdManager.insertAds(getContext(), addFeedsList);
        adapter.replaceData(addFeedsList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives code outside the fragment access to its refresh layout.
     */
    public BGARefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onRetryClick() {
        // Retry from the state view takes the same path as the first load.
        loadFeeds();
    }

    @Override
    public void onClick(View v) {
        // Only the empty page set in onFeedsLoaded triggers a reload.
        if (v == emptyView) {
            loadFeeds();
        }
    }
}
