/*
 * Runs MyTaskActivity and UserUploadActivity against PaiServer, whose data the tests extend or
 * change directly through TasksTestSupport.server. The my-tasks test claims every nearby open job
 * and commits one. It then checks the first page of ten tasks and a pull-up from the list's bottom
 * that requests page 1 and grows the adapter to 13. Other tests cover the empty view shown
 * offline, a user's uploaded albums and counts, and a tap on an album after the header was dragged
 * smaller. The last checks that HeadIconLoader recycles the shown bitmap only after a new one has
 * replaced it. The tall screen qualifier gives the lists room to lay out their rows.
 */
package com.baidu.panocam.tasks;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.libs.LibsTestSupport.waitForMainThreadWork;
import static com.baidu.panocam.tasks.TasksTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.album.AlbumTestSupport;
import com.baidu.panocam.app.activity.task.list.TaskListAdapter;
import com.baidu.panocam.app.activity.task.model.PhotoItem;
import com.baidu.panocam.app.activity.task.mytask.MyTaskActivity;
import com.baidu.panocam.app.activity.task.upload.HeadIconLoader;
import com.baidu.panocam.app.activity.task.upload.UserUploadActivity;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshListView;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.stub.PaiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** My tasks and a user's uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TasksMineTest {
    @Before
    public void setUp() throws Exception {
        TasksTestSupport.start();
    }

    @After
    public void tearDown() {
        // Also stops the server and clears PaiServer.DATA_PROPERTY, so data swapped in by
        // startWithMoreTasks does not reach the next test.
        LibsTestSupport.closeAll();
        PaiServer.stop();
        System.clearProperty(PaiServer.DATA_PROPERTY);
    }

    /** The stand-in server's data set with three more open tasks, so that a user can hold two pages of them. */
    private void startWithMoreTasks() throws Exception {
        // The data set is read from the default folder, edited, and served again under the same
        // file name.
        File dataset = new File(PaiServer.DEFAULT_DATA, "dataset.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataset.toPath()), StandardCharsets.UTF_8));
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 1; i <= 3; i++) {
            // Each copy is made by reparsing the first job's JSON text, so changing its id and
            // name leaves the first job untouched; "1100" + i gives ids 11001, 11002 and 11003.
            JSONObject job = new JSONObject(jobs.getJSONObject(0).toString());
            jobs.put(job.put("job_id", "1100" + i).put("name", "加开任务" + i));
        }
        AlbumTestSupport.startServerWith("dataset.json", data.toString());
    }

    /**
     * Drags upward from 20 px above the list's bottom: down, a 40 px move, a 300 px move, then
     * release at that height, at the list's horizontal middle; the pull-to-refresh view takes this
     * as a request for the next page.
     */
    private static void pullUp(PullToRefreshListView view) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2, y = view.getHeight() - 20;
        int[][] moves = {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y - 40}, {MotionEvent.ACTION_MOVE, y - 300},
                {MotionEvent.ACTION_UP, y - 300}};
        for (int[] m : moves) {
            // The first argument is read before t += 10 runs, so each event's down time is the
            // previous event's time and its event time is 10 ms later: t0 and t0+10, then t0+10
            // and t0+20.
            MotionEvent e = MotionEvent.obtain(t, t += 10, m[0], x, m[1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void myTasksListsClaimedAndCommittedTasksAndLoadsMoreByPull() throws Exception {
        startWithMoreTasks();
        // Claims every nearby open job directly on the server, not through the app, so the list
        // starts with known content.
        JSONArray open = TasksTestSupport.server("getnearjob", "point", "116.411,39.909").getJSONArray("data");
        for (int i = 0; i < open.length(); i++) {
            TasksTestSupport.server("appclaimjob", "job_id", open.getJSONObject(i).getString("job_id"));
        }
        TasksTestSupport.uploadTaskPhoto("10003", "北大西门");
        TasksTestSupport.server("appsubmitjob", "job_id", "10003");
        // 12 claimed, one of them committed, and the passed task 10006 of the data set: two pages.
        assertEquals(13, TasksTestSupport.server("apppersonaljoblist", "page", "0").getJSONObject("data")
                .getJSONObject("job").getJSONObject("jobcount").getInt("totalcount"));

        MyTaskActivity activity = open(MyTaskActivity.class, null);
        final PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.lv_mytask_list);
        final ListView list = view.getRefreshableView();
        // The list adapter also counts the header and footer, so 12 means the 10 tasks of page 0
        // have arrived.
        waitFor(() -> list.getAdapter().getCount() == 12);
        TaskListAdapter tasks = (TaskListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, tasks.getCount());
        // Task 10003, claimed and then committed, has state 4, and the first row has state 2; the
        // passed task 10006, state 10, appears only once page 1 is loaded.
        assertEquals(4, tasks.findTaskByJobId("10003").getState());
        assertEquals(2, tasks.getTaskAt(0).getState());

        pullUp(view);
        waitFor(() -> tasks.getCount() == 13);
        // The second personal-list request asks for page 1.
        assertEquals("1", PaiServer.requests("apppersonaljoblist").get(1).params.get("page"));
        assertEquals(10, tasks.findTaskByJobId("10006").getState());
    }

    @Test
    public void myTasksOfflineShowsTheNoNetworkView() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity must show its no-network text and refresh button
        // and send no list request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MyTaskActivity activity = open(MyTaskActivity.class, null);
        ShadowLooper.idleMainLooper();
        assertEquals("当前网络不可用，请稍候重试", text(activity.getWindow().getDecorView(), R.id.tv_empty_view_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_empty_refresh).getVisibility());
        assertEquals(0, PaiServer.requests("apppersonaljoblist").size());
    }

    @Test
    public void aUsersUploadsListTheAlbumsTheServerHoldsForThem() throws Exception {
        // A plain Activity is the caller for start, so the intent that start builds can be
        // captured and opened.
        android.app.Activity host = open(android.app.Activity.class, null);
        UserUploadActivity.start(host, TasksTestSupport.UID);
        Intent intent = shadowOf(host).getNextStartedActivity();
        final UserUploadActivity activity = open(UserUploadActivity.class, intent);
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.user_upload_lv)).getRefreshableView();
        waitFor(() -> "拍客小王".equals(text(activity.getWindow().getDecorView(), R.id.user_upload_user_name)));
        // Three adapter items; the first album, 10006, is at position 1.
        waitFor(() -> list.getAdapter().getCount() == 3);
        PhotoItem album = (PhotoItem) list.getAdapter().getItem(1);
        assertEquals("10006", album.getJobId());
        assertEquals("颐和园", album.getName());
        // The work and view counts come from the server's data for this user: 3 and 56.
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.user_info_work_num));
        assertEquals("56", text(activity.getWindow().getDecorView(), R.id.user_info_look_num));
        assertEquals("getuserjob", PaiServer.requests("getuserjob").get(0).qt());
        // The request goes out with qt getuserjob and the user's id as pai_uid.
        assertEquals(TasksTestSupport.UID, PaiServer.requests("getuserjob").get(0).params.get("pai_uid"));
    }

    @Test
    public void aUsersUploadsOpensAnAlbumTappedAfterTheHeaderWasDragged() throws Exception {
        android.app.Activity host = open(android.app.Activity.class, null);
        UserUploadActivity.start(host, TasksTestSupport.UID);
        final UserUploadActivity activity = open(UserUploadActivity.class, shadowOf(host).getNextStartedActivity());
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.user_upload_lv)).getRefreshableView();
        // Also waits for three laid-out child views, because the touches below need real row
        // positions.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        final View header = activity.findViewById(R.id.user_upload_header_content);
        // Recorded before the drag, so the shrinking of the header can be detected.
        final int headerHeight = header.getHeight();
        // Drags the header up into title mode, then taps the first album.
        touch(list, new int[][] {{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 590},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}});
        waitFor(() -> header.getHeight() < headerHeight);
        // The first album's row, child 1; y is its vertical middle in list coordinates.
        View row = list.getChildAt(1);
        int y = row.getTop() + row.getHeight() / 2;
        // A down and an up at the same point, 10 ms apart, form a tap.
        touch(list, new int[][] {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_UP, y}});
        // Advancing the main looper's clock by a second lets any delayed click handling run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Mapping a missing intent to null turns that case into a plain assertion failure rather
        // than a NullPointerException.
        assertEquals(com.baidu.panocam.app.activity.detail.AlbumDetailActivity.class.getName(),
                next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void aUsersNewHeadIconFreesTheOldOneOnlyOnceItIsShown() throws Exception {
        // Two 8x8 bitmaps are saved under the big head-icon path as "first" and "second", the
        // names passed to load below.
        BitmapUtil.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ProfileManager.bigHeadIconPath, "first");
        BitmapUtil.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ProfileManager.bigHeadIconPath, "second");
        final ImageView head = new ImageView(RuntimeEnvironment.getApplication());
        HeadIconLoader loader = new HeadIconLoader();
        loader.load(new Handler(), "first", head, 0);
        waitFor(() -> head.getDrawable() != null);
        // Kept so its recycled state can be checked while it is still on screen and after it is
        // replaced.
        final Bitmap first = ((BitmapDrawable) head.getDrawable()).getBitmap();
        loader.load(new Handler(), "second", head, 0);
        // the second icon waits for the main thread, while the view still draws the first
        waitForMainThreadWork();
        // The view still draws the first bitmap, so it must not be recycled yet.
        assertFalse(first.isRecycled());
        waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap() != first);
        // Once the second icon is shown, the first bitmap is recycled.
        assertTrue(first.isRecycled());
    }

    /**
     * Sends the given action and y pairs at the view's horizontal middle, timed like pullUp with
     * 10 ms between events.
     */
    private static void touch(View view, int[][] moves) {
        long t = SystemClock.uptimeMillis();
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t += 10, m[0], view.getWidth() / 2, m[1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
