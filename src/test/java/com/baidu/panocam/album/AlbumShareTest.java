/*
 * Tests sharing from the panorama detail screen. setUp stores a panorama under a fresh task id,
 * opens PanoDetailActivity, taps share and waits for the ShareDialog, whose first use uploads the
 * panorama to get its link. The test instance subscribes to EventBus, and onEvent collects the
 * result codes ShareManager posts for the tests to compare. shareTo reads a platform's outbox and
 * keeps only entries whose url starts with this panorama's share link. shareToWeibo opens the
 * Weibo share screen that the panel starts.
 */
package com.baidu.panocam.album;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.album.AlbumTestSupport.storePanorama;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.common.util.PreferenceUtil;
import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.PanoDetailActivity;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.presenter.ShareManager;
import com.baidu.panocam.app.view.ShareDialog;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.socialisation.sina.SinaShareActivity;
import com.baidu.panocam.stub.PaiServer;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Sharing a panorama: its link, the cached share texts, each platform, the reported results. */
@RunWith(RobolectricTestRunner.class)
public class AlbumShareTest {
    /**
     * This is the share text expected when the server's share texts are used; the fallback test
     * compares against default_share_content instead.
     */
    private static final String CONTENT = "拖动画面，360度观看现场";

    /** The database outlives a test, so each test shares its own panorama. */
    private static long nextTaskId = 31;
    /**
     * JUnit makes a new instance for each test, and the static counter keeps counting, so the
     * tests get 31, 32 and so on.
     */
    private final long taskId = nextTaskId++;
    /** The share results the screens are told of (ShareManager events of type 1). */
    private final List<Integer> results = new ArrayList<Integer>();
    private PanoDetailActivity detail;
    private ShareDialog panel;

    /**
     * EventBus calls this for each posted TextInfo once setUp has registered the instance. Only
     * events tagged ShareManager.TAG with size 1 are results, and their count is the code: the
     * tests expect 0 for done, -1 for cancel and -2 for fail.
     */
    public void onEvent(TextInfo event) {
        if (ShareManager.TAG.equals(event.text) && event.size == 1) {
            results.add(event.count);
        }
    }

    @Before
    public void setUp() throws Exception {
        PaiServer.start(0);
        // Registering before the share button is tapped ensures no result event is missed.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PanoDetailActivity.class)
                .putExtra("model", storePanorama(taskId, 0, 100, "颐和园", "东宫门"));
        detail = LibsTestSupport.open(PanoDetailActivity.class, intent);
        // the first share uploads the panorama for its link, then offers the platforms
        detail.findViewById(R.id.panodetail_top_share).performClick();
        // The panel appears only after the upload, so the latest dialog is polled until it is a
        // ShareDialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        panel = (ShareDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    /** Shares through the panel and returns what reached the platform for this panorama. */
    private Platform.ShareParams shareTo(int button, String platform) throws Exception {
        final List<Platform.ShareParams> outbox = ShareSDK.getPlatform(platform).outbox;
        // Entries that were in the outbox before the click are skipped by index, and the url
        // filter leaves out entries for other panoramas.
        final int before = outbox.size();
        final String link = DatabaseManager.getInstance().getShareUrl(taskId);
        panel.findViewById(button).performClick();
        List<Platform.ShareParams> mine = new ArrayList<Platform.ShareParams>();
        waitFor(() -> {
            mine.clear();
            for (Platform.ShareParams p : outbox.subList(before, outbox.size())) {
                if (p.url != null && p.url.startsWith(link)) {
                    mine.add(p);
                }
            }
            return !mine.isEmpty();
        });
        // Exactly one matching entry is required, so a doubled share fails the test.
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    /** Shares to Weibo and returns the Weibo share screen the share opened. */
    private ActivityController<SinaShareActivity> shareToWeibo() throws Exception {
        panel.findViewById(R.id.share_view_weibo).performClick();
        // SinaShareActivity is started from the detail screen, so the queue is peeked until it
        // holds the start and only then taken.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(SinaShareActivity.class.getName(), next.getComponent().getClassName());
        return LibsTestSupport.keep(Robolectric.buildActivity(SinaShareActivity.class, next).setup());
    }

    @Test
    public void share_handsThePanoramasLinkAndTextToEachPlatform() throws Exception {
        String link = DatabaseManager.getInstance().getShareUrl(taskId);
        // One upload request shows the link came from uploading, and the link must carry the
        // database's pano id as pickey.
        assertEquals(1, PaiServer.requests("upload").size());
        assertTrue(link, link.contains("pickey=" + DatabaseManager.getInstance().getPanoId(taskId)));

        String[][] platforms = {
                {String.valueOf(R.id.share_view_weixin), Wechat.NAME},
                {String.valueOf(R.id.share_view_timeline), WechatMoments.NAME},
                {String.valueOf(R.id.share_view_qzone), QZone.NAME},
                {String.valueOf(R.id.share_view_renren), Renren.NAME}};
        for (String[] p : platforms) {
            Platform.ShareParams got = shareTo(Integer.parseInt(p[0]), p[1]);
            // Each platform must get the link followed by a heading parameter, plus the fixed
            // text.
            assertTrue(p[1] + " " + got.url, got.url.startsWith(link + "&heading="));
            assertEquals(CONTENT, got.text);
        }

        ActivityController<SinaShareActivity> weibo = shareToWeibo();
        // The newest Weibo outbox message must begin with the text and the link, separated by a
        // space.
        String post = WeiboShareSDK.outbox.get(WeiboShareSDK.outbox.size() - 1).multiMessage.textObject.text;
        assertTrue(post, post.startsWith(CONTENT + " " + link));
        // the Weibo client answers; the share is reported done
        weibo.newIntent(shadowOf(weibo.get()).getNextStartedActivity());
        assertTrue(weibo.get().isFinishing());
        assertEquals(Integer.valueOf(0), results.get(results.size() - 1));
    }

    @Test
    public void shareTexts_comeFromTheServerOnce_andAreKeptFor24Hours() throws Exception {
        shareTo(R.id.share_view_weixin, Wechat.NAME);
        shareTo(R.id.share_view_timeline, WechatMoments.NAME);
        assertEquals(1, PaiServer.requests("static/share.json").size());

        // Moving the saved time stamp back 25 hours makes the cached texts older than 24 hours, so
        // the next share fetches share.json again.
        PreferenceUtil.putLong("time_stamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        shareTo(R.id.share_view_weixin, Wechat.NAME);
        assertEquals(2, PaiServer.requests("static/share.json").size());
    }

    @Test
    public void shareTextsTheServerCannotGive_fallBackToTheDefaults_andShareOnce() throws Exception {
        // The served share.json gives no usable texts, so the share must use the app's default
        // text. The property is cleared in finally because this class's tearDown does not clear
        // it.
        AlbumTestSupport.startServerWith("share.json", "{\"activity\":[{\"online\":1700000000,\"offline\":4102444800}]}");
        try {
            Platform.ShareParams got = shareTo(R.id.share_view_weixin, Wechat.NAME);
            assertEquals(detail.getString(R.string.default_share_content), got.text);
        } finally {
            System.clearProperty(PaiServer.DATA_PROPERTY);
        }
    }

    @Test
    public void cancelledOrFailedWeiboShare_isReportedOnce() throws Exception {
        ActivityController<SinaShareActivity> first = shareToWeibo();
        // newIntent delivers the Weibo client's answer to the share screen, first cancel and then
        // fail. Each answer is followed by idling so its result event is posted.
        first.newIntent(new Intent().putExtra(WeiboShareSDK.RESULT, WBConstants.ErrorCode.ERR_CANCEL));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<SinaShareActivity> second = shareToWeibo();
        second.newIntent(new Intent().putExtra(WeiboShareSDK.RESULT, WBConstants.ErrorCode.ERR_FAIL));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one result per share is expected, -1 for the cancel and then -2 for the fail,
        // with no other events in between.
        List<Integer> expected = new ArrayList<Integer>();
        expected.add(-1);
        expected.add(-2);
        assertEquals(expected, results);
    }
}
