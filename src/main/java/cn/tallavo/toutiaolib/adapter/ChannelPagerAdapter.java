/*
 * Feeds a ViewPager with one fragment per channel, pairing the two lists by index so that page i
 * shows fragments[i] under the title of channels[i].
 */
package cn.tallavo.toutiaolib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.tallavo.toutiaolib.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelPagerAdapter extends FragmentPagerAdapter {
    private List<android.support.v4.app.Fragment> fragments;
    private List<Channel> channels;

    public ChannelPagerAdapter(List<android.support.v4.app.Fragment> fragments, List<Channel> channels, FragmentManager fm) {
        super(fm);
        // Null lists become empty ones, so getCount returns 0 instead of failing; channels needs
        // at least as many entries as fragments, since getPageTitle reads it with the same
        // position.
        this.fragments = fragments == null ? new ArrayList<android.support.v4.app.Fragment>() : fragments;
        this.channels = channels == null ? new ArrayList<Channel>() : channels;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return channels.get(position).title;
    }
}
