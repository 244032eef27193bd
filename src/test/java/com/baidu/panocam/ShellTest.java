/*
 * Launches StartActivity and waits for it to hand over to MainActivity. It then checks that each
 * of the four bottom tabs selects its pager page, shows that page's fragment and draws its label
 * in the pressed colour. A PaiServer runs for each test and is stopped after the activities are
 * closed.
 */
package com.baidu.panocam;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.StartActivity;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its launcher and shows the main screen's four tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before
    public void setUp() throws Exception {
        PaiServer.start(0);
    }

    @After
    public void tearDown() {
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    @Test
    public void launcherOpensMainActivityAndTabsSwitch() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = null;
        // StartActivity hands over asynchronously, so the loop sleeps 50 ms and idles the looper
        // up to 200 times, about 10 seconds, until an activity start is recorded.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = LibsTestSupport.open(MainActivity.class, next);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_content);
        assertEquals(4, pager.getAdapter().getCount());
        int[] tabs = {R.id.ll_bottom_find, R.id.ll_bottom_task, R.id.ll_bottom_mine, R.id.ll_bottom_album};
        int[] labels = {R.id.tv_bottom_find, R.id.tv_bottom_task, R.id.tv_bottom_mine, R.id.tv_bottom_album};
        // Tabs are not in page order: find is page 1, task is 2, mine is 3 and album is 0, so
        // tabs, labels and pages pair up by index.
        int[] pages = {1, 2, 3, 0};
        int pressed = main.getResources().getColor(R.color.main_bottombar_text_pressed);
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], pager.getCurrentItem());
            // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
            // id>:<position>, which is how the fragment of the page just selected is found.
            View page = main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager_content + ":" + pages[i]).getView();
            assertNotNull(page);
            assertTrue(page.isShown());
            assertEquals(pressed, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
        }
    }
}
