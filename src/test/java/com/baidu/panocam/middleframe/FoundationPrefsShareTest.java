/*
 * Covers two paths. First, ShareBase instances receive ShareEvent posts from the EventBus. In this
 * test only the instance with a listener records a result, records it once when the event is
 * posted twice, and is no longer registered afterwards. Second, ShareHelper reports usage to the
 * u.gif endpoint of PaiServer. A failed report is counted in PreferenceUtil under its function
 * name, and retryFailed later sends that count as the item parameter, after which the count is
 * zero. Starting and then stopping PaiServer leaves the app pointing at an address with no
 * listener, which makes reports fail.
 */
package com.baidu.panocam.middleframe;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.socialisation.ShareEvent;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.panocam.middleframe.socialisation.ShareBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class FoundationPrefsShareTest {

    /** A share result reaches the listener of the share that asked for it, once. */
    @Test
    public void shareResultReachesItsListenerOnce() {
        // This extra instance is alive when the event is posted, so the count below shows the
        // result reaches only the instance that set a listener.
        new ShareBase(RuntimeEnvironment.getApplication()) { }; // made without a listener
        final int[] done = new int[1];
        ShareBase starter = new ShareBase(RuntimeEnvironment.getApplication()) { };
        starter.setListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                done[0]++;
            }

            @Override
            public void onError(Platform p, int action, Throwable t) {
            }

            @Override
            public void onCancel(Platform p, int action) {
            }
        });
        ShareEvent event = new ShareEvent();
        // Status 1 ends in onComplete; posting the same event twice checks that the second
        // delivery does not call the listener again.
        event.status = 1;
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(event);
        ShadowLooper.idleMainLooper();
        assertEquals(1, done[0]);
        assertTrue(!EventBus.getDefault().isRegistered(starter));
    }

    /** A usage report that fails offline is counted, and sent with its count once the server answers. */
    @Test
    public void failedReportIsRetriedWithItsCount() throws Exception {
        PaiServer.start(0);
        PaiServer.stop(); // the app now points at a port nobody listens on
        PaiApi.getInstance().init(RuntimeEnvironment.getApplication());
        ShareHelper.share("take_photo", 1, false);
        // The report completes off the test thread, so the stored count is polled until it reaches
        // 1.
        waitFor(() -> PreferenceUtil.getCount("take_photo") == 1);

        PaiServer.start(0);
        try {
            // The count falling to 0 shows the retry was accepted, and the retried request carries
            // that stored count, 1, as item.
            ShareHelper.retryFailed();
            waitFor(() -> PreferenceUtil.getCount("take_photo") == 0);
            PaiServer.Received sent = PaiServer.requests("u.gif").get(0);
            assertEquals("take_photo", sent.params.get("func"));
            assertEquals("1", sent.params.get("item"));
        } finally {
            PaiServer.stop();
        }
    }

    /** A report that succeeds on its first attempt leaves the failed ones counted for the retry. */
    @Test
    public void freshReportKeepsTheFailedCount() throws Exception {
        PaiServer.start(0);
        PaiServer.stop();
        PaiApi.getInstance().init(RuntimeEnvironment.getApplication());
        ShareHelper.share("take_photo", 1, false);
        waitFor(() -> PreferenceUtil.getCount("take_photo") == 1);

        PaiServer.start(0);
        try {
            // A new report with the server up succeeds on its first try; after its answer is
            // handled on the main looper, the earlier failure must still be counted as 1.
            ShareHelper.share("take_photo", 1, false);
            waitFor(() -> PaiServer.requests("u.gif").size() == 1);
            Thread.sleep(500); // the answer reaches the main looper
            ShadowLooper.idleMainLooper();
            assertEquals(1, PreferenceUtil.getCount("take_photo"));
            // Only retryFailed clears the count, and its request is the second u.gif one, again
            // with item 1.
            ShareHelper.retryFailed();
            waitFor(() -> PreferenceUtil.getCount("take_photo") == 0);
            assertEquals("1", PaiServer.requests("u.gif").get(1).params.get("item"));
        } finally {
            PaiServer.stop();
        }
    }
}
