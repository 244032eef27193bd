package com.baidu.panocam.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.activity.account.LocationHelper;
import com.baidu.panocam.app.activity.task.mytask.MyTaskManager;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.stub.PaiServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Server, sign-in and location for the task tests. */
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
        LibsTestSupport.signIn(BDUSS, UID, "拍客小王");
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

    /** Asks the stand-in server directly, as user 1001. */
    static JSONObject server(String qt, String... keyValues) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return PaiServer.store().handle(qt, p, BDUSS);
    }
}
