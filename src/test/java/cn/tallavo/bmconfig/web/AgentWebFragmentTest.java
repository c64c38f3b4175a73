package cn.tallavo.bmconfig.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.tallavo.bmconfig.R;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgentWebFragmentTest {

    @Test
    public void loadsItsUrlWhenFirstShownRetriesAndOpensTappedLinksInTheBrowser() {
        String url = "http://net.example/channel.html";
        AgentWebFragment fragment = new AgentWebFragment();
        Bundle args = new Bundle();
        args.putString(WebConstants.KEY_URL, url);
        fragment.setArguments(args);
        fragment.setUserVisibleHint(false);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.web_container);
        ViewGroup state = (ViewGroup) fragment.getView().findViewById(R.id.stateview);
        assertEquals(0, container.getChildCount());
        assertTrue(state.getChildAt(0) instanceof ProgressBar);

        fragment.setUserVisibleHint(true);
        android.webkit.WebView view = (android.webkit.WebView) ((WebView) container.getChildAt(0)).getView();
        ShadowWebView shadow = shadowOf(view);
        assertEquals(url, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(view, url);
        assertEquals(View.GONE, state.getVisibility());
        view.loadUrl("http://net.example/other.html");
        shadow.getWebViewClient().onReceivedError(view, -2, "offline", url);
        assertEquals(View.VISIBLE, state.getVisibility());
        state.getChildAt(0).performClick();
        assertTrue(state.getChildAt(0) instanceof ProgressBar);
        assertEquals(url, shadow.getLastLoadedUrl());

        String link = "http://net.example/news.html";
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(WebConstants.KEY_URL));
    }
}
