package com.baidu.panocam.tasks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.panocam.app.activity.account.LocationHelper;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.task.mytask.MyTaskManager;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.sapi2.SapiAccountManager;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Server, sign-in, location and waiting for the task tests. */
final class TasksTestSupport {
    /** User 1001 of the stand-in server's data set. */
    static final String BDUSS = "seed-bduss-1001";
    static final String UID = "1001";

    private TasksTestSupport() {
    }

    /** A fresh server, the process-wide helpers of an earlier test dropped, and user 1001 signed in. */
    static void start() throws Exception {
        PaiServer.start(0);
        for (Class<?> c : new Class<?>[] {LocationHelper.class, MyTaskManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The database of an earlier test's application is closed; this test's one is opened.
        Field database = DatabaseManager.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseManager.getInstance(), null);
        DatabaseManager.getInstance().init(RuntimeEnvironment.getApplication());
        Method signIn = SapiAccountManager.class.getDeclaredMethod("signIn", String.class, String.class,
                String.class, String.class);
        signIn.setAccessible(true);
        signIn.invoke(SapiAccountManager.getInstance(), BDUSS, UID, "拍客小王", null);
        ProfileManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
    }

    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** A screen built, started and shown as the system would; closed again by finish. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Closes the screens this test opened, newest first, so nothing of them outlives the test. */
    static void finish() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    /** The device's last known fix, as the location stand-in reads it. */
    static void locateAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds, for at most fifteen seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of an activity or a row. */
    static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** A photo of user 1001 added to a claimed task on the server, as the upload page would add it. */
    static String uploadTaskPhoto(String jobId, String name) throws Exception {
        byte[] photo = name.getBytes("UTF-8");
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(photo)) {
            md5.append(String.format("%02x", b));
        }
        Map<String, String> file = new HashMap<String, String>();
        file.put("token", md5.toString());
        String panoid = PaiServer.store().upload(file, photo).getJSONObject("result").getString("panoid");
        Map<String, String> pic = new HashMap<String, String>();
        pic.put("job_id", jobId);
        pic.put("pid", panoid);
        pic.put("realname", name);
        PaiServer.store().uploadTaskPic(pic, BDUSS);
        return panoid;
    }

    /** A stitched panorama of the local album, with its place and comment (none when null). */
    static void addPhoto(long id, String comment) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".jpg");
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb((int) id, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoFileModel model = new PhotoFileModel();
        model.setTaskId(id);
        model.setFilePath(file.getPath());
        model.setTakeTime(id);
        model.setStitchStatus(0);
        PoiInfo poi = model.getPoiInfo();
        poi.setName("北京饭店");
        poi.setAddress("东城区东长安街33号");
        poi.setComment(comment);
        poi.setLat(39.909);
        poi.setLng(116.411);
        DatabaseManager.getInstance().saveTask(model);
    }

    /** Asks the stand-in server directly, as user 1001. */
    static JSONObject server(String qt, String... keyValues) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return PaiServer.store().handle(qt, p, BDUSS);
    }
}
