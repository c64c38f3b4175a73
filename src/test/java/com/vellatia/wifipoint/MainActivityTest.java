/*
 * Checks the main screen's tab strip and pager and its two-step exit. Tapping a title in the
 * TitleIndicator must move the ViewPager, update the selection state of the titles and attach that
 * page's fragment view inside the pager. The back button first only shows a toast, and the second
 * press finishes the activity.
 */
package com.vellatia.wifipoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.buqie.wifipwdtools.R;
import com.dalmenia.android.common.TabPagerAdapter;
import com.dalmenia.android.common.TitleIndicator;
import com.vellatia.wifipoint.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFiveTabsAndLeavesOnTheSecondBackPress() throws Exception {
        // The backend is started only once per JVM, guarded by a system property, so each test can
        // call this without clashing on the ports.
        Backend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TitleIndicator strip = (TitleIndicator) activity.findViewById(R.id.title_indicator);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_viewpager);
        // The strip's title count and the adapter's page count must agree, or tapping a title
        // could select a page that does not exist.
        assertEquals(5, strip.getChildCount());
        assertEquals(5, pager.getAdapter().getCount());

        // Tapping the fourth title (index 3) should select page 3. The idle runs the page change
        // that the click posts.
        strip.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(strip.getChildAt(3).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // getItem(3) returns the adapter's fragment for that page, and its view must be a direct
        // child of the pager, which shows it was really attached and not just created.
        Fragment page = ((TabPagerAdapter) pager.getAdapter()).getItem(3);
        assertSame(pager, page.getView().getParent());

        // The first press must leave the activity open and only show the "press again" toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The second press, with no time passing in between, must finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
