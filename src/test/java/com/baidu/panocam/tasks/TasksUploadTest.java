/*
 * Covers the photo upload of a claimed task: setUp claims job 10001 on the server for user 1001
 * and stores panoramas 101 and 102 locally, and chooseBothPhotos walks from the task's detail
 * through the photo chooser to the upload screen. One test uploads both photos and commits the
 * task; the other removes the active network so the upload cannot start, then restores it and
 * retries. Results are checked in the upload adapter's groups, in which views show, in the
 * server's photo list and upload requests, and in the local database's links from each panorama to
 * the job.
 */
package com.baidu.panocam.tasks;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.tasks.TasksTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.album.AlbumTestSupport;
import com.baidu.panocam.app.activity.pic.ChoosePicActivity;
import com.baidu.panocam.app.activity.task.detail.TaskDetailActivity;
import com.baidu.panocam.app.activity.task.upload.TaskUploadActivity;
import com.baidu.panocam.app.adapter.TaskUploadAdapter;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A claimed task's photos: chosen, uploaded with progress, retried and committed. */
@RunWith(RobolectricTestRunner.class)
public class TasksUploadTest {
    /**
     * The task shared by setUp, serverPhotos and chooseBothPhotos.
     */
    private static final String JOB = "10001";

    @Before
    public void setUp() throws Exception {
        TasksTestSupport.start();
        // The claim is made on the server before any screen opens, so the detail loads in the
        // claimed state with its upload button shown.
        TasksTestSupport.server("appclaimjob", "job_id", JOB);
        AlbumTestSupport.storePanorama(101L, 0, 100, "北京饭店", "饭店大堂");
        AlbumTestSupport.storePanorama(102L, 0, 100, "北京饭店", "饭店门口");
    }

    @After
    public void tearDown() {
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    /**
     * Asks the server for the job's state as user 1001 and returns its pics array, whose length
     * counts the photos attached to the job.
     */
    private static JSONArray serverPhotos() throws Exception {
        return TasksTestSupport.server("appjobst", "job_id", JOB).getJSONObject("data").getJSONArray("pics");
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** From the task's detail page to the upload page with both photos chosen. */
    private TaskUploadActivity chooseBothPhotos() throws Exception {
        final TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent().putExtra("jobId", JOB));
        // The bottom bar shows only once the detail has loaded the claimed state, and btnUpload
        // sits in it, so the click waits for that.
        waitFor(() -> detail.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnUpload).performClick();
        Intent chooseIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChoosePicActivity.class.getName(), chooseIntent.getComponent().getClassName());

        ChoosePicActivity choose = open(ChoosePicActivity.class, chooseIntent);
        final GridView grid = (GridView) choose.findViewById(R.id.choose_pic_gv);
        // Two cells are the two panoramas stored in setUp; each cell's checkbox is clicked to
        // choose it, and the counter must then read 2.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.choose_pic_gv_item_cb).performClick();
        }
        assertEquals("2", text(choose.getWindow().getDecorView(), R.id.choose_pic_num_tv));
        choose.findViewById(R.id.topbar_done).performClick();
        Intent uploadIntent = shadowOf(choose).getNextStartedActivity();
        return open(TaskUploadActivity.class, uploadIntent);
    }

    /**
     * The upload list is an ExpandableListView; its adapter keeps the photos waiting in
     * GROUP_0_GREET and the uploaded ones in GROUP_1_UPLOADED.
     */
    private static TaskUploadAdapter adapter(TaskUploadActivity upload) {
        ExpandableListView list = (ExpandableListView) upload.findViewById(R.id.lv_taskupload_list);
        return (TaskUploadAdapter) list.getExpandableListAdapter();
    }

    @Test
    public void twoChosenPhotosAreUploadedWithProgressAndTheTaskCommitted() throws Exception {
        final TaskUploadActivity upload = chooseBothPhotos();
        assertEquals("北京饭店", text(upload.getWindow().getDecorView(), R.id.tv_taskupload_address));
        // Before any upload both chosen photos sit in the waiting group.
        assertEquals(2, adapter(upload).getChildrenCount(TaskUploadAdapter.GROUP_0_GREET));

        upload.findViewById(R.id.topbar_upload).performClick();
        // The commit button shows only when the upload run ends, so it is the signal to start
        // checking results.
        waitFor(() -> upload.findViewById(R.id.topbar_commit).getVisibility() == View.VISIBLE);
        assertEquals(2, serverPhotos().length());
        // Two upload requests, one per photo, show that no photo was sent twice.
        assertEquals(2, PaiServer.requests("upload").size());
        assertEquals(2, adapter(upload).getSuccessCount());
        assertEquals("上传完成", adapter(upload).getChild(TaskUploadAdapter.GROUP_1_UPLOADED, 0).getStateText());
        assertEquals("(2/2)", text(upload.getWindow().getDecorView(), R.id.tv_taskupload_progress));
        // The local database links panorama 101 to the job and gives 102 a server pano id after
        // the upload.
        assertEquals(JOB, DatabaseManager.getInstance().getJobId(101L));
        assertNotNull(DatabaseManager.getInstance().getPanoId(102L));

        upload.findViewById(R.id.topbar_commit).performClick();
        waitFor(upload::isFinishing);
        // Committing finishes the upload screen and sets the job's status on the server to 4.
        assertEquals(4, PaiServer.store().jobStatus(JOB));
    }

    @Test
    public void anUploadThatCannotStartFailsAndIsRetried() throws Exception {
        final TaskUploadActivity upload = chooseBothPhotos();
        // The active network is saved first so it can be restored for the retry; a null network
        // leaves the device with no active connection.
        android.net.NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        upload.findViewById(R.id.topbar_upload).performClick();
        waitFor(() -> upload.findViewById(R.id.tv_taskupload_refresh_upload).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter(upload).getSuccessCount());
        // A failed photo stays in the waiting group with the failed state text, and the server
        // holds none.
        assertEquals("上传失败", adapter(upload).getChild(TaskUploadAdapter.GROUP_0_GREET, 0).getStateText());
        assertEquals(0, serverPhotos().length());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // With the network back, the retry button uploads both photos again, and the success panel
        // shows once both succeed.
        upload.findViewById(R.id.tv_taskupload_refresh_upload).performClick();
        waitFor(() -> adapter(upload).getSuccessCount() == 2);
        waitFor(() -> upload.findViewById(R.id.rl_taskupload_success).getVisibility() == View.VISIBLE);
        assertEquals(2, serverPhotos().length());
        // After a full retry the retry button hides and the commit button shows, as after a
        // first-time success.
        assertFalse(upload.findViewById(R.id.tv_taskupload_refresh_upload).getVisibility() == View.VISIBLE);
        assertTrue(upload.findViewById(R.id.topbar_commit).getVisibility() == View.VISIBLE);
    }
}
