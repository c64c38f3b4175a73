/*
 * Declares the app's five pages for the tabbed host it extends and reports each resume and pause
 * to analytics. preparePage appends the pages to the list it is given, in this order: wifi, speed,
 * joke, news, search. Each page carries a title string, a fragment class and an icon.
 */
package com.vellatia.wifipoint;

import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.CustomFragmentActivity;
import com.dalmenia.android.common.TabInfo;
import com.vellatia.wifipoint.common.analytics.AnalyticsReporter;
import com.vellatia.wifipoint.wifi.fragment.JokeFragment;
import com.vellatia.wifipoint.wifi.fragment.WifiManagerFragment;
import com.vellatia.wifipoint.wifi.fragment.WifiSpeedFragmet;

import java.util.List;

import cn.tallavo.toutiaolib.SearchFragment;
import cn.tallavo.toutiaolib.ToutiaoFragment;

/**
 * The launcher: the app's pages as tabs, each titled by its tag.
 */
public class MainActivity extends CustomFragmentActivity {

	@Override
	public synchronized void preparePage(List<TabInfo> tabs) {
		tabs.add(new TabInfo(getString(R.string.tab_wifi), WifiManagerFragment.class, R.mipmap.tab_wifi, null));
		tabs.add(new TabInfo(getString(R.string.tab_speed), WifiSpeedFragmet.class, R.mipmap.tab_speed, null));
		tabs.add(new TabInfo(getString(R.string.tab_joke), JokeFragment.class, R.mipmap.tab_joke, null));
		tabs.add(new TabInfo(getString(R.string.tab_news), ToutiaoFragment.class, R.mipmap.tab_news, null));
		tabs.add(new TabInfo(getString(R.string.tab_search), SearchFragment.class, R.mipmap.tab_search, null));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the report in onPause, so analytics sees each span in which the activity is
		// in front.
		AnalyticsReporter.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsReporter.onPause(this);
	}
}
