/*
 * Runs the shared ImageLoader against a local HTTP server from LibsTestSupport that serves one
 * 40×30 PNG, with a disk cache folder set in setUp. Each test passes an Events callback that
 * records every event and whether any arrived off the main looper. It then uses waitFor, which
 * keeps turning the main looper, until the expected event shows. The hit counter traces where each
 * picture comes from: the server, then the disk cache for a new view size, then memory for a
 * repeated size. Further cases check that a 404 reports IO_ERROR on the main thread and keeps the
 * default picture, and that an empty URL succeeds at once without a request.
 */
package com.baidu.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskError;
import com.baidu.lib.imageloader.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibsImageLoaderTest {
    /**
     * A new server for each test, bound to a free port and stopped in tearDown, so hit counts
     * start at zero.
     */
    private LibsTestSupport http;
    private Activity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 40×30 RGB image is encoded with desktop ImageIO so the server sends real PNG
        // bytes that the loader must decode; the tests later expect width 40 and height 30.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", bytes);
        http = new LibsTestSupport("image/png", bytes.toByteArray());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        folder = new File(activity.getFilesDir(), "pano");
        // ImageLoader is a singleton, so init runs again in every setUp, pointing its disk cache
        // at "pano" under this test's files dir before any displayImage call.
        ImageLoader.getInstance().init(activity, folder.getAbsolutePath());
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /** Records the events and the thread they arrive on. */
    static class Events implements TaskCallback<Bitmap> {
        /**
         * Event labels in arrival order; tests compare the whole list through its toString, e.g.
         * "[success:40]".
         */
        final List<String> seen = new ArrayList<>();
        boolean offMainThread;

        private void note(String event) {
            // The flag stays true once any single event came from a thread other than the main
            // looper's.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            seen.add(event);
        }

        public void onProgress(int progress) {
        }

        public void onStart() {
            note("start");
        }

        public void onSuccess(Bitmap bitmap) {
            // The width goes into the label, so the test PNG gives "success:40" and a null bitmap
            // gives "success:null".
            note(bitmap == null ? "success:null" : "success:" + bitmap.getWidth());
        }

        public void onError(TaskError error) {
            // Uses TaskError's string form, which the failure test expects to be "error:IO_ERROR".
            note("error:" + error);
        }

        public void onCancel() {
            note("cancel");
        }
    }

    private ImageView view(int size) {
        ImageView iv = new ImageView(activity);
        // Square layout params give the loader a target size, so views of different sizes ask for
        // different entries.
        iv.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return iv;
    }

    @Test
    public void loadsFromServerThenFromDiskCache() throws Exception {
        ImageView first = view(100);
        Events events = new Events();
        ImageLoader.getInstance().displayImage(http.url("/pic.png"), first, events);
        LibsTestSupport.waitFor(() -> events.seen.contains("success:40"));
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // One hit means the picture was downloaded exactly once.
        assertEquals(1, http.hits.get());
        assertTrue(events.seen.indexOf("start") < events.seen.indexOf("success:40"));

        // Another size misses the memory cache; the picture comes from the disk cache.
        ImageView second = view(60);
        Events again = new Events();
        ImageLoader.getInstance().displayImage(http.url("/pic.png"), second, again);
        LibsTestSupport.waitFor(() -> again.seen.contains("success:40"));
        // The count is still 1 after the second load, so that picture came from disk, not the
        // server.
        assertEquals(1, http.hits.get());
        assertNotNull(((BitmapDrawable) second.getDrawable()).getBitmap());

        // The same size is served from memory at once.
        ImageView third = view(60);
        Events memory = new Events();
        ImageLoader.getInstance().displayImage(http.url("/pic.png"), third, memory);
        // A memory hit answers inside displayImage itself, before any looper turn and with no
        // "start" event, so the list holds exactly one entry.
        assertEquals("[success:40]", memory.seen.toString());
        // Both 60-pixel views must show the very same Bitmap instance taken from memory.
        assertSame(((BitmapDrawable) second.getDrawable()).getBitmap(), ((BitmapDrawable) third.getDrawable()).getBitmap());
        assertTrue(!events.offMainThread && !again.offMainThread);
    }

    @Test
    public void failedDownloadReportsErrorOnMainThreadAndKeepsStub() throws Exception {
        ImageView iv = view(100);
        Events events = new Events();
        ImageLoader.getInstance().displayImage(http.url("/missing.png"), iv, events);
        // Paths starting with /missing get a 404 with no body from the server.
        LibsTestSupport.waitFor(() -> events.seen.contains("error:IO_ERROR"));
        assertTrue(!events.offMainThread);
        // Robolectric records the resource a drawable was built from, which shows the default list
        // picture is still in place.
        assertEquals(com.baidu.panocam.R.drawable.listview_default_pic,
                Shadows.shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyUrlShowsErrorImageAndSucceedsAtOnce() {
        ImageView iv = view(100);
        Events events = new Events();
        ImageLoader.getInstance().displayImage("", iv, events);
        // The callback runs synchronously with a null bitmap, so no looper turn is needed.
        assertEquals("[success:null]", events.seen.toString());
        // The display-layer ImageLoader, a different class, keeps no loaded key for this view, and
        // the server count stays 0.
        assertNull(com.baidu.imageloader.display.ImageLoader.getInstance().getLoadedKey(iv));
        assertEquals(0, http.hits.get());
    }
}
