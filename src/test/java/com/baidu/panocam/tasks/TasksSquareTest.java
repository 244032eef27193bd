/*
 * Drives the task square of the main screen under Robolectric against the local PaiServer, with
 * user 1001 signed in and the device placed beside task 10001 by setUp. Robolectric only records
 * the activities that a click starts, so each test opens the next screen itself from the recorded
 * intent and hands results back with receiveResult. Claims, releases and commits are checked both
 * on screen and in the server's store, whose job status reads 2 after a claim, 1 after a release
 * and 4 after a commit. waitFor polls until a background answer has landed, so the assertions
 * after it see the updated views and adapters.
 */
package com.baidu.panocam.tasks;

import static com.baidu.libs.LibsTestSupport.open;
import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.tasks.TasksTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.city.ChooseCityActivity;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.search.SearchTaskPoiActivity;
import com.baidu.panocam.app.activity.task.detail.MapActivity;
import com.baidu.panocam.app.activity.task.detail.ShowShootDescActivity;
import com.baidu.panocam.app.activity.task.detail.TaskDetailActivity;
import com.baidu.panocam.app.activity.task.list.TaskListAdapter;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The task square: nearby tasks, claim and release, change city, search a place, a task's detail. */
@RunWith(RobolectricTestRunner.class)
public class TasksSquareTest {
    /**
     * Set only by openSquare; the history test never calls it, so all three fields stay null
     * there.
     */
    private MainActivity main;
    private ListView taskList;
    private TaskListAdapter tasks;

    /**
     * start must come first because it resets the process-wide helpers and the database and signs
     * the user in; the fix must be set before the square opens, since the list is ordered by
     * distance from it.
     */
    @Before
    public void setUp() throws Exception {
        TasksTestSupport.start();
        // The device stands at the Beijing Hotel, task 10001 of the data set.
        TasksTestSupport.locateAt(39.9090, 116.4110);
    }

    /**
     * JUnit runs this after every test, failed ones included, so the next setUp always gets a
     * server of its own.
     */
    @After
    public void tearDown() {
        LibsTestSupport.closeAll();
        PaiServer.stop();
    }

    /**
     * Both checks are needed because the adapter can still be null when the tab is clicked;
     * waiting for a row means every test starts from a loaded list.
     */
    private void openSquare() throws Exception {
        main = open(MainActivity.class, null);
        main.findViewById(R.id.ll_bottom_task).performClick();
        taskList = (ListView) main.findViewById(R.id.task_lv);
        waitFor(() -> taskList.getAdapter() != null && taskList.getAdapter().getCount() > 0);
        tasks = (TaskListAdapter) taskList.getAdapter();
    }

    /**
     * Passing a null convertView builds a new row each call, so the icon reflects the task's
     * current state and not a view drawn before the last claim or release.
     */
    private ImageView option(int position) {
        return (ImageView) tasks.getView(position, null, taskList).findViewById(R.id.task_lv_item_option);
    }

    /**
     * The loop compares neighbouring rows, so n rows give n-1 checks and equal distances pass; one
     * click on the row's option claims the task, a second releases it.
     */
    @Test
    public void nearbyTasksAreListedNearestFirstAndClaimedAndReleased() throws Exception {
        openSquare();
        assertEquals("10001", tasks.getTaskAt(0).getTaskId());
        assertEquals("北京饭店", text(tasks.getView(0, null, taskList), R.id.task_lv_item_tv_name));
        for (int i = 1; i < tasks.getCount(); i++) {
            assertTrue(tasks.getTaskAt(i - 1).getDistance() <= tasks.getTaskAt(i).getDistance());
        }

        option(0).performClick();
        waitFor(() -> tasks.getTaskAt(0).isTaken());
        assertEquals(2, PaiServer.store().jobStatus("10001"));
        // The personal job list is read straight from the server as user 1001, proving the claim
        // reached the server and not only the adapter.
        assertEquals("10001", TasksTestSupport.server("apppersonaljoblist", "page", "0").getJSONObject("data")
                .getJSONObject("job").getJSONArray("joblist").getJSONObject(0).getString("id"));
        // getCreatedFromResId compares the resource the drawable was loaded from, so the icon is
        // checked without comparing pixels.
        assertEquals(R.drawable.task_remove, shadowOf(option(0).getDrawable()).getCreatedFromResId());

        option(0).performClick();
        waitFor(() -> !tasks.getTaskAt(0).isTaken());
        assertEquals(1, PaiServer.store().jobStatus("10001"));
        assertEquals(R.drawable.task_add, shadowOf(option(0).getDrawable()).getCreatedFromResId());
    }

    /**
     * The path runs main screen, then the search screen (its title tapped), then the city chooser
     * (the search title tapped); each screen is opened by hand from the intent the click started.
     */
    @Test
    public void changingTheCityReloadsThatCitysTasks() throws Exception {
        openSquare();
        main.findViewById(R.id.topbar_title).performClick();
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        SearchTaskPoiActivity search = open(SearchTaskPoiActivity.class, searchIntent);

        search.findViewById(R.id.topbar_title).performClick();
        Intent cityIntent = shadowOf(search).getNextStartedActivity();
        ChooseCityActivity cities = open(ChooseCityActivity.class, cityIntent);
        final ListView cityList = (ListView) cities.findViewById(R.id.city_lv);
        waitFor(() -> cityList.getAdapter().getCount() > 0);
        // Only rows whose city_data_container is visible are matched, and the loop stops at the
        // first match; if no row matches, nothing is clicked and the isFinishing check fails.
        for (int i = 0; i < cityList.getAdapter().getCount(); i++) {
            View row = cityList.getAdapter().getView(i, null, cityList);
            if (row.findViewById(R.id.city_data_container).getVisibility() == View.VISIBLE
                    && text(row, R.id.city_lv_item_tv_name).equals("上海市")) {
                row.performClick();
                break;
            }
        }
        assertTrue(cities.isFinishing());
        // The chooser's own intent is passed as the request, so the search screen can match the
        // result to the request it started.
        shadowOf(search).receiveResult(cityIntent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        // The title is expected with a trailing space, exactly as the screen writes it.
        assertEquals("上海市 ", text(search.getWindow().getDecorView(), R.id.topbar_title));

        // A place of the chosen city: the search lists it first, and picking it reloads the square
        // with the tasks nearest to it (20002 beside the Bund; 20001 there is taken).
        ((EditText) search.findViewById(R.id.search_et)).setText("外滩");
        final ListView places = (ListView) search.findViewById(R.id.search_lv);
        waitFor(() -> places.getAdapter().getCount() > 0);
        // The first row is the keyword's top place, and the click finishes the search screen with
        // that place as its result.
        places.getAdapter().getView(0, null, places).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The first row changing from 10001 to 20002 is the sign that the reload finished.
        waitFor(() -> "20002".equals(tasks.getTaskAt(0).getTaskId()));
        List<PaiServer.Received> near = PaiServer.requests("getnearjob");
        // The point is written longitude first: 121.49 can only be a longitude, being above 90,
        // and 31.24 the latitude.
        assertEquals("121.49,31.24", near.get(near.size() - 1).params.get("point"));
    }

    /**
     * The search screen is opened from a bare Activity through its static start, so the square
     * never loads; the CityPoi carries only the city.
     */
    @Test
    public void aPlaceIsSearchedPickedAndShownAgainFromTheHistory() throws Exception {
        Activity host = open(Activity.class, null);
        CityPoi beijing = new CityPoi();
        beijing.setCity("北京市");
        SearchTaskPoiActivity.start(host, beijing);
        Intent intent = shadowOf(host).getNextStartedActivity();
        SearchTaskPoiActivity search = open(SearchTaskPoiActivity.class, intent);
        ((EditText) search.findViewById(R.id.search_et)).setText("天安门");
        final ListView places = (ListView) search.findViewById(R.id.search_lv);
        // The history that the screen loads on opening may show first; the keyword's places follow.
        waitFor(() -> places.getAdapter().getCount() > 0
                && "天安门".equals(text(places.getAdapter().getView(0, null, places), R.id.search_lv_item_name)));
        View row = places.getAdapter().getView(0, null, places);
        row.performClick();
        // The picked place comes back under KEY_CITY_POI, and its coordinates must match the
        // search row to within 1e-6.
        CityPoi picked = shadowOf(search).getResultIntent().getParcelableExtra("KEY_CITY_POI");
        assertEquals("天安门", picked.getName());
        assertEquals(39.9087, picked.getLat(), 1e-6);
        assertEquals(116.3975, picked.getLng(), 1e-6);

        // An empty search lists the locate row, the places picked before, and the row that clears them.
        waitFor(() -> DatabaseManager.getInstance().loadRecentPoiHistory().size() == 1);
        SearchTaskPoiActivity again = open(SearchTaskPoiActivity.class, intent);
        final ListView history = (ListView) again.findViewById(R.id.search_lv);
        // Three rows are the locate row, the single place picked before and the clearing row,
        // which puts the place at index 1.
        waitFor(() -> history.getAdapter().getCount() == 3);
        assertEquals("天安门", text(history.getAdapter().getView(1, null, history), R.id.search_lv_item_name));
    }

    /**
     * Clicking the first row of the square opens its detail; the address row leads to the map
     * screen and the shoot description row to the time rules.
     */
    @Test
    public void aTaskIsClaimedReleasedAndCommittedFromItsDetail() throws Exception {
        openSquare();
        tasks.getView(0, null, taskList).performClick();
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        final TaskDetailActivity detail = open(TaskDetailActivity.class, detailIntent);
        waitFor(() -> "北京饭店".equals(text(detail.getWindow().getDecorView(), R.id.tvPoiName)));
        assertEquals("北京市东城区东长安街33号", text(detail.getWindow().getDecorView(), R.id.tvTaskAddress));
        detail.findViewById(R.id.taskAddressContainer).performClick();
        Intent mapIntent = shadowOf(detail).getNextStartedActivity();
        // The map intent's extras must carry the task's position to within 1e-4.
        assertEquals(39.909, mapIntent.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(116.411, mapIntent.getDoubleExtra("lng", 0), 1e-4);
        MapActivity map = open(MapActivity.class, mapIntent);
        assertEquals("北京饭店", text(map.getWindow().getDecorView(), R.id.map_name));
        detail.findViewById(R.id.shootDescView).performClick();
        ShowShootDescActivity desc = open(ShowShootDescActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("领取后7天内完成", text(desc.getWindow().getDecorView(), R.id.tvTimeRequirement));

        // The same button claims and then releases; bottomBar shows only while the task is
        // claimed.
        detail.findViewById(R.id.tvReceiveTask).performClick();
        waitFor(() -> PaiServer.store().jobStatus("10001") == 2);
        waitFor(() -> detail.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);

        detail.findViewById(R.id.tvReceiveTask).performClick();
        waitFor(() -> PaiServer.store().jobStatus("10001") == 1);
        waitFor(() -> detail.findViewById(R.id.bottomBar).getVisibility() == View.GONE);

        // Claimed again with one photo on the server (the task needs one), the task is committed.
        detail.findViewById(R.id.tvReceiveTask).performClick();
        waitFor(() -> PaiServer.store().jobStatus("10001") == 2);
        // The photo is added straight on the server, which the open detail does not see, so a new
        // detail is opened from the same intent to load it.
        TasksTestSupport.uploadTaskPhoto("10001", "饭店大堂");
        final TaskDetailActivity again = open(TaskDetailActivity.class, detailIntent);
        // Commit becomes enabled only once the reloaded detail knows the claimed task has its one
        // photo.
        waitFor(() -> again.findViewById(R.id.btnCommit).isEnabled());
        again.findViewById(R.id.btnCommit).performClick();
        // After the commit the status reads 4 and the commit button is disabled again.
        waitFor(() -> PaiServer.store().jobStatus("10001") == 4);
        waitFor(() -> !again.findViewById(R.id.btnCommit).isEnabled());
        // The receive button goes only when the detail reloaded after the commit answers.
        waitFor(() -> again.findViewById(R.id.tvReceiveTask).getVisibility() != View.VISIBLE);
    }
}
