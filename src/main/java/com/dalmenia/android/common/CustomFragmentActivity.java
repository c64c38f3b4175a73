/*
 * Hosts swipeable tabs: onCreate inflates the layout, initViews has subclasses fill the tab list
 * through preparePage, then setupViewPager binds that same list to a TabPagerAdapter and a
 * TitleIndicator. Scroll and selection events keep the indicator and the current position in step.
 * Back presses go to the current page if it is a BaseFragment; otherwise two presses within two
 * seconds finish the activity.
 */
package com.dalmenia.android.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.buqie.wifipwdtools.R;

import java.util.ArrayList;
import java.util.List;

public class CustomFragmentActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener {
	/**
	 * The same list instance is handed to the adapter and indicator; reInit clears and refills it
	 * in place so that sharing holds.
	 */
	private List<TabInfo> tabs = new ArrayList<TabInfo>();
	protected Toolbar toolbar;
	private int currentPosition = 0;

	private TabPagerAdapter pagerAdapter;
	private TitleIndicator titleIndicator;
	private CustomViewPager viewPager;
	private View headShadow;
	private long lastBackPressTime = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.custom_fragment_layout);
		initViews();
	}

	private void addTab(TabInfo tabInfo) {
		tabs.add(tabInfo);
		pagerAdapter.notifyDataSetChanged();
	}

	private void addTabs(List<TabInfo> tabs) {
		this.tabs.addAll(tabs);
		pagerAdapter.notifyDataSetChanged();
	}


	private void initViews() {
		// Runs before the views are found, so overrides see null view fields.
		preparePage(tabs);

		titleIndicator = (TitleIndicator) findViewById(R.id.title_indicator);
		viewPager = (CustomViewPager) findViewById(R.id.main_viewpager);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		headShadow = findViewById(R.id.head_shadow);
		setSupportActionBar(toolbar);

		setupViewPager();
	}


	protected void setupViewPager() {
		pagerAdapter = new TabPagerAdapter(CustomFragmentActivity.this, viewPager, tabs);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCanScroll(true);    //设置滑动返回true,禁用false
		viewPager.setPageMargin(10);    //设置page间间距，自己根据需求设置
		// A limit equal to the tab count keeps every page alive when it is swiped away.
		viewPager.setOffscreenPageLimit(tabs.size());    //设置缓存的页面数量
		titleIndicator.init(viewPager, tabs, 0, R.drawable.tab_item_bg_selector);
		pagerAdapter.notifyDataSetChanged();

		viewPager.setCurrentItem(getStartPosition());
	}

	protected int getStartPosition() {
		return 0;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Converts page index plus pixel offset into total scroll pixels; for example, width 1080,
		// margin 10, position 2 and offset 40 give 1090 * 2 + 40 = 2220.
		titleIndicator.onScrolled((viewPager.getWidth() + viewPager.getPageMargin()) * position + positionOffsetPixels);

		if (position == 0) {
			headShadow.setVisibility(View.GONE);
		} else {
			headShadow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		titleIndicator.setCurrentTab(position);
	}

	public void navigateByTag(String tag) {
		// The loop does not stop at the first match, so with duplicate tags the last matching
		// index wins; with no match the page stays unchanged.
		for (int i = 0, size = tabs.size(); i < size; i++) {
			if (tabs.get(i).tag.equals(tag)) {
				viewPager.setCurrentItem(i);
			}
		}
	}

	/**
	 * 由子类重写，向列表中添加页面
	 *
	 * @param tabs
	 */
	public synchronized void preparePage(List<TabInfo> tabs) {
	}

	public void reInit() {
		tabs.clear();
		preparePage(tabs);
		try {
			pagerAdapter.notifyDataSetChanged();
			viewPager.setOffscreenPageLimit(tabs.size());
			titleIndicator.reInit(viewPager, tabs, 0, R.drawable.tab_item_bg_selector);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = null;

		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			fragment = pagerAdapter.getItem(currentPosition);
		}

		boolean pageHandledBack = false;
		if (fragment != null && fragment instanceof BaseFragment) {
			pageHandledBack = ((BaseFragment) fragment).handlesBackPress();
		}

		if (!pageHandledBack) {
			// For example, presses at 1000 ms and 2500 ms finish the activity; a press 2000 ms or
			// more after the last one only shows the toast and resets the timestamp.
			if (System.currentTimeMillis() - lastBackPressTime < 2000) {
				this.finish();
				super.onBackPressed();
			} else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			}
		}
	}
}
