/*
 * Drives CamActivity from start to finish under Robolectric, with PaiServer running during each
 * test. Sensors are added to the shadow SensorManager, the activity is set up, and the phone's
 * pose is fed in as rotation-vector events that face builds from a heading and a pitch. The tests
 * move the phone onto targets from PanoCapture.getTargetPoints and wait on its photo count. The
 * main test then finishes the capture, waits for the stitched row, tears down the activity and the
 * service, and inspects the JPEG, its EXIF and the stored angles. The other tests check the auto
 * shutter's level rule, heading wraparound at north, and shooting after the discard dialog.
 */
package com.baidu.panocam.app.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.Build;
import android.view.KeyEvent;

import com.baidu.panocam.R;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.view.RoundProgressBar;
import com.baidu.panocam.middleframe.capture.PanoCapture;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraShootTest {
    private final CameraTestSupport support = new CameraTestSupport();

    @Before
    public void startServer() throws Exception {
        // The main test checks that the stitch is reported to this server.
        PaiServer.start(0);
    }

    @After
    public void stopServer() {
        PaiServer.stop();
    }

    @Test
    public void shotsBecomeAStitchedPanoramaInTheAlbum() throws Exception {
        // The sensors are added before setup runs the activity's lifecycle, so they are there to
        // register for; face later sends events to the registered listeners.
        SensorManager sensors = addSensors();
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        CamActivity activity = controller.get();
        PanoCapture capture = PanoCapture.getInstance();
        // setup has already opened the camera through PanoCapture.
        assertTrue(capture.isCameraOpen());
        support.pumpService();
        // A GPS fix at 39.9 north, 116.4 east, stamped now, is pushed through the shadow
        // LocationManager; idling delivers it, and its latitude later appears in the EXIF.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The phone is held level, then turned to each target: the horizon row, then the rows up
        // and down (the plan counts pitch downward).
        List<PointF> targets = capture.getTargetPoints();
        // Targets are visited in plan order, and the count must reach exactly i + 1 before the
        // next pose, so each target has to yield one shot.
        for (int i = 0; i < targets.size(); i++) {
            face(sensors, rotation, targets.get(i).y, -targets.get(i).x);
            // Copied to an effectively final local so that the lambda can capture it.
            int shots = i + 1;
            support.await(() -> capture.getPhotoCount() == shots);
        }
        // Besides the count, the test waits until the task's tmp folder holds one file per target.
        support.await(() -> shotFiles().length == targets.size());
        // With every target shot, the finish button's ring shows 100.
        assertEquals(100, ((RoundProgressBar) activity.findViewById(R.id.cam_main_finish)).getProgress());

        activity.findViewById(R.id.cam_main_finish).performClick();
        assertTrue(activity.isFinishing());
        // The id of the capture just finished, read from PanoCapture by reflection.
        long taskId = currentTaskId();
        // Stitching runs off the test thread; polling stops once the row exists with status 0.
        support.await(() -> {
            PhotoFileModel row = DatabaseManager.getInstance().findTaskById(taskId);
            return row != null && row.getStitchStatus() == 0;
        });
        // The stitch is counted on the statistics server.
        support.await(() -> PaiServer.requests("u.gif").stream().anyMatch(r -> "take_photo_view_compound".equals(r.params.get("func"))));
        // The activity is taken through pause, stop and destroy, and the service is stopped,
        // before the results are read.
        controller.pause().stop().destroy();
        support.stopService();

        PhotoFileModel row = DatabaseManager.getInstance().findTaskById(taskId);
        assertEquals(100, row.getProgress());
        BufferedImage pano = ImageIO.read(new File(row.getFilePath()));
        assertNotNull(pano);
        // A 2:1 shape passes, for example 2048 by 1024; anything narrower fails.
        assertTrue(pano.getWidth() >= pano.getHeight() * 2);
        // The camera shoots brighter the higher it points: upward shots above the horizon, downward ones below.
        int h = pano.getHeight();
        // Rows at one eighth, one half and seven eighths of the height are compared, and
        // brightness must fall from top to bottom.
        assertTrue(brightness(pano, h / 8) > brightness(pano, h / 2));
        assertTrue(brightness(pano, h / 2) > brightness(pano, h * 7 / 8));
        // The viewer's angles come from the stitcher: the yaw span covered.
        assertTrue(DatabaseManager.getInstance().getSharePosition(taskId)[1] > 300);
        ExifInterface exif = new ExifInterface(row.getFilePath());
        // The EXIF make written into the panorama is the device brand.
        assertEquals(Build.BRAND, exif.getAttribute(ExifInterface.TAG_MAKE));
        float[] latLon = new float[2];
        assertTrue("the fix taken while shooting tags the panorama", exif.getLatLong(latLon));
        // Only the latitude is compared, within 0.01 of the simulated fix.
        assertEquals(39.9, latLon[0], 0.01);
    }

    @Test
    public void theAutoShutterTakesTheFirstShotOfALevelPhone() throws Exception {
        SensorManager sensors = addSensors();
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        PanoCapture capture = PanoCapture.getInstance();
        // Heading 0 with the phone tilted up by 30 degrees.
        face(sensors, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 0, 30);
        // A real-time wait of 3.5 seconds, which gives the shutter time to fire while the phone is
        // tilted.
        Thread.sleep(3500);
        assertEquals("a tilted phone is not shot", 0, (int) capture.getPhotoCount());
        // Level again at the same heading, the first shot follows.
        face(sensors, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 0, 0);
        support.await(() -> capture.getPhotoCount() == 1);
        controller.pause().stop().destroy();
        support.stopService();
    }

    @Test
    public void aTargetJustPastNorthIsShotFromJustBeforeIt() throws Exception {
        SensorManager sensors = addSensors();
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        PanoCapture capture = PanoCapture.getInstance();
        // The first shot is taken so that the second target lies at heading 0.5; the phone then
        // points at 359.5, one degree short of it.
        PointF second = capture.getTargetPoints().get(1);
        face(sensors, rotation, 360.5f - second.y, 0);
        support.await(() -> capture.getPhotoCount() == 1);
        face(sensors, rotation, 359.5f, -second.x);
        // Passing means the gap between 359.5 and 0.5 is taken across north as one degree, not as
        // 359.
        support.await(() -> capture.getPhotoCount() == 2);
        controller.pause().stop().destroy();
        support.stopService();
    }

    @Test
    public void shootingGoesOnAfterTheDiscardDialogIsCancelled() throws Exception {
        SensorManager sensors = addSensors();
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ActivityController<CamActivity> controller = Robolectric.buildActivity(CamActivity.class).setup();
        PanoCapture capture = PanoCapture.getInstance();
        face(sensors, rotation, 0, 0);
        support.await(() -> capture.getPhotoCount() == 1);
        // Back asks whether to discard the photo; a second back closes the question.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Cancelling the latest dialog closes the question, and idling lets its cancel handling
        // run.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        PointF second = capture.getTargetPoints().get(1);
        // Shooting resumes, and the second target still gets its shot.
        face(sensors, rotation, second.y, -second.x);
        support.await(() -> capture.getPhotoCount() == 2);
        controller.pause().stop().destroy();
        support.stopService();
    }

    /**
     * Adds a rotation-vector sensor and a magnetic-field sensor to the shadow of the application's
     * SensorManager, and returns that manager.
     */
    private static SensorManager addSensors() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    /** Mean of the brightest channel along row y. */
    private static int brightness(BufferedImage img, int y) {
        int sum = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            Color c = new Color(img.getRGB(x, y));
            sum += Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
        }
        return sum / img.getWidth();
    }

    /**
     * Lists the task's tmp folder. listFiles gives null while the folder does not exist yet, so
     * that case becomes an empty array and await can poll from the start.
     */
    private File[] shotFiles() {
        File dir = new File(StorageManager.getInstance().getTmpDir(), String.valueOf(currentTaskId()));
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Reads PanoCapture's private taskId field by reflection.
     */
    private static long currentTaskId() {
        return ReflectionHelpers.getField(PanoCapture.getInstance(), "taskId");
    }

    /** Holds the phone upright, turned to heading degrees and tilted up by pitch degrees. */
    private static void face(SensorManager sensors, Sensor rotation, float heading, float pitch) {
        double h = Math.toRadians(-heading) / 2, p = Math.toRadians(90 + pitch) / 2;
        // Turn about the vertical axis after tilting about x: q = qz(h) * qx(p).
        float x = (float) (Math.cos(h) * Math.sin(p)), y = (float) (Math.sin(h) * Math.sin(p));
        float z = (float) (Math.sin(h) * Math.cos(p)), w = (float) (Math.cos(h) * Math.cos(p));
        // The values go in the order x, y, z, w, the rotation vector's components followed by its
        // scalar part, and reach each listener registered on the shadow manager.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{x, y, z, w}).build());
    }
}
