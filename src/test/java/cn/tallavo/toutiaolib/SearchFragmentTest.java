/*
 * Hosts SearchFragment with a search config that points at the test Backend. It checks the hint,
 * the hot tag grid, tag taps, typed searches and the clear button. Each search opens a web page
 * whose URL arrives in the KEY_URL extra. The failure case points the tag URL at port 1 so the tag
 * request fails.
 */
package cn.tallavo.toutiaolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.bmconfig.settings.ConfigManager;
import cn.tallavo.bmconfig.web.WebConstants;

import com.vellatia.wifipoint.testing.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * %s receives the form-encoded query: "a b 中文" becomes a+b+%E4%B8%AD%E6%96%87, with spaces as
     * + and UTF-8 bytes percent-encoded.
     */
    private static final String SEARCH_URL = "http://search.example:9999/search.html?q=%s";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        AdSdk.getInstance(app).fetchConfig().get();
    }

    private View open(String hotTagUrl) throws Exception {
        // The config is written before the fragment is created, so the hint and both URLs are read
        // at creation.
        ConfigManager.getInstance(app).update("{\"searchconfig\": {\"searchurl\": \"" + SEARCH_URL
                + "\", \"hottagurl\": \"" + hotTagUrl + "\", \"searchhint\": \"找点什么\"}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchFragment fragment = new SearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // One second of looper time lets work posted during creation run before the view is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment.getView();
    }

    /** Waits for the tag request's answer to reach the main thread. */
    private void awaitTags(View root, int visibility) throws InterruptedException {
        View tags = root.findViewById(R.id.tagview);
        GridView grid = (GridView) root.findViewById(R.id.hot_search_list);
        // Up to 100 rounds with 50 ms sleeps, about five seconds. On a timeout it returns silently
        // and leaves the outcome to the caller's assertions.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A visible tag area counts as ready only once the grid has an adapter; a hidden one
            // needs nothing more.
            if (tags.getVisibility() == visibility && (visibility == View.GONE || grid.getAdapter() != null)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private String nextOpenedUrl() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returning null when nothing was started lets a test assert that no page opened.
        return intent == null ? null : intent.getStringExtra(WebConstants.KEY_URL);
    }

    @Test
    public void showsAtMostSixHotTagsAndOpensTheTappedOneAndSearches() throws Exception {
        View root = open("http://search.example:9999/hottags.json");
        EditText input = (EditText) root.findViewById(R.id.search);
        assertEquals("找点什么", input.getHint().toString());
        awaitTags(root, View.VISIBLE);

        GridView grid = (GridView) root.findViewById(R.id.hot_search_list);
        assertEquals(6, grid.getAdapter().getCount());
        // Tapping the tag at position 1 runs a search for that tag's text through SEARCH_URL.
        grid.performItemClick(null, 1, 1);
        assertEquals("http://search.example:9999/search.html?q=router", nextOpenedUrl());

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query shows a toast and opens no page.
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
        assertNull(nextOpenedUrl());

        input.setText("a b 中文");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://search.example:9999/search.html?q=a+b+%E4%B8%AD%E6%96%87", nextOpenedUrl());

        root.findViewById(R.id.search_clear).performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aFailedTagRequestHidesTheTagArea() throws Exception {
        View root = open("http://search.example:1/hottags.json");
        awaitTags(root, View.GONE);
        // A failed tag request hides the tag area.
        assertEquals(View.GONE, root.findViewById(R.id.tagview).getVisibility());
    }
}
