package com.baidu.panocam.middleframe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.task.detail.TaskDetailModel;
import com.baidu.panocam.app.activity.task.detail.TaskResponseParser;
import com.baidu.panocam.app.activity.task.job.JobCallback;
import com.baidu.panocam.app.activity.task.job.JobExecutor;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.request.ResponseListener;
import com.baidu.sapi2.SapiAccountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/** PaiApi calls through the app's request layer against the stand-in server (stubs/com/baidu/panocam/stub). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Application app;

    /** Collects one reply of a PaiApi call. */
    static class Reply implements ResponseListener<JSONObject> {
        JSONObject json;
        String error;

        @Override
        public void onResponse(JSONObject response) {
            json = response;
        }

        @Override
        public void onError(String msg) {
            error = String.valueOf(msg);
        }

        Reply await() throws Exception {
            LibsTestSupport.waitFor(() -> json != null || error != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        PaiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PaiApi.getInstance().init(app);
    }

    @After
    public void tearDown() {
        PaiServer.stop();
        SapiAccountManager.getInstance().logout();
    }

    private static void signIn(String bduss) {
        LibsTestSupport.signIn(bduss, "uid-" + bduss, "tester");
    }

    @Test
    public void nearbyTasksComeNearestFirst() throws Exception {
        CityPoi here = new CityPoi();
        here.setCity("北京市");
        here.setLocation(116.40, 39.91);
        Reply near = new Reply();
        assertTrue(PaiApi.getInstance().getNearbyJobs(here, near));
        JSONArray data = near.await().json.getJSONArray("data");

        assertEquals("116.4,39.91", PaiServer.requests("getnearjob").get(0).params.get("point"));
        assertEquals("10001", data.getJSONObject(0).getString("job_id"));
        for (int i = 1; i < data.length(); i++) {
            assertTrue(data.getJSONObject(i - 1).getInt("dis") <= data.getJSONObject(i).getInt("dis"));
        }
        // Shanghai's open task lies about 1000 km away, after all of Beijing's; a passed task is not offered.
        assertTrue(data.getJSONObject(data.length() - 2).getInt("dis") > 900000);
        assertTrue(!data.toString().contains("\"10006\""));
    }

    @Test
    public void claimThenDropChangesTaskStateAndASecondClaimIsRefused() throws Exception {
        final String[] result = new String[1];
        JobCallback callback = new JobCallback() {
            public void onStart() { }
            public void onError(String errMsg) { result[0] = "error " + errMsg; }
            public void onSuccess(String jobId, boolean hasLevel) { result[0] = "ok " + jobId; }
        };
        JobExecutor executor = new JobExecutor();
        executor.setCallback(callback);
        signIn("bduss-a");
        executor.startWithLevel("10002", 0);
        LibsTestSupport.waitFor(() -> result[0] != null);
        assertEquals("ok 10002", result[0]);
        assertEquals(2, PaiServer.store().jobStatus("10002"));
        assertEquals("BDUSS=bduss-a", PaiServer.requests("appclaimjob").get(0).headers.get("Cookie"));

        result[0] = null;
        signIn("bduss-b");
        executor.startWithLevel("10002", 0);
        LibsTestSupport.waitFor(() -> result[0] != null);
        assertEquals("error 任务已被领取", result[0]);

        Reply drop = new Reply();
        PaiApi.getInstance().dropTask("bduss-a", "10002", drop);
        assertEquals(0, drop.await().json.getInt("errno"));
        assertEquals("10002", drop.json.getJSONObject("data").getString("job_id"));
        assertEquals(1, PaiServer.store().jobStatus("10002"));
    }

    @Test
    public void uploadedPhotoJoinsTheTaskAndTheUsersAlbum() throws Exception {
        signIn("bduss-c");
        Reply claim = new Reply();
        PaiApi.getInstance().receiveTask("10001", 0, claim);
        assertEquals(0, claim.await().json.getInt("errno"));

        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        File file = File.createTempFile("shot", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        Reply upload = new Reply();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("startx", "0.0");
        PaiApi.getInstance().uploadFile(file, params, upload, "image/jpeg");
        assertEquals(0, upload.await().json.getInt("code"));
        String panoid = upload.json.getJSONObject("result").getString("panoid");
        PaiServer.Received sent = PaiServer.requests("upload").get(0);
        assertTrue(Arrays.equals(jpeg, sent.files.get("data")));
        assertEquals("0.0", sent.params.get("startx"));

        Reply pic = new Reply();
        PaiApi.getInstance().uploadTaskPhoto(file.getPath(), "10001", "大门", panoid, pic);
        assertEquals(0, pic.await().json.getInt("errno"));

        Reply detail = new Reply();
        PaiApi.getInstance().getTaskDetail("10001", detail);
        TaskDetailModel task = new TaskResponseParser(app).parseResponse(detail.await().json);
        assertEquals(3, task.getTaskStatusCode());
        assertEquals(1, task.getPhotoModelList().size());
        assertEquals(panoid, task.getPhotoModelList().get(0).getPanoId());

        Reply commit = new Reply();
        PaiApi.getInstance().commitTask("bduss-c", "10001", commit);
        assertEquals(0, commit.await().json.getInt("errno"));
        assertEquals(4, PaiServer.store().jobStatus("10001"));

        Reply mine = new Reply();
        PaiApi.getInstance().getPersonalJobList("bduss-c", "0", mine);
        String paiUid = mine.await().json.getJSONObject("data").getJSONObject("userInfo").getString("pai_uid");
        Reply album = new Reply();
        PaiApi.getInstance().getUserJobList("bduss-c", paiUid, "0", album);
        JSONObject first = album.await().json.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("10001", first.getString("job_id"));
        assertEquals(1, first.getInt("job_pic_num"));
        assertTrue(first.getString("cover").endsWith("/pic/" + panoid + ".jpg"));
    }

    @Test
    public void likeCountsUpThenBackAndNeedsSignIn() throws Exception {
        Reply like = new Reply();
        PaiApi.getInstance().sendLike("bduss-d", "10006", like);
        assertEquals(1, like.await().json.getJSONObject("data").getJSONObject("result").getInt("inc"));
        Reply info = new Reply();
        PaiApi.getInstance().getAlbumJobInfo("bduss-d", "10006", info);
        assertEquals(2, info.await().json.getJSONObject("data").getInt("like_num"));
        Reply unlike = new Reply();
        PaiApi.getInstance().sendLike("bduss-d", "10006", unlike);
        assertEquals(-1, unlike.await().json.getJSONObject("data").getJSONObject("result").getInt("inc"));

        Reply anonymous = new Reply();
        PaiApi.getInstance().sendLike(null, "10006", anonymous);
        assertEquals(110, anonymous.await().json.getInt("errno"));
    }

    @Test
    public void messagesAndShippedJsonArrive() throws Exception {
        signIn("bduss-e");
        Reply claim = new Reply();
        PaiApi.getInstance().receiveTask("10005", 0, claim);
        claim.await();
        Reply msgs = new Reply();
        PaiApi.getInstance().getMessageList(0, msgs);
        JSONObject msg = msgs.await().json.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("10005", msg.getString("job_id"));
        assertEquals(1, msg.getInt("type"));

        Reply version = new Reply();
        PaiApi.getInstance().getTopicInfo(version);
        String channel = version.await().json.getJSONArray("ver").getJSONObject(0).getJSONArray("channels").getString(0);
        assertTrue(new JSONObject(channel).getString("url").startsWith(PaiServer.root()));
        Reply cities = new Reply();
        PaiApi.getInstance().getCityList(cities);
        assertEquals("北京市", cities.await().json.getJSONArray("data").getJSONObject(0).getString("area_name"));
    }

    @Test
    public void anHttpErrorCodeReachesTheErrorCallback() throws Exception {
        System.setProperty(UrlConfig.SERVER_PROPERTY, PaiServer.root() + "missing/");
        Reply version = new Reply();
        PaiApi.getInstance().getTopicInfo(version);
        assertTrue(version.await().error != null);
        assertEquals("missing/static/version.json", PaiServer.requests().get(0).path);
    }
}
