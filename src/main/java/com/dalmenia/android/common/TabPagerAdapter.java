/*
 * Serves one fragment per TabInfo to a ViewPager and attaches itself to the pager in its
 * constructor. It reads the list the activity passed in, so its count follows that list, and it
 * caches each created or restored fragment on its TabInfo.
 */
package com.dalmenia.android.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

	private List<TabInfo> tabs = new ArrayList<TabInfo>();
	private FragmentActivity activity;
	private ViewPager viewPager;

	public TabPagerAdapter(FragmentActivity activity, ViewPager pager, List<TabInfo> tabs) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.viewPager = pager;
		this.tabs = tabs;
		pager.setAdapter(this);
	}

	public void setTabs(List<TabInfo> tabs) {
		if(tabs != null) {
			this.tabs = tabs;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemPosition(Object item) {
		/*返回POSITION_NONE，数据变化时所有页面都会重新加载*/
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
      /*每个页面只创建一次fragment并缓存*/
		TabInfo tab = tabs.get(position);
		// Creates the fragment only once per tab and hands it the tab's args; later calls return
		// the cached instance.
		if (tab != null && tab.fragment == null) {
			tab.fragment = Fragment.instantiate(activity, tab.clazz.getName());
			tab.fragment.setArguments(tab.args);
		}
		return tab.fragment;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Storing the fragment the manager returns, which may be a restored one, keeps
		// TabInfo.fragment pointing at the live page.
		Fragment f = (Fragment) super.instantiateItem(container, position);
		TabInfo tab = tabs.get(position);
		tab.fragment = f;

		return tab.fragment;
	}
}
