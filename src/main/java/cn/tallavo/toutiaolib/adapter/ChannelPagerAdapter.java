package cn.tallavo.toutiaolib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.af;
import android.support.v4.app.aj;

import cn.tallavo.toutiaolib.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelPagerAdapter extends aj {
    private List<android.support.v4.app.Fragment> fragments;
    private List<Channel> channels;

    public ChannelPagerAdapter(List<android.support.v4.app.Fragment> fragments, List<Channel> channels, af fm) {
        super(fm);
        this.fragments = fragments == null ? new ArrayList<android.support.v4.app.Fragment>() : fragments;
        this.channels = channels == null ? new ArrayList<Channel>() : channels;
    }

    @Override
    public android.support.v4.app.Fragment a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return channels.get(position).title;
    }
}
