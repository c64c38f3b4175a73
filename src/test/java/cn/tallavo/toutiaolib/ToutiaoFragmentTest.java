/*
 * Hosts ToutiaoFragment and checks that configured channels become tabs and ViewPager pages. A
 * type 1 channel gets a NewsFragment keyed by its channel code. A type 2 channel gets an
 * AgentWebFragment whose url argument is the channel code. Without nfeedchannel in the config,
 * five channels are shown. show() waits until the first page lists news, so each test starts from
 * a loaded pager.
 */
package cn.tallavo.toutiaolib;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.tallavo.bmconfig.web.AgentWebFragment;
import cn.tallavo.toutiaolib.model.News;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tendcloud.tenddata.TCAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToutiaoFragmentTest {
    /**
     * The type 2 channel's code; it comes back as the web page's url argument and as the current
     * channel code.
     */
    private static final String WEB = "http://feed.example:9999/news/article.html";

    /** Shows the channels and waits for the first page's news. */
    private ToutiaoFragment show(String config) throws Exception {
        FeedTesting.start(config);
        ToutiaoFragment fragment = new ToutiaoFragment();
        FeedTesting.host(fragment);
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.id_stickynavlayout_viewpager);
        FeedTesting.await(() -> firstNews(pager, 0) != null);
        return fragment;
    }

    /** The first news a channel page lists, or null before it has any. */
    private static News firstNews(ViewPager pager, int page) {
        // Reading the view requires getItem to return the fragment the pager actually shows, since
        // a newly made one would have no view.
        View view = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
        BaseQuickAdapter<?, ?> list = view == null ? null
                : (BaseQuickAdapter<?, ?>) ((RecyclerView) view.findViewById(R.id.id_stickynavlayout_innerscrollview)).getAdapter();
        // Null covers every "not yet" case: page not created, list adapter not set, or no news
        // loaded.
        return list == null || list.getItemCount() == 0 ? null : (News) list.getItem(0);
    }

    @Test
    public void configChannelsBecomeTabsAndPages() throws Exception {
        ToutiaoFragment fragment = show("{\"nfeedchannel\": [{\"title\": \"要闻\", \"channelCode\": \"news_hot\", \"type\": 1},"
                + " {\"title\": \"网页\", \"channelCode\": \"" + WEB + "\", \"type\": 2}]}");
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.id_stickynavlayout_viewpager);
        TabLayout tabs = (TabLayout) fragment.getView().findViewById(R.id.tab_channel);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();

        assertEquals(2, tabs.getTabCount());
        assertEquals("网页", tabs.getTabAt(1).getText());
        assertTrue(pages.getItem(0) instanceof NewsFragment);
        assertEquals("news_hot", pages.getItem(0).getArguments().getString(AppConstants.KEY_CHANNEL_CODE));
        assertTrue(pages.getItem(1) instanceof AgentWebFragment);
        // A web channel passes its code as the url argument.
        assertEquals(WEB, pages.getItem(1).getArguments().getString("url"));

        TCAgent.EVENTS.clear();
        pager.setCurrentItem(1, false);
        assertEquals(WEB, fragment.getCurrentChannelCode());
        // Switching pages logs feedschannel followed by the tab title; events are cleared first so
        // only this switch is counted.
        assertTrue(TCAgent.EVENTS.toString(), TCAgent.EVENTS.contains("feedschannel/网页"));
    }

    @Test
    public void withoutConfigTheChannelArraysAreNewsPages() throws Exception {
        ToutiaoFragment fragment = show("{}");
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.id_stickynavlayout_viewpager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();

        assertEquals(5, pages.getCount());
        assertEquals("科技", pages.getPageTitle(2));
        // The third of the five channels is keyed news_tech.
        assertEquals("news_tech", pages.getItem(2).getArguments().getString(AppConstants.KEY_CHANNEL_CODE));

        pager.setCurrentItem(2, false);
        // Page 2 loads its news only once it has been shown.
        FeedTesting.await(() -> firstNews(pager, 2) != null);
        assertEquals("n01 n02", firstNews(pager, 0).id + " " + firstNews(pager, 2).id); // each channel its own news

        FragmentManager host = fragment.getFragmentManager(); // the view is made again
        host.beginTransaction().detach(fragment).commitNow();
        host.beginTransaction().attach(fragment).commitNow();
        // The rebuilt view gets a new pager adapter that still has five pages.
        assertEquals(5, ((ViewPager) fragment.getView().findViewById(R.id.id_stickynavlayout_viewpager)).getAdapter().getCount());
    }
}
