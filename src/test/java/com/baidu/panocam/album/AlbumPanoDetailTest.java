/*
 * Covers the local panorama detail screen. Each test stores a panorama under its own task id with
 * AlbumTestSupport.storePanorama and opens PanoDetailActivity on it. It then walks the screens a
 * user would: place edit through EditPoiActivity and SearchPoiActivity, deletion through the more
 * menu and its confirm dialog, and upload through the edit screen. Activities started for a result
 * are opened by hand, and their results are passed back with returnResult, since the shadows only
 * record the starts. Outcomes are checked in DatabaseManager, on disk and in the requests
 * PaiServer recorded.
 */
package com.baidu.panocam.album;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.album.AlbumTestSupport.signIn;
import static com.baidu.panocam.album.AlbumTestSupport.storePanorama;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.detail.PanoDetailActivity;
import com.baidu.panocam.app.activity.poi.edit.EditPoiActivity;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.SearchPoiActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The local panorama detail: 3D view, place edit through the place search, delete, upload to the map. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPanoDetailTest {
    @Before
    public void setUp() throws Exception {
        PaiServer.start(0);
    }

    @After
    public void tearDown() {
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    private PanoDetailActivity openDetail(PhotoFileModel pano) {
        // The detail screen reads the panorama from the model extra.
        return open(PanoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PanoDetailActivity.class).putExtra("model", pano));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks a row of the detail screen's "more" menu: 0 edits the place, 1 deletes. */
    private static void pickMore(PanoDetailActivity detail, int item) {
        detail.findViewById(R.id.panodetail_top_more).performClick();
        // The more button shows a PopupWindow, and the latest popup the application shadow saw is
        // that menu. Clicking the row view its adapter builds picks the item.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) menu.getContentView().findViewById(R.id.pulldown_list_id);
        rows.getAdapter().getView(item, null, rows).performClick();
    }

    /** Hands the result a finished screen set to the screen that started it. */
    private static void returnResult(Activity from, Activity to, ShadowActivity.IntentForResult started) {
        // The result code and data are read from the finished activity's shadow and delivered with
        // the original request intent, so the receiving screen sees its own request.
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void detail_editsThePlaceThroughThePlaceSearch_andSavesItToTheDatabase() throws Exception {
        // Panorama 21 is stored with the given place and comment, and the location text shows the
        // full address for that place.
        PanoDetailActivity detail = openDetail(storePanorama(21, 0, 100, "颐和园", "东宫门"));
        assertEquals("北京市海淀区颐和园", text(detail, R.id.tv_panodetail_location));
        assertEquals("东宫门", text(detail, R.id.tv_panodetail_describe));

        pickMore(detail, 0);
        ShadowActivity.IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
        EditPoiActivity edit = open(EditPoiActivity.class, toEdit.intent);
        edit.findViewById(R.id.poi_edit_location_container).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(SearchPoiActivity.class.getName(), toSearch.intent.getComponent().getClassName());

        final SearchPoiActivity search = open(SearchPoiActivity.class, toSearch.intent);
        ((EditText) search.findViewById(R.id.search_et)).setText("天安");
        // The search runs after typing, so the main looper is advanced 400 ms to let it fire. The
        // results then arrive asynchronously and are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        final ListView places = (ListView) search.findViewById(R.id.search_lv);
        waitFor(() -> places.getAdapter().getCount() > 0
                && "天安门".equals(((TextView) places.getAdapter().getView(0, null, places)
                .findViewById(R.id.search_lv_item_name)).getText().toString()));
        // Clicking the first place finishes the search with it as the result, which returnResult
        // then hands to the edit screen.
        places.getAdapter().getView(0, null, places).performClick();
        assertTrue(search.isFinishing());
        returnResult(search, edit, toSearch);
        assertEquals("天安门", text(edit, R.id.poi_edit_location_tv));

        ((EditText) edit.findViewById(R.id.poi_edit_comments_et)).setText("城楼");
        // Saving finishes the edit screen, and its result updates the detail screen's address and
        // comment. The database write is awaited because it lands later.
        edit.findViewById(R.id.topbar_save).performClick();
        returnResult(edit, detail, toEdit);
        assertEquals("北京市东城区天安门", text(detail, R.id.tv_panodetail_location));
        assertEquals("城楼", text(detail, R.id.tv_panodetail_describe));
        waitFor(() -> "天安门".equals(DatabaseManager.getInstance().findTaskById(21).getPoiInfo().getName()));
        assertEquals("城楼", DatabaseManager.getInstance().findTaskById(21).getPoiInfo().getComment());
    }

    @Test
    public void placeSearch_withAnEmptyKey_listsThePlacesTheServerRecommendsNearby() throws Exception {
        // The place comes from the stored panorama, so the search starts with that place's name
        // and coordinates.
        PoiInfo place = storePanorama(25, 0, 100, "颐和园", "东宫门").getPoiInfo();
        Activity host = open(Activity.class, null);
        // A bare Activity acts as the caller, so EditPoiActivity is started for a result without
        // any detail screen.
        EditPoiActivity.start(host, place, false);
        EditPoiActivity edit = open(EditPoiActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
        edit.findViewById(R.id.poi_edit_location_container).performClick();
        SearchPoiActivity search = open(SearchPoiActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
        // No key is typed; advancing the looper lets the search for the empty key run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The expected places are read from the server's own geocode data for the place's
        // "lat,lng" string. The adapter must hold exactly those places plus the current one, so
        // the test does not hard-code the list.
        JSONArray near = PaiServer.store().geocode(place.getLat() + "," + place.getLng())
                .getJSONObject("result").getJSONArray("pois");
        final ListView places = (ListView) search.findViewById(R.id.search_lv);
        waitFor(() -> places.getAdapter().getCount() == near.length() + 1);
        // the current place leads, the server's places near it follow in its order
        assertEquals(place.getName(), placeName(places, 0));
        for (int i = 0; i < near.length(); i++) {
            assertEquals(near.getJSONObject(i).getString("name"), placeName(places, i + 1));
        }
    }

    private static String placeName(ListView places, int row) {
        return ((TextView) places.getAdapter().getView(row, null, places).findViewById(R.id.search_lv_item_name))
                .getText().toString();
    }

    @Test
    public void detail_deletesThePanoramaFileAndRow_andTheAlbumDropsIt() throws Exception {
        PhotoFileModel pano = storePanorama(22, 0, 100, "颐和园", "东宫门");
        // MainActivity is opened first to record the album's row count, which must drop by one
        // after the delete.
        MainActivity main = open(MainActivity.class, null);
        ListView album = (ListView) main.findViewById(R.id.album_list);
        // the photos load off the main thread
        waitFor(() -> album.getAdapter().getCount() > 1);
        // The count taken after the wait is the baseline for the check after deletion.
        int rows = album.getAdapter().getCount();
        PanoDetailActivity detail = openDetail(pano);
        pickMore(detail, 1);
        // Menu item 1 asks for confirmation in an AlertDialog. Its positive button deletes, and
        // idling the main looper runs the posted work before the checks.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(pano.getFilePath()).exists());
        // After deletion, reading the task back gives task id 0, which the test takes as the row
        // being gone.
        assertEquals(0, DatabaseManager.getInstance().findTaskById(22).getTaskId());
        assertTrue(detail.isFinishing());
        assertEquals(rows - 1, album.getAdapter().getCount());
    }

    /** Starts the upload as the user does: the upload icon, then the edit screen's upload button. */
    private void startUpload(PanoDetailActivity detail) {
        // The upload icon opens EditPoiActivity for a result. checkedPerformClick fails when the
        // upload button cannot be clicked, whereas performClick would run regardless.
        detail.findViewById(R.id.iv_panodetail_uploadstate).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
        EditPoiActivity edit = open(EditPoiActivity.class, toEdit.intent);
        shadowOf((View) edit.findViewById(R.id.poi_edit_upload_btn)).checkedPerformClick();
        returnResult(edit, detail, toEdit);
    }

    @Test
    public void upload_sendsThePanoramaToTheServer_andShowsItsAuditState() throws Exception {
        // Upload needs a session, so signIn runs first.
        signIn();
        final PhotoFileModel pano = storePanorama(23, 0, 100, "颐和园", "东宫门");
        final PanoDetailActivity detail = openDetail(pano);
        startUpload(detail);
        // The dialog is captured right away so the same dialog is the one checked at the end.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> detail.findViewById(R.id.tv_panodetail_state).getVisibility() == View.VISIBLE);

        // The bytes sent in the data part must equal the panorama file on disk, and the later sync
        // request must carry the stored place name.
        assertArrayEquals(Files.readAllBytes(new File(pano.getFilePath()).toPath()),
                PaiServer.requests("upload").get(0).files.get("data"));
        PaiServer.Received sync = PaiServer.requests("pai/appupload").get(0);
        assertEquals("颐和园", sync.params.get("poi_name"));
        // The job id the database stored for task 23 is looked up on the server, which must report
        // status 4 for it.
        String jobId = DatabaseManager.getInstance().getJobId(23);
        assertEquals(4, PaiServer.store().jobStatus(jobId));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bn_upload_successconfirm).getVisibility());
    }

    @Test
    public void upload_refusedByTheServer_showsTheFailureAndNoSuccess() throws Exception {
        signIn();
        PhotoFileModel pano = storePanorama(24, 0, 100, "颐和园", "东宫门");
        // An unknown pano id makes the server refuse the sync, which should bring up the retry
        // button.
        DatabaseManager.getInstance().setPanoId(24, "pano-unknown");
        PanoDetailActivity detail = openDetail(pano);
        startUpload(detail);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.bn_upload_retry).getVisibility() == View.VISIBLE);
        // the retry is refused again, and sending the request is not taken for its success
        dialog.findViewById(R.id.bn_upload_retry).performClick();
        // The wait needs both a second appupload request and the retry button showing again, so a
        // refused retry does not count as success.
        waitFor(() -> PaiServer.requests("pai/appupload").size() == 2
                && dialog.findViewById(R.id.bn_upload_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.bn_upload_successconfirm).getVisibility());
    }
}
