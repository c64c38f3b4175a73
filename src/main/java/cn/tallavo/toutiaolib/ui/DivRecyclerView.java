/*
 * A RecyclerView whose scrollToItem puts an item at the very top whenever a LinearLayoutManager
 * lays it out.
 */
package cn.tallavo.toutiaolib.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The feed's list: a RecyclerView that can bring an item to its top.
 */
public class DivRecyclerView extends RecyclerView {

    public DivRecyclerView(Context context) {
        super(context);
    }

    public DivRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToItem(int position) {
        LayoutManager manager = getLayoutManager();
        // scrollToPositionWithOffset with 0 aligns the item's top with the list's top; 5 lands as
        // the first row.
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            // Other layout managers only scroll until the item is visible, wherever it lands.
            scrollToPosition(position);
        }
    }
}
