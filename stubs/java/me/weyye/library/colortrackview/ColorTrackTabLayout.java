/*
 * Stand-in for ColorTrackTabLayout (the library is served by no registry): the design library's
 * TabLayout with b(left, right), the start and end padding of every tab.
 */
package me.weyye.library.colortrackview;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ColorTrackTabLayout extends TabLayout {
    private int tabPaddingLeft = -1;
    private int tabPaddingRight = -1;

    public ColorTrackTabLayout(Context context) {
        super(context);
    }

    public ColorTrackTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void b(int left, int right) {
        tabPaddingLeft = left;
        tabPaddingRight = right;
        ViewGroup strip = (ViewGroup) getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            pad(strip.getChildAt(i));
        }
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        pad(((ViewGroup) getChildAt(0)).getChildAt(position));
    }

    private void pad(View tabView) {
        if (tabPaddingLeft >= 0) {
            tabView.setPadding(tabPaddingLeft, tabView.getPaddingTop(), tabPaddingRight, tabView.getPaddingBottom());
        }
    }
}
