/*
 * Builds a row of equal-width tab items and draws a bar under them that follows the pager's
 * scroll. init fills the row, stores the pager and sets the starting scroll. The host feeds the
 * pager's pixel scroll through onScrolled, and each draw maps that scroll onto the row's width. A
 * tapped item turns the pager to its index, so init must run before any tap. setCurrentTab only
 * marks which item looks selected and does not move the pager.
 */
package com.dalmenia.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;

import java.util.List;

/**
 * A strip with one item per tab (its tag as the title, its icon above); tapping an item selects
 * its page, and a bar under the items follows the pager as it scrolls.
 */
public class TitleIndicator extends LinearLayout implements View.OnClickListener {
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int scroll;

	public TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		paint.setColor(ContextCompat.getColor(context, R.color.main_color));
	}

	public void init(ViewPager pager, List<TabInfo> tabs, int start, int bgRes) {
		this.pager = pager;
		removeAllViews();
		// 4 dp of padding above and below each item, in pixels.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < tabs.size(); i++) {
			TabInfo tab = tabs.get(i);
			TextView item = new TextView(getContext());
			item.setText(tab.tag);
			item.setGravity(Gravity.CENTER);
			item.setCompoundDrawablesWithIntrinsicBounds(0, tab.icon, 0, 0);
			item.setBackgroundResource(bgRes);
			item.setPadding(0, pad, 0, pad);
			// The index stored here is what onClick hands the pager.
			item.setTag(i);
			item.setOnClickListener(this);
			// Width 0 with weight 1 splits the strip's width evenly among the items.
			addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// The start page's scroll: width 1080, margin 0 and start 2 give 2160. If the pager has no
		// width yet this is 0, and the bar sits at the first item until onScrolled is called.
		scroll = (pager.getWidth() + pager.getPageMargin()) * start;
		setCurrentTab(start);
	}

	public void reInit(ViewPager pager, List<TabInfo> tabs, int start, int bgRes) {
		init(pager, tabs, start, bgRes);
	}

	/** The pager's scroll in pixels, a page being its width plus its margin. */
	public void onScrolled(int px) {
		scroll = px;
		invalidate();
	}

	public void setCurrentTab(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	@Override
	public void onClick(View v) {
		pager.setCurrentItem((Integer) v.getTag());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		if (count == 0 || pager == null) {
			return;
		}
		int itemWidth = getWidth() / count;
		int page = pager.getWidth() + pager.getPageMargin();
		// Scroll 2160 over a 1080-px page with 360-px items puts the bar at 720, under the third
		// item. The long product keeps scroll times width from overflowing int, and a page of 0
		// keeps the bar at the left.
		int left = page > 0 ? (int) ((long) scroll * itemWidth / page) : 0;
		int barHeight = (int) (3 * getResources().getDisplayMetrics().density);
		canvas.drawRect(left, getHeight() - barHeight, left + itemWidth, getHeight(), paint);
	}
}
