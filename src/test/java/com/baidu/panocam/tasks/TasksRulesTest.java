/*
 * Runs task screens against PaiServer to check rules and failure paths. These are: a claim refused
 * because another account took the task first; a pressed button's ripple drawn before its text; my
 * tasks with the server unreachable; ChoosePicActivity keeping to a task's minimum and maximum
 * picture counts; and TaskUploadActivity requiring a comment on each photo before uploading. They
 * also cover the place search history shown offline, city index marks matching the list's section
 * headers, and a place picked after a failed location fix still loading nearby tasks. Several
 * tests build their intent through the target's static start method on a plain host and open it
 * from the host's started-activity queue.
 */
package com.baidu.panocam.tasks;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.tasks.TasksTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.album.AlbumTestSupport;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.city.ChooseCityActivity;
import com.baidu.panocam.app.activity.city.CityCache;
import com.baidu.panocam.app.activity.pic.ChoosePicActivity;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.poi.search.SearchTaskPoiActivity;
import com.baidu.panocam.app.activity.task.detail.TaskDetailActivity;
import com.baidu.panocam.app.activity.task.list.TaskListAdapter;
import com.baidu.panocam.app.activity.task.model.TaskDto;
import com.baidu.panocam.app.activity.task.mytask.MyTaskActivity;
import com.baidu.panocam.app.activity.task.upload.TaskUploadActivity;
import com.baidu.panocam.app.adapter.TaskUploadAdapter;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules and error paths the task jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TasksRulesTest {

    @Before
    public void setUp() throws Exception {
        TasksTestSupport.start();
    }

    @After
    public void tearDown() {
        // Closes every activity the test opened and stops the server, so the next setUp starts
        // fresh.
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    /**
     * A bare Activity serves as the caller for the start methods whose intents the tests capture.
     */
    private static Activity host() {
        return open(Activity.class, null);
    }

    @Test
    public void aClaimTheServerRefusesShowsItsMessageAndLeavesTheTaskOpen() throws Exception {
        // The shown place name means task 10002 has finished loading.
        final TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent().putExtra("jobId", "10002"));
        waitFor(() -> "景山公园".equals(text(detail.getWindow().getDecorView(), R.id.tvPoiName)));
        // Another user takes the task first.
        PaiServer.store().handle("appclaimjob", new HashMap<String, String>() {{ put("job_id", "10002"); }},
                "seed-bduss-1002");
        // The claim now targets a job the seeded account already holds, so the server refuses it;
        // the page shows the server's message, the red dot stays visible and the bottom bar stays
        // hidden.
        detail.findViewById(R.id.tvReceiveTask).performClick();
        waitFor(() -> "任务已被领取".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iconRedDot).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void aPressedButtonsRippleIsDrawnUnderItsText() throws Exception {
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent().putExtra("jobId", "10002"));
        View back = detail.findViewById(R.id.tvBack);
        // A down event at 5,5 with no release leaves the button pressed, so drawing it includes
        // the ripple.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        back.dispatchTouchEvent(down);
        down.recycle();
        final List<String> drawn = new ArrayList<String>();
        // The recording canvas logs each circle as "ripple" and each text call as "text", in
        // order. It overrides every drawText and drawTextRun variant, so text is logged whichever
        // one the view uses, and the first entry shows what was painted first.
        back.draw(new Canvas(Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add("ripple");
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                drawn.add("text");
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add("text");
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.add("text");
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.add("text");
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                    float x, float y, boolean isRtl, Paint paint) {
                drawn.add("text");
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                    float x, float y, boolean isRtl, Paint paint) {
                drawn.add("text");
            }
        });
        // A ripple drawn before any text lies underneath it.
        assertEquals("ripple", drawn.get(0));
        assertTrue(drawn.contains("text"));
    }

    @Test
    public void myTasksThatFailToLoadSayWhyAndStopLoading() throws Exception {
        // The server cannot be reached.
        PaiServer.stop();
        open(MyTaskActivity.class, null);
        // The failed load must end with an error toast, and the last dialog shown must already be
        // dismissed.
        waitFor(() -> "获取我的任务出错".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The picture chooser of task 10001 as the task's page opens it, with the task's limits. */
    private static ChoosePicActivity chooser(int minCount, int maxCount) {
        // Sets only what the chooser needs here: the task id, its place name, and the picture
        // limits.
        TaskDto dto = new TaskDto();
        dto.setTaskId("10001");
        dto.setName("北京饭店");
        dto.setMinCount(minCount);
        dto.setMaxCount(maxCount);
        Activity host = host();
        ChoosePicActivity.start(host, dto);
        return open(ChoosePicActivity.class, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void picturesAreChosenWithinTheTasksLimits() throws Exception {
        // Two stored panoramas for the same place give the grid two cells.
        AlbumTestSupport.storePanorama(201L, 0, 100, "北京饭店", "一");
        AlbumTestSupport.storePanorama(202L, 0, 100, "北京饭店", "二");
        ChoosePicActivity choose = chooser(1, 1);
        final GridView grid = (GridView) choose.findViewById(R.id.choose_pic_gv);
        waitFor(() -> grid.getAdapter().getCount() == 2);

        // Too few: nothing goes on.
        choose.findViewById(R.id.topbar_done).performClick();
        // With nothing chosen and a minimum of 1, done shows the minimum toast and starts nothing.
        assertEquals("至少选择1张照片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        // The second picture is over the task's maximum and stays unchosen, also when its cell is bound again.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.choose_pic_gv_item_cb).performClick();
        // Fresh cells from getView show that the chosen state comes from the adapter's data, not
        // from a reused view.
        ImageView second = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.choose_pic_gv_item_cb);
        second.performClick();
        // With a maximum of 1, the counter stays at 1 after the second cell is clicked.
        assertEquals("1", text(choose.getWindow().getDecorView(), R.id.choose_pic_num_tv));
        ImageView first = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.choose_pic_gv_item_cb);
        // Check marks are compared by the drawable resource each was created from.
        assertEquals(R.drawable.choose_pic_check_on, shadowOf(first.getDrawable()).getCreatedFromResId());
        second = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.choose_pic_gv_item_cb);
        assertEquals(R.drawable.choose_pic_check_off, shadowOf(second.getDrawable()).getCreatedFromResId());

        choose.findViewById(R.id.topbar_done).performClick();
        Intent upload = shadowOf(choose).getNextStartedActivity();
        assertEquals(TaskUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload page receives the chosen pictures as the now extra, one item here.
        assertEquals(1, ((java.util.List<?>) upload.getSerializableExtra("now")).size());
    }

    @Test
    public void everyPhotoNeedsACommentBeforeTheUpload() throws Exception {
        // Task 10001 is claimed on the server before pictures are chosen for it.
        TasksTestSupport.server("appclaimjob", "job_id", "10001");
        AlbumTestSupport.storePanorama(301L, 0, 100, "北京饭店", null);
        ChoosePicActivity choose = chooser(1, 5);
        final GridView grid = (GridView) choose.findViewById(R.id.choose_pic_gv);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.choose_pic_gv_item_cb).performClick();
        choose.findViewById(R.id.topbar_done).performClick();
        final TaskUploadActivity upload = open(TaskUploadActivity.class, shadowOf(choose).getNextStartedActivity());

        // Without a comment, the upload click shows the edit prompt and sends no upload request.
        upload.findViewById(R.id.topbar_upload).performClick();
        assertEquals("请编辑图片信息", ShadowToast.getTextOfLatestToast());
        assertTrue(PaiServer.requests("upload").isEmpty());

        // A tap on the photo edits its comment.
        ExpandableListView list = (ExpandableListView) upload.findViewById(R.id.lv_taskupload_list);
        TaskUploadAdapter adapter = (TaskUploadAdapter) list.getExpandableListAdapter();
        // Builds the first photo's child view in GROUP_0_GREET and clicks it at its flat list
        // position, which opens the comment dialog.
        View row = adapter.getChildView(TaskUploadAdapter.GROUP_0_GREET, 0, true, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is the EditText itself.
        EditText comment = (EditText) shadowOf(dialog).getView();
        comment.setText("饭店大堂");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the positive button posted before the adapter's model is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("饭店大堂", adapter.getChild(TaskUploadAdapter.GROUP_0_GREET, 0).getComment());

        upload.findViewById(R.id.topbar_upload).performClick();
        waitFor(() -> PaiServer.requests("pai/appuploadpic").size() == 1);
        // The comment travels in the realname parameter of the appuploadpic request.
        assertEquals("饭店大堂", PaiServer.requests("pai/appuploadpic").get(0).params.get("realname"));
    }

    @Test
    public void theHistoryShowsOfflineWithoutANetworkWarning() throws Exception {
        PoiInfo place = new PoiInfo();
        place.setName("天坛公园");
        place.setAddress("北京市东城区");
        place.setCity("北京市");
        // One saved place forms the history; the list then has 3 items, with that place at
        // position 1.
        DatabaseManager.getInstance().saveSearchPoi(place);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the history must still show and no warning toast may appear.
        shadowOf(cm).setActiveNetworkInfo(null);

        CityPoi beijing = new CityPoi();
        beijing.setCity("北京市");
        Activity host = host();
        SearchTaskPoiActivity.start(host, beijing);
        SearchTaskPoiActivity search = open(SearchTaskPoiActivity.class, shadowOf(host).getNextStartedActivity());
        final ListView history = (ListView) search.findViewById(R.id.search_lv);
        waitFor(() -> history.getAdapter().getCount() == 3);
        assertEquals("天坛公园", text(history.getAdapter().getView(1, null, history), R.id.search_lv_item_name));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCityIndexHasEveryInitialWhenNoCityIsCurrent() throws Exception {
        // CityCache is static, so it is emptied before and after the test to avoid stale marks
        // passing between tests.
        CityCache.getCities().clear();
        CityCache.getMarks().clear();
        Activity host = host();
        // An empty current city, the case where every initial gets a mark.
        ChooseCityActivity.start(host, "");
        final ChooseCityActivity cities = open(ChooseCityActivity.class, shadowOf(host).getNextStartedActivity());
        final LinearLayout marks = (LinearLayout) cities.findViewById(R.id.city_list_mark_container);
        waitFor(() -> marks.getChildCount() > 0);
        // The first mark is B.
        assertEquals("B", text(marks.getChildAt(0), R.id.city_mark_item_tv));
        ListView list = (ListView) cities.findViewById(R.id.city_lv);
        // Counts rows whose section header is visible; every visible header must have exactly one
        // index mark.
        int headers = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            headers += row.findViewById(R.id.city_type_container).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(headers, marks.getChildCount());
        CityCache.getCities().clear();
        CityCache.getMarks().clear();
    }

    /**
     * Returns the showing dialog whose left button reads the choose-place text, which appears
     * after locating fails; null if there is none.
     */
    private static android.app.Dialog locateFailedDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dialog_left_tv) != null
                    && "选择地点".equals(text(d.getWindow().getDecorView(), R.id.dialog_left_tv))) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void aPlaceChosenAfterLocatingFailedStillLoadsItsTasks() throws Exception {
        // A fix at 0,0 counts as failed: the square asks for a place.
        TasksTestSupport.locateAt(0, 0);
        MainActivity main = open(MainActivity.class, null);
        // Opening the tasks tab starts locating, which fails at 0,0 and shows the dialog.
        main.findViewById(R.id.ll_bottom_task).performClick();
        waitFor(() -> locateFailedDialog() != null);
        // Choosing a place opens SearchTaskPoiActivity.
        locateFailedDialog().findViewById(R.id.dialog_left_tv).performClick();
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchTaskPoiActivity.class.getName(), searchIntent.getComponent().getClassName());

        CityPoi place = new CityPoi();
        place.setCity("广州市");
        place.setName("广州塔");
        place.setLocation(113.3245, 23.1066);
        // Returns the picked place under KEY_CITY_POI, as the search page does when it finishes.
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, new Intent().putExtra("KEY_CITY_POI", place));
        final ListView list = (ListView) main.findViewById(R.id.task_lv);
        // Tasks near the chosen coordinates load into the task list, and the first is 30001.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("30001", ((TaskListAdapter) list.getAdapter()).getTaskAt(0).getTaskId());
    }
}
