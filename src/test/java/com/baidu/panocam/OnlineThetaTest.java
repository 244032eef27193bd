/*
 * Drives ThetaCameraManager against ThetaCameraServer, a local camera server that offers an HTTP
 * host and a PTP/IP host. The app reads the camera's address from the system property
 * "panocam.camera". Each test fakes joining a Wi-Fi network with a Theta-style SSID, then
 * broadcasts CONNECTIVITY_ACTION. The manager reports over EventBus with TextInfo and PhotoHolder
 * events, which Events collects on the main thread. Tests wait for status codes, start a shot with
 * tryShoot or shoot, and check the commands the camera server recorded, the photo's database row
 * and the JPEG file. setUp ends any leftover manager before taking a new one, and tearDown
 * destroys it, unregisters Events, stops the server and puts back the property.
 */
package com.baidu.panocam;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.baidu.panocam.app.activity.theta.ThetaCameraManager;
import com.baidu.panocam.app.activity.theta.ThetaPreviewActivity;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.camera.standin.ThetaCameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Theta camera: connect on joining its Wi-Fi, shoot, download into the album. */
@RunWith(RobolectricTestRunner.class)
public class OnlineThetaTest {

    /** Collects what the manager reports on the bus. */
    public static class Events {
        /**
         * Each TextInfo tagged with the manager's TAG is stored as size*10+count: size 1 and count
         * 0 give 10, size 2 and count 1 give 21, size 4 and count 0 give 40.
         */
        public final List<Integer> codes = new ArrayList<Integer>();
        /**
         * Every reported PhotoFileModel in arrival order; tests search this list by progress and
         * stitch status.
         */
        public final List<PhotoFileModel> photos = new ArrayList<PhotoFileModel>();

        public void onEventMainThread(TextInfo info) {
            // TextInfo events from other senders are ignored.
            if (ThetaCameraManager.TAG.equals(info.text)) {
                codes.add(info.size * 10 + info.count);
            }
        }

        public void onEventMainThread(PhotoHolder holder) {
            photos.add(holder.photo);
        }
    }

    private ThetaCameraServer camera;
    /**
     * Read when the test object is created, before any test changes the property, so tearDown can
     * put the value back.
     */
    private final String cameraHost = System.getProperty("panocam.camera");
    private ActivityController<Activity> controller;
    private ThetaCameraManager manager;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        camera = new ThetaCameraServer().start();
        // Registering before the manager exists means none of its reports are missed.
        EventBus.getDefault().register(events);
        controller = Robolectric.buildActivity(Activity.class).setup();
        // An album tab of an earlier test may have left its manager behind: end it first.
        ThetaCameraManager.getInstance(controller.get()).onDestroy();
        manager = ThetaCameraManager.getInstance(controller.get());
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        EventBus.getDefault().unregister(events);
        camera.stop();
        System.setProperty("panocam.camera", cameraHost);
    }

    private void joinWifi(String ssid) {
        Context app = controller.get().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid); // the phone reports it in quotes
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // After the broadcast, each test waits for the manager to report a status code.
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Counts live threads whose names start with "Timer-", the default naming of java.util.Timer
     * threads; a test compares this count before and after a shot.
     */
    private static int liveTimers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("Timer-")) {
                n++;
            }
        }
        return n;
    }

    /** Waits for a finished shot and checks the album row and the JPEG on disk. */
    private PhotoFileModel awaitShot() throws Exception {
        waitFor(() -> events.photos.stream().anyMatch(p -> p.getProgress() == 100));
        // The first finished shot's task id is used to look up its database row.
        long taskId = events.photos.stream().filter(p -> p.getProgress() == 100).findFirst().get().getTaskId();
        PhotoFileModel row = DatabaseManager.getInstance().findTaskById(taskId);
        assertEquals(0, row.getStitchStatus());
        assertEquals(100, row.getProgress());
        // The stored file must decode as a bitmap, so a non-empty but broken file still fails.
        assertTrue(BitmapFactory.decodeFile(row.getFilePath()) != null);
        return row;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // frames are decoded into one reused bitmap, as on a phone
    public void thetaS_connectsShootsAndDownloadsIntoTheAlbum() throws Exception {
        // The HTTP host pairs with an SSID beginning "THETAXS" in the tests.
        System.setProperty("panocam.camera", camera.httpHost());
        joinWifi("THETAXS00012345.OSC");
        // Code 10 has to arrive before any shot is tried.
        waitFor(() -> events.codes.contains(10));
        // The camera server must have seen both a "state" call and an options call before
        // shooting.
        waitFor(() -> camera.commands.contains("state") && camera.commands.contains("camera.setOptions"));

        // The shutter goes through the preview screen; the album tab then asks the manager to shoot.
        assertTrue(manager.tryShoot());
        // tryShoot opens the preview screen instead of shooting at once.
        Intent preview = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ThetaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ActivityController<ThetaPreviewActivity> previewScreen = Robolectric.buildActivity(ThetaPreviewActivity.class, preview).setup();
        final ThetaPreviewActivity screen = previewScreen.get();
        final ImageView frame = (ImageView) screen.findViewById(R.id.iv_preview);
        // Waits until the preview has shown at least one decoded frame.
        waitFor(() -> frame.getDrawable() instanceof BitmapDrawable);
        screen.findViewById(R.id.bn_shoot).performClick();
        // The shoot button finishes the preview screen.
        assertTrue(screen.isFinishing());
        previewScreen.pause().stop().destroy();
        // the preview thread may still decode into the last frame: leaving recycles none
        assertFalse(((BitmapDrawable) frame.getDrawable()).getBitmap().isRecycled());
        // Baseline taken just before the shot, so only the shot's own timer is measured.
        int timers = liveTimers();
        manager.shoot();
        awaitShot();
        assertTrue(camera.commands.contains("camera.takePicture"));
        assertTrue(camera.commands.contains("camera.getImage"));
        // the shot's poll timer ends with it
        waitFor(() -> liveTimers() <= timers);
        // Code 40 must also have been reported during the shot.
        assertTrue(events.codes.contains(40));
    }

    @Test
    public void thetaM15_shootsOverPtpIp() throws Exception {
        // The PTP/IP host pairs with an SSID beginning "THETAXN".
        System.setProperty("panocam.camera", camera.ptpHost());
        joinWifi("THETAXN00012345.OSC");
        waitFor(() -> events.codes.contains(10));
        assertTrue(manager.tryShoot());
        PhotoFileModel row = awaitShot();
        assertTrue(new File(row.getFilePath()).length() > 0);
        // The server records PTP/IP operations by their hex code strings; this code has to appear
        // among them.
        assertTrue(camera.commands.contains("0x1009"));
        // leaving closes the session with the camera
        manager.onDestroy();
        // The camera server records "closed" once the session has ended.
        waitFor(() -> camera.commands.contains("closed"));
    }

    @Test
    public void thetaS_photoThatCannotBeSaved_isAFailedShot() throws Exception {
        System.setProperty("panocam.camera", camera.httpHost());
        joinWifi("THETAXS00012345.OSC");
        waitFor(() -> events.codes.contains(10));
        // the photo's folder is a file now, so writing the photo fails
        File dir = new File(StorageManager.getInstance().getStitchedDir());
        File moved = new File(dir.getPath() + ".moved");
        // Both steps must succeed: the real folder is moved aside and a plain file takes its path.
        assertTrue(dir.renameTo(moved) && dir.createNewFile());
        try {
            manager.shoot();
            // A shot that cannot be written must be reported with stitch status 2.
            waitFor(() -> events.photos.stream().anyMatch(p -> p.getStitchStatus() == 2));
        } finally {
            // Restoring in finally puts the folder back even if the wait times out.
            dir.delete();
            moved.renameTo(dir);
        }
        // No photo may reach progress 100 once the save has failed.
        assertFalse(events.photos.stream().anyMatch(p -> p.getProgress() == 100));
    }

    @Test
    public void shotUnderWayWhenTheAlbumTabCloses_stillReachesTheAlbum() throws Exception {
        System.setProperty("panocam.camera", camera.ptpHost());
        joinWifi("THETAXN00012345.OSC");
        waitFor(() -> events.codes.contains(10));
        assertTrue(manager.tryShoot());
        // Destroying the manager right after tryShoot must not drop the shot; awaitShot still
        // finds its finished row.
        manager.onDestroy();
        awaitShot();
    }

    @Test
    public void cameraThatDoesNotAnswer_reportsTheFailure() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        // The port was bound and then released, so nothing listens on it and connecting fails.
        closed.close();
        System.setProperty("panocam.camera", "127.0.0.1:" + port);
        joinWifi("THETAXS00012345.OSC");
        // Code 21 is what the manager reports when the camera cannot be reached.
        waitFor(() -> events.codes.contains(21));
        // Without a connection, tryShoot refuses and returns false.
        assertTrue(!manager.tryShoot());
    }

    @Test
    public void recreatedAlbumTab_getsANewManager() {
        manager.onDestroy();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ThetaCameraManager fresh = ThetaCameraManager.getInstance(second);
        // After onDestroy, getInstance must build a new manager rather than return the ended one.
        assertNotSame(manager, fresh);
        // Reassigning the field lets tearDown destroy the new manager.
        manager = fresh;
    }
}
