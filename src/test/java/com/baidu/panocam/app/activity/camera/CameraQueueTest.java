/*
 * Checks how the stitch service turns StitchUpdateEvent posts into album rows and PhotoHolder
 * events, with Robolectric instrumenting the service package. Each test instance gets its own task
 * id. startService submits that id to ReStitchHelper, pumps the service and registers a Recorder
 * on EventBus, which logs the progress and status of each PhotoHolder for the task. Most tests
 * first call openRow, which posts the event that creates the album row and seeds the Recorder with
 * the row's starting state. Updates then go through post, which idles the main looper so every
 * handler has run before any assertion.
 */
package com.baidu.panocam.app.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.AlbumAdapter;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.event.StitchUpdateEvent;
import com.baidu.panocam.app.queue.restitch.PicInfo;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.shadow.ShadowCameraDevice;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The stitch queue's rules: how progress adds up, the watchdog, and the retry after an interruption. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.baidu.panocam.app.queue.service")
public class CameraQueueTest {
    /**
     * Helper that drives the service for these tests: pumpService, await and stopService.
     */
    private final CameraTestSupport support = new CameraTestSupport();
    /**
     * Derived from the clock, so each test instance uses an id below one billion that is unlikely
     * to match rows or folders left by another test.
     */
    private final long taskId = System.nanoTime() % 1000000000L;
    private final Recorder recorder = new Recorder(taskId);
    /**
     * Output path named by the opening event; the retry test reads the stitched JPEG back from
     * here.
     */
    private final String stitchName = StorageManager.getInstance().getStitchedDir() + "/" + taskId + "pano.jpg";

    /** The rows of one task the service hands to the album, in order: progress and status. */
    public static class Recorder {
        /**
         * Events for other tasks are ignored by comparing against this id.
         */
        final long taskId;
        /**
         * Each entry is {progress, stitchStatus}, in the order the events are delivered.
         */
        final List<int[]> seen = new ArrayList<>();

        Recorder(long taskId) {
            this.taskId = taskId;
        }

        /**
         * EventBus calls this on the main thread, so entries appear only after the main looper is
         * idled, which post does.
         */
        public void onEventMainThread(PhotoHolder holder) {
            if (holder.photo.getTaskId() == taskId) {
                seen.add(new int[]{holder.photo.getProgress(), holder.photo.getStitchStatus()});
            }
        }

        /**
         * Throws if nothing has been recorded; openRow seeds one entry, so every test that calls
         * it has a last value.
         */
        int[] last() {
            return seen.get(seen.size() - 1);
        }
    }

    @Before
    public void startService() {
        ReStitchHelper.submit(taskId);
        support.pumpService();
        // Registered for each test and removed in stopService, because EventBus.getDefault() is
        // shared across tests.
        EventBus.getDefault().register(recorder);
    }

    @After
    public void stopService() {
        // Unregistered before the service stops, so a later test's events never reach this
        // recorder.
        EventBus.getDefault().unregister(recorder);
        support.stopService();
    }

    @Test
    public void progressAddsUpInTheOrderTheQueueReports() {
        // This shot arrives before openRow has created the task's row, so no PhotoHolder for the
        // task reaches the recorder.
        post(update(1, 1, 5));
        assertTrue("a shot before its album row is dropped", recorder.seen.isEmpty());
        openRow();
        // Type 1 events are shots, with remainCount the shots still waiting; type 0 events carry
        // the stitcher's progress, and 100 means finished.
        post(update(1, 1, 1));
        post(update(1, 1, 0));
        post(update(0, 2, 0));
        post(update(0, 50, 0));
        post(update(0, 100, 0));
        // Traced: openRow seeds 0; the first shot, with one shot waiting, adds 100 / 12 = 8 by
        // integer division; the next shot and the stitcher's steps at 2 and 50 each add the same
        // 8, giving 16, 24 and 32; progress 100 then sets the row to 100.
        int[] progress = recorder.seen.stream().mapToInt(r -> r[0]).toArray();
        // A shot adds 100 / (waiting shots + 11); the stitcher's steps then reuse that step.
        assertEquals("[0, 8, 16, 24, 32, 100]", java.util.Arrays.toString(progress));
        // Status 0, finished, both in the last event and in the database row.
        assertEquals(0, recorder.last()[1]);
        assertEquals(0, DatabaseManager.getInstance().findTaskById(taskId).getStitchStatus());
    }

    @Test
    public void watchdogMarksAStalledStitchFailed() {
        openRow();
        // After openRow the row is in status 1; the stitcher reports one step and then nothing
        // more.
        post(update(0, 2, 0));
        // Two minutes of main-looper time are not yet enough to fail the task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, DatabaseManager.getInstance().findTaskById(taskId).getStitchStatus());
        // After four minutes in all, the watchdog has set status 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(2, DatabaseManager.getInstance().findTaskById(taskId).getStitchStatus());
        assertEquals("the album is told the row failed", 2, recorder.last()[1]);
    }

    @Test
    public void retryAfterAnInterruptionStitchesTheSavedShots() throws Exception {
        openRow();
        File dir = new File(StorageManager.getInstance().getTmpDir(), String.valueOf(taskId));
        dir.mkdirs();
        // Three shots of 48 by 64 pixels, each with an identity rotation matrix and gyro readings
        // of 0, 45 and 90, are written to the task's tmp folder and saved as re-stitch data
        // against stitchName.
        for (int i = 0; i < 3; i++) {
            File shot = new File(dir, i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                out.write(ShadowCameraDevice.jpeg(new Color(80 * i, 120, 200), 48, 64));
            }
            PicInfo pic = new PicInfo();
            pic.setPath(shot.getPath());
            pic.setIndex(i);
            pic.setValues(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
            pic.setGyro(i * 45);
            DatabaseManager.getInstance().saveReStitchPic(taskId, stitchName, pic);
        }
        // The app starts again: the saved shots are offered for a retry, which the album's button asks for.
        ReflectionHelpers.setStaticField(ReStitchHelper.class, "taskList", null);
        ReStitchHelper.loadTasks();
        // The retry button is offered while saved shots are waiting, and is hidden once it has
        // been pressed.
        assertTrue(ReStitchHelper.canShowRetry(taskId));
        albumRow().findViewById(R.id.photo_item_btn_restitch).performClick();
        assertFalse(ReStitchHelper.canShowRetry(taskId));

        // Stitching runs on other threads, so the test polls until the row reaches status 0.
        support.await(() -> DatabaseManager.getInstance().findTaskById(taskId).getStitchStatus() == 0);
        assertEquals(100, recorder.last()[0]);
        // ImageIO.read returns null for a file it cannot decode, so a non-null result shows a real
        // image was written at stitchName.
        assertNotNull(ImageIO.read(new File(stitchName)));
        assertNull("the saved shots are forgotten", DatabaseManager.getInstance().getReStitchPath(taskId));
        // The tmp folder that held the shots is removed after the stitch.
        assertFalse(dir.exists());
    }

    /** The task's row of the album list, built as the album tab builds it. */
    private View albumRow() throws InterruptedException {
        // A bare Activity hosts the list, so the adapter is exercised without MainActivity.
        ListView list = new ListView(Robolectric.buildActivity(Activity.class).setup().get());
        AlbumAdapter album = new AlbumAdapter(list.getContext(), list);
        // The photos load on another thread; the adapter is attached at once and its count is
        // polled.
        album.loadPhotos();
        list.setAdapter(album);
        // the photos load off the main thread
        support.await(() -> album.getCount() > 0);
        for (int i = 0; i < album.getCount(); i++) {
            if (((PhotoFileModel) album.getItem(i)).getTaskId() == taskId) {
                return album.getView(i, null, list);
            }
        }
        // Reached only when the task's row is not in the adapter.
        throw new AssertionError("no album row");
    }

    /** The album row PanoCapture.retryStitch opens for a new stitch. */
    private void openRow() {
        // A type 0 event at progress 0 with no shots waiting, naming the output file, is what
        // creates the row in status 1.
        StitchUpdateEvent open = update(0, 0, 0);
        open.stitchName = stitchName;
        post(open);
        PhotoFileModel row = DatabaseManager.getInstance().findTaskById(taskId);
        assertEquals(1, row.getStitchStatus());
        // Anything recorded while the row was opened is replaced by the row's own state from the
        // database, so progress lists start from the row's first value.
        recorder.seen.clear();
        recorder.seen.add(new int[]{row.getProgress(), row.getStitchStatus()});
    }

    private StitchUpdateEvent update(int type, int progress, int remainCount) {
        StitchUpdateEvent event = new StitchUpdateEvent();
        event.type = type;
        event.progress = progress;
        event.taskId = taskId;
        event.remainCount = remainCount;
        return event;
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        // Idling after each post lets main-thread subscribers, the Recorder among them, run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
