/*
 * Drives MainActivity's album screen under Robolectric against PaiServer, which is started before
 * each test and stopped after it. Panoramas are seeded straight into the stitched folder and the
 * database with storePanorama. The list is read back through row, which builds each row view again
 * from the adapter, so every check sees the data as it is now. Stitch progress is fed in by
 * posting PhotoHolder events on EventBus and idling the main looper. The other tests follow the
 * promo header to its web page and walk the first-run welcome and guide flow.
 */
package com.baidu.panocam.album;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.album.AlbumTestSupport.storePanorama;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.common.util.PreferenceUtil;
import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.account.PromoManager;
import com.baidu.panocam.app.activity.webview.MarketingActivity;
import com.baidu.panocam.app.activity.camera.CamActivity;
import com.baidu.panocam.app.activity.welcome.PanoGuideActivity;
import com.baidu.panocam.app.activity.welcome.WelcomeActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.view.RoundProgressBar;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** The album tab: stored panoramas with live stitching progress, delete, first-run welcome, the guide. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabTest {
    @Before
    public void setUp() throws Exception {
        // Started before every test and stopped in tearDown, so no test runs against a server left
        // over from another test.
        PaiServer.start(0);
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed: first LibsTestSupport, then the server.
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    /** The row views of the album list, rendered as the list renders them. */
    private static View row(ListView list, long taskId) {
        // Scans every adapter position because the adapter also holds entries that are not
        // PhotoFileModel, such as the header the promo test reads at position 0; the instanceof
        // test skips those.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PhotoFileModel && ((PhotoFileModel) item).getTaskId() == taskId) {
                // A null recycled view makes the adapter build a new row, so each call shows the
                // model as it is now rather than a stale view.
                return adapter.getView(i, null, list);
            }
        }
        // Null means no item has that task id; the delete check relies on this to see that row 14
        // is gone.
        return null;
    }

    @Test
    public void album_listsStoredPanoramasWithLiveStitchProgress_andDeletesAFailedOne() throws Exception {
        // Ids 11 and 12 are finished stitches (status 0), 11 with a place and 12 without; 13 is
        // still stitching at 45 percent (status 1) and 14 has failed (status 2).
        storePanorama(11, 0, 100, "颐和园", "东宫门");
        storePanorama(12, 0, 100, null, null);
        storePanorama(13, 1, 45, null, null);
        storePanorama(14, 2, 30, null, null);

        MainActivity main = open(MainActivity.class, null);
        // Runs the main-thread work queued while the activity came up, before the list is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.album_list);
        // the photos load off the main thread
        waitFor(() -> row(list, 14) != null);
        // Once row 14 is there, every seeded id must be listed as well.
        for (long id = 11; id <= 14; id++) {
            assertTrue(row(list, id) != null);
        }

        // done rows show their place, or the hint to add one
        assertEquals("北京市海淀区颐和园·东宫门", ((TextView) row(list, 11).findViewById(R.id.photo_item_tv)).getText().toString());
        // Row 11's text joins the address, place name and comment stored by storePanorama, with a
        // middle dot before the comment. Row 12 was stored without a place, so it shows the
        // album_lv_item_name_tip string instead.
        assertEquals(main.getString(R.string.album_lv_item_name_tip),
                ((TextView) row(list, 12).findViewById(R.id.photo_item_tv)).getText().toString());
        // the stitching row shows its progress, and follows the stitch events
        assertEquals(45, ((RoundProgressBar) row(list, 13).findViewById(R.id.photo_item_mask_progress)).getProgress());
        // The event carries the row read back from the database, with its progress changed only in
        // memory to 70, so the new value can reach the list only through the event.
        PhotoHolder update = new PhotoHolder();
        update.photo = DatabaseManager.getInstance().findTaskById(13);
        update.photo.setProgress(70);
        EventBus.getDefault().post(update);
        shadowOf(Looper.getMainLooper()).idle();
        // A newly built view of row 13 shows 70, so the adapter has taken the event's progress
        // into its model.
        assertEquals(70, ((RoundProgressBar) row(list, 13).findViewById(R.id.photo_item_mask_progress)).getProgress());
        // The same holder is posted again at 100, which marks the stitch as finished for the list.
        update.photo.setProgress(100);
        EventBus.getDefault().post(update);
        // idleFor moves the main looper clock on by one second, so main-thread work posted with a
        // delay also runs before the mask's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, row(list, 13).findViewById(R.id.photo_item_mask).getVisibility());

        // a failed row is deleted from the list and from the database
        row(list, 14).findViewById(R.id.photo_item_mask_finish).performClick();
        // The finish control of a failed row opens a confirmation; the latest dialog is that
        // confirmation, and its positive button accepts it.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion's main-thread work finish before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(list, 14));
        // A missing task comes back as a model with task id 0 rather than as null, so 0 here means
        // the row has left the database.
        assertEquals(0, DatabaseManager.getInstance().findTaskById(14).getTaskId());
    }

    @Test
    public void promoBanner_showsTheServersActivityAboveTheAlbum_andOpensItsPage() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // Asks PaiServer for the promotion; the header view at adapter position 0 is built once
        // and then polled until the reply has filled it.
        PromoManager.getInstance().fetchActivity(main);
        ListView list = (ListView) main.findViewById(R.id.album_list);
        final View header = list.getAdapter().getView(0, null, list);
        // All three must hold at once: exactly one request for static/op.json, the header visible,
        // and its image decoded into a drawable.
        waitFor(() -> PaiServer.requests("static/op.json").size() == 1 && header.getVisibility() == View.VISIBLE
                && ((ImageView) header.findViewById(R.id.photo_header_img)).getDrawable() != null);
        header.findViewById(R.id.photo_header_img).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started before the click, so started intents are drained
        // until MarketingActivity's appears.
        while (page != null && !MarketingActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = shadowOf(main).getNextStartedActivity();
        }
        // The page address comes from the weburl extra and must be the server's own root plus
        // static/mall.html.
        assertEquals(PaiServer.root() + "static/mall.html", page.getStringExtra("weburl"));
    }

    @Test
    public void firstRun_showsTheWelcomeOnce_andTheFirstShotGoesThroughTheGuide() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // On a first run, the first activity that MainActivity starts is WelcomeActivity.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome intent is opened as a real activity so that its start button can be pressed.
        WelcomeActivity page = open(WelcomeActivity.class, welcome);
        page.findViewById(R.id.welcome_start_btn).performClick();
        assertTrue(page.isFinishing());

        // A second MainActivity in the same test acts as the next launch, and the welcome must not
        // start again.
        MainActivity again = open(MainActivity.class, null);
        Intent next = shadowOf(again).getNextStartedActivity();
        // next may be null when nothing was started at all, and that also passes.
        assertFalse(next != null && WelcomeActivity.class.getName().equals(next.getComponent().getClassName()));

        // the application's camera probe has found the back camera; the storage has room
        waitFor(() -> PreferenceUtil.isInitFinished(""));
        // Registers block counts for the root path so that the free-space check before shooting
        // passes.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // The first press of the shutter button goes to PanoGuideActivity rather than to the
        // camera.
        again.findViewById(R.id.take_pic_btn).performClick();
        Intent guide = shadowOf(again).getNextStartedActivity();
        assertEquals(PanoGuideActivity.class.getName(), guide.getComponent().getClassName());
        PanoGuideActivity guidePage = open(PanoGuideActivity.class, guide);
        // Closing the guide continues into CamActivity.
        guidePage.findViewById(R.id.iv_panoguide_close).performClick();
        assertEquals(CamActivity.class.getName(), shadowOf(guidePage).getNextStartedActivity().getComponent().getClassName());

        // later shots open the camera at once
        again.findViewById(R.id.take_pic_btn).performClick();
        // The guide is shown only once: the second press starts CamActivity straight from
        // MainActivity.
        assertEquals(CamActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
