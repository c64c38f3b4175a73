/*
 * Hosts a NewsFragment for the "__all__" channel against the test Backend. It checks the list, the
 * tip text and the state view while online and offline. Loads answer on fetch threads, so each
 * check waits with FeedTesting.await.
 */
package cn.tallavo.toutiaolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    private NewsFragment fragment;
    private RecyclerView list;
    private TextView tip;
    private View state;

    private Application show(boolean online) throws Exception {
        Application app = FeedTesting.start("{}");
        // Connectivity is set before the fragment is added, so its very first load already sees
        // it.
        FeedTesting.setOnline(app, online);
        fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString(AppConstants.KEY_CHANNEL_CODE, "__all__");
        fragment.setArguments(args);
        FeedTesting.host(fragment);
        list = (RecyclerView) fragment.getView().findViewById(R.id.id_stickynavlayout_innerscrollview);
        tip = (TextView) fragment.getView().findViewById(R.id.tip_view);
        state = fragment.getView().findViewById(R.id.stateview);
        return app;
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    private TextView text(int position, int id) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void awaitTip(Application app, int res) throws Exception {
        FeedTesting.await(() -> tip.getText().toString().equals(app.getString(res)));
    }

    @Test
    public void feedShowsPagesTagsAndOpensNews() throws Exception {
        Application app = show(true);
        assertEquals(View.VISIBLE, state.getVisibility());
        // It also waits for more than two laid-out rows, because the next lines read the view
        // holders at positions 0 to 2.
        FeedTesting.await(() -> count() == 10 && list.getChildCount() > 2);
        assertEquals(View.GONE, state.getVisibility());
        // tips_update is formatted with the number of loaded news, here 10.
        assertEquals(app.getString(R.string.tips_update, 10), tip.getText().toString());
        assertEquals("置顶", text(0, R.id.tv_tag).getText().toString());
        assertEquals(View.INVISIBLE, text(1, R.id.tv_tag).getVisibility());
        assertNotNull(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_img1));
        // Position 3 is off screen until scrolled to, so its holder has to be awaited before its
        // tag is read.
        list.scrollToPosition(3);
        FeedTesting.await(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("热", text(3, R.id.tv_tag).getText().toString());

        list.scrollToPosition(9);
        // Reaching the last of ten rows loads the next page, giving 12.
        FeedTesting.await(() -> count() == 12);

        list.scrollToPosition(0);
        FeedTesting.await(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Clearing the recorded events leaves only what the click logs.
        TCAgent.EVENTS.clear();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent web = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals("新闻详情", web.getStringExtra("title"));
        // The detail URL carries the tapped news id; row 1 holds n02.
        assertEquals("http://feed.example:9999/news/article.html?id=n02", web.getStringExtra("url"));
        assertTrue(TCAgent.EVENTS.contains("feed/click"));
        // A tapped title turns grey to mark the news as read.
        FeedTesting.await(() -> text(1, R.id.tv_title).getCurrentTextColor() == ContextCompat.getColor(app, R.color.text_grey));

        // Emptying the tip lets awaitTip tell the new message from an old one with the same text.
        tip.setText("");
        fragment.getRefreshLayout().beginRefreshing();
        awaitTip(app, R.string.tips_noupdate);
        // A refresh with no update drops the list back to the ten first-page news.
        assertEquals(10, count());
    }

    @Test
    public void offlineShowsRetryPageThenNetTips() throws Exception {
        Application app = show(false);
        // Offline, the first load shows the no-network tip and keeps the retry page visible.
        awaitTip(app, R.string.net_unavailable);
        assertEquals(View.VISIBLE, state.getVisibility());

        FeedTesting.setOnline(app, true);
        ((android.view.ViewGroup) state).getChildAt(0).performClick();
        FeedTesting.await(() -> count() == 10 && state.getVisibility() == View.GONE);

        FeedTesting.setOnline(app, false);
        tip.setText("");
        fragment.getRefreshLayout().beginRefreshing();
        awaitTip(app, R.string.net_unavailable);
        tip.setText("");
        list.scrollToPosition(9);
        // Offline, both a pull refresh and a scroll to the end show the no-network tip, and the
        // ten news stay.
        awaitTip(app, R.string.net_unavailable);
        assertEquals(10, count());
    }
}
