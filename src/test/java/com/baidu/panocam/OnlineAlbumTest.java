/*
 * Drives the online album detail screen, its map dialog, the VR screen and the Find tab against
 * PaiServer, which is started in setUp and stopped after a logout in tearDown. Most tests open
 * work JOB of user UID through openAlbum. That helper builds AlbumDetailActivity from albumIntent
 * and waits until the thumbnail strip has three children and the like count reads 1. Tests then
 * click views and check the next started activity's intent, the requests PaiServer recorded, or
 * the texts on screen. Likes are read back by calling the server store's jobinfo handler directly,
 * so the count is the server's own and not the screen's.
 */
package com.baidu.panocam;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.cuteengine.app.ListView;
import com.baidu.cuteengine.app.VrView;
import com.baidu.libs.LibsTestSupport;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.app.activity.detail.MapDialogActivity;
import com.baidu.panocam.app.activity.find.FindFragment;
import com.baidu.panocam.app.activity.vr.VrActivity;
import com.baidu.panocam.middleframe.api.UrlConfig;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.sapi2.SapiAccountManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

/** Online album detail, its map dialog and VR, and the Find tab. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAlbumTest {

    /** A passed work of user 1001 in the stand-in server's data set: three pictures, one like. */
    private static final String JOB = "10006";
    /**
     * Owner of JOB; albumIntent sends both, and the share link and the Find tab's intent are
     * checked against the same pair.
     */
    private static final String UID = "1001";

    @Before
    public void setUp() throws Exception {
        PaiServer.start(0);
    }

    @After
    public void tearDown() {
        // Logging out keeps the sign-in from the liking test from carrying into the next test.
        SapiAccountManager.getInstance().logout();
        PaiServer.stop();
    }

    private static int serverLikes() throws Exception {
        // Builds a job_id=JOB parameter map, passes it straight to the store's jobinfo handler
        // without HTTP, and reads data.like_num from the answer.
        return PaiServer.store().handle("jobinfo", new HashMap<String, String>() {{ put("job_id", JOB); }}, null)
                .getJSONObject("data").getInt("like_num");
    }

    /** Opens another user's album as the Find tab does and waits for its pictures. */
    private AlbumDetailActivity openAlbum() throws Exception {
        final AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, albumIntent()).setup().get();
        // The thumbnail strip is the first child of album_detail_lv; each of its children wraps an
        // ImageView as child 0.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.album_detail_lv)).getChildAt(0);
        // Waiting for both conditions means both the picture list and the work's info (which
        // carries the like count) have arrived and been shown.
        waitFor(() -> strip.getChildCount() == 3 && text(activity, R.id.album_detail_like_num).equals("1"));
        return activity;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadedAlbum_opensWithItsPicturesFromTheServer() throws Exception {
        AlbumDetailActivity activity = openAlbum();
        // Opening the album must ask the server for the picture list exactly once.
        assertEquals(1, PaiServer.requests("getpics").size());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.net_error_container).getVisibility());
        assertEquals("颐和园·颐和园东宫门", text(activity, R.id.album_detail_poi_name));
        assertEquals("拍客小王", text(activity, R.id.album_detail_user_name));

        // the thumbnails load while the screen is shown
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.album_detail_lv)).getChildAt(0);
        final ImageView thumb = (ImageView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        // Only when the loader has set a BitmapDrawable has the thumbnail actually loaded.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

        // picking another thumbnail shows that picture
        ((ViewGroup) strip.getChildAt(2)).getChildAt(0).performClick();
        // Index 2 is the third picture, whose place name replaces the first one's.
        assertEquals("颐和园·颐和园佛香阁", text(activity, R.id.album_detail_poi_name));

        // sharing the album hands the platform a link on the configured server
        activity.findViewById(R.id.album_detail_share).performClick();
        // The latest dialog is the share sheet opened by the click above.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_view_weixin).performClick();
        final List<Platform.ShareParams> outbox = ShareSDK.getPlatform(Wechat.NAME).outbox;
        waitFor(() -> !outbox.isEmpty());
        // The newest entry in the Wechat platform's outbox is the share just made.
        String link = outbox.get(outbox.size() - 1).url;
        // The trailing "&" requires further parameters after the job id; the link itself is the
        // failure message.
        assertTrue(link, link.startsWith(UrlConfig.getInstance().getPanoUrl() + "&uid=" + UID + "&jobid=" + JOB + "&"));
    }

    @Test
    public void albumThatFailsToLoad_showsTheErrorAndRetries() throws Exception {
        // With the server down before the screen is built, the first load fails and the error view
        // must appear.
        PaiServer.stop();
        final AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, albumIntent()).setup().get();
        waitFor(() -> activity.findViewById(R.id.net_error_container).getVisibility() == View.VISIBLE);
        // The server comes back before the retry button is clicked, so the retry can succeed.
        PaiServer.start(0);
        activity.findViewById(R.id.net_error_btn).performClick();
        final ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.album_detail_lv)).getChildAt(0);
        waitFor(() -> strip.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.net_error_container).getVisibility());
        // the retry also loads the work's place and likes
        waitFor(() -> text(activity, R.id.album_detail_like_num).equals("1"));
        assertEquals("颐和园·颐和园东宫门", text(activity, R.id.album_detail_poi_name));
    }

    private static Intent albumIntent() {
        // The extras name the work and its owner, ask for the user icon, and mark the album as not
        // the viewer's own.
        return new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class)
                .putExtra("jobId", JOB).putExtra("uid", UID).putExtra("showUserIcon", true).putExtra("isMyself", false);
    }

    @Test
    public void liking_raisesTheServersCountAndTheScreens() throws Exception {
        // The signed-in uid 3001 differs from UID, so the like goes to someone else's work.
        LibsTestSupport.signIn("online-bduss-3001", "3001", "拍客小赵");
        final AlbumDetailActivity activity = openAlbum();
        activity.findViewById(R.id.album_detail_like).performClick();
        // The like count goes from 1 to 2 on screen, and serverLikes must show the same 2.
        waitFor(() -> text(activity, R.id.album_detail_like_num).equals("2"));
        assertEquals(2, serverLikes());
    }

    @Test
    public void liking_signedOut_opensTheLoginScreen() throws Exception {
        AlbumDetailActivity activity = openAlbum();
        activity.findViewById(R.id.album_detail_like).performClick();
        // Signed out, the click must start the login screen, and the server's count stays at 1.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith(".LoginActivity"));
        assertEquals(1, serverLikes());
    }

    @Test
    public void mapDialog_opensAtTheAlbumsPlace() throws Exception {
        AlbumDetailActivity activity = openAlbum();
        activity.findViewById(R.id.album_detail_poi_name).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDialogActivity.class.getName(), next.getComponent().getClassName());

        // The dialog is built from the intent the album started, so it receives the same extras.
        MapDialogActivity dialog = Robolectric.buildActivity(MapDialogActivity.class, next).setup().get();
        MapStatus status = ((MapView) dialog.findViewById(R.id.album_detail_map_view)).getMap().getMapStatus();
        // The map must centre on the album's place within 0.001 degrees and use zoom 10 exactly.
        assertEquals(39.999, status.target.latitude, 0.001);
        assertEquals(116.275, status.target.longitude, 0.001);
        assertEquals(10f, status.zoom, 0f);
        assertEquals("颐和园", text(dialog, R.id.album_detail_map_tv));
    }

    @Test
    public void vr_opensForItsPanorama() throws Exception {
        AlbumDetailActivity activity = openAlbum();
        activity.findViewById(R.id.album_detail_vr).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VrActivity.class.getName(), next.getComponent().getClassName());
        // The panorama id of the first picture travels in VrActivity.EXTRA_PID.
        assertEquals("seedpano1", next.getStringExtra(VrActivity.EXTRA_PID));

        VrActivity vr = Robolectric.buildActivity(VrActivity.class, next).setup().get();
        // The VR view's content description must carry the id as a "pid=seedpano1&" parameter.
        assertTrue(((VrView) vr.findViewById(R.id.ugc_view)).getContentDescription().toString().contains("pid=seedpano1&"));
    }

    @Test
    public void findTab_listsTheFeaturedItemsAndOpensOne() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FindFragment fragment = new FindFragment();
        // The fragment goes into a plain FragmentActivity's content view;
        // executePendingTransactions commits it at once, so find_lv exists on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        final ListView list = (ListView) host.get().findViewById(R.id.find_lv);
        // The adapter may report items before they are filled, so the wait also requires item 0 to
        // be non-null.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
        // Each list item is a job id string, and the first featured one is JOB.
        assertEquals(JOB, list.getAdapter().getItem(0));
        assertEquals(1, PaiServer.requests("jijin").size());

        // A click at position 0 with no view and id 0 is enough for the list's click handler to
        // open the album.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(JOB, next.getStringExtra("jobId"));
        assertEquals(UID, next.getStringExtra("uid"));
    }
}
