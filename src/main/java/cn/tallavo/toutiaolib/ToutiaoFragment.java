/*
 * Hosts the news page: a tab strip over a view pager with one page per channel. Channels come from
 * FeedsAdManager. Channels of type 1 get a NewsFragment keyed by channel code, and all others get
 * a web fragment that uses the channel code as its address. The channel and page lists share
 * indexes, which the pager adapter, the page-selected logging and getCurrentChannelCode rely on.
 * Page start and end analytics are paired in onResume and onPause.
 */
package cn.tallavo.toutiaolib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.web.AgentWebFragment;
import cn.tallavo.bmconfig.web.WebConstants;
import cn.tallavo.toutiaolib.adapter.ChannelPagerAdapter;
import cn.tallavo.toutiaolib.feedsads.FeedsAdManager;
import cn.tallavo.toutiaolib.model.Channel;

import java.util.ArrayList;
import java.util.List;

import me.weyye.library.colortrackview.ColorTrackTabLayout;

public class ToutiaoFragment extends Fragment {

    ColorTrackTabLayout tabLayout;
    ImageView operationIcon;
    ViewPager viewPager;
    View topView;
    private View rootView;

    /**
     * Parallel lists: fragments.get(i) is the page for channels.get(i).
     */
    private List<Channel> channels = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_toutiao, container, false);
        tabLayout = (ColorTrackTabLayout) rootView.findViewById(R.id.tab_channel);
        operationIcon = (ImageView) rootView.findViewById(R.id.iv_operation);
        viewPager = (ViewPager) rootView.findViewById(R.id.id_stickynavlayout_viewpager);
        topView = rootView.findViewById(R.id.id_stickynavlayout_topview);

        AdSdk.getInstance(getContext());
        AdSdk.getConfigBoolean("search_switch", false);
        setupChannels();
        return rootView;
    }

    public void setupChannels(){
        // Order matters: pages are built from channels, and the pager needs both lists.
        loadChannels();
        createPages();
        setupViewPager();
    }

    private void loadChannels(){
        channels = FeedsAdManager.loadChannels(getContext());
    }

    private void createPages(){
        // A recreated view builds its pages anew, one per channel.
        fragments.clear();
        for(Channel channel: channels) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            // Type 1 is a native news list; any other type is shown as a web page.
            if(channel.type==1){
                fragment = new NewsFragment();
                bundle.putString(AppConstants.KEY_CHANNEL_CODE, channel.channelCode);
            }else{
                fragment = new AgentWebFragment();
                // For web channels the channel code field holds the address.
                bundle.putString(WebConstants.KEY_URL, channel.channelCode);
            }
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
    }

    public void setupViewPager(){
        // Uses the child fragment manager because the pages live inside this fragment.
        ChannelPagerAdapter pagerAdapter = new ChannelPagerAdapter(fragments, channels, getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive off screen: with 8 channels all 8 stay created, so switching tabs
        // does not reload a news list.
        viewPager.setOffscreenPageLimit(channels.size());

        tabLayout.b(DensityUtils.dp2px(getContext(), 10), DensityUtils.dp2px(getContext(), 10));
        tabLayout.setupWithViewPager(viewPager);

        // Posted so it runs after layout, when measured widths are known.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                // Widens the tab strip by the operation icon's width, so it spans at least its
                // tabs plus the icon.
                slidingTabStrip.setMinimumWidth(slidingTabStrip.getMeasuredWidth() + operationIcon.getMeasuredWidth());
            }
        });
        // A height of zero hides the selected-tab underline.
        tabLayout.setSelectedTabIndicatorHeight(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Logs the selected channel's title; position indexes channels.
                AdSdk.getInstance(getContext()).getAnalytics().onEvent(getContext(), "feedschannel", channels.get(position).title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    public String getCurrentChannelCode(){
        int position = viewPager.getCurrentItem();
        // For web channels this returns their address, since that is stored as channelCode.
        return channels.get(position).channelCode;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        AdSdk.getInstance(getContext()).getAnalytics().onPageStart(getActivity(), "ToutiaoFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AdSdk.getInstance(getContext()).getAnalytics().onPageEnd(getActivity(), "ToutiaoFragment");
    }
}
