/*
 * Drives the account screens under Robolectric against a PaiServer started for each test. Sign-in
 * goes through the LoginActivity's SapiWebView. The Mine tab, message center, settings screen and
 * push receiver are then checked against what they show and the requests PaiServer recorded. setUp
 * logs out, starts the server and drops PushManager's held instance, and tearDown closes opened
 * activities, logs out and stops the server. So every test begins signed out with no push binding,
 * and signIn has to run before any screen that should see a session.
 */
package com.baidu.panocam;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.msgcenter.MsgCenterActivity;
import com.baidu.panocam.app.activity.setting.SettingActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.push.PushManager;
import com.baidu.panocam.stub.PaiServer;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab, sign-in, message center, settings and push. */
@RunWith(RobolectricTestRunner.class)
public class ShellAccountTest {

    @Before
    public void setUp() throws Exception {
        // The SAPI session lives in a process-wide singleton, so any session from an earlier test
        // is ended before this one starts.
        SapiAccountManager.getInstance().logout();
        PaiServer.start(0);
        // an earlier test's push binding is not this one's
        Field push = PushManager.class.getDeclaredField("instance");
        // The field is private, so it must be made accessible first; a static field is set with a
        // null target, which here discards the held PushManager.
        push.setAccessible(true);
        push.set(null, null);
    }

    @After
    public void tearDown() {
        // Activities are closed while the session and server still exist, and the logout
        // afterwards leaves no session behind for the next test.
        LibsTestSupport.closeAll();
        SapiAccountManager.getInstance().logout();
        PaiServer.stop();
    }

    /**
     * Signs in through the login screen's web view with the given bduss, uid and display name. The
     * login screen finishing is taken as the sign-in being accepted, and callers open the screens
     * under test only after this returns.
     */
    private static void signIn(String bduss, String uid, String name) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((SapiWebView) login.findViewById(R.id.sapi_webview)).signIn(bduss, uid, name, null);
        assertTrue(login.isFinishing());
    }

    /**
     * Opens MainActivity, clicks the Mine tab button and runs the pending main-looper tasks, so
     * the tab's views are filled before the caller reads them.
     */
    private static MainActivity mineTab() {
        MainActivity main = LibsTestSupport.open(MainActivity.class, null);
        main.findViewById(R.id.ll_bottom_mine).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void signedOutMineTabOffersSignIn() {
        MainActivity main = mineTab();
        // With no session the username shows the signed-out label and the user info block is gone.
        // The started LoginActivity is read from the shadow's queue of started activities rather
        // than actually run.
        assertEquals("未登录", ((TextView) main.findViewById(R.id.setup_login_username)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.setup_user_info_container).getVisibility());
        main.findViewById(R.id.setup_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInMineTabShowsNameAndServerCounters() throws Exception {
        signIn("seed-bduss-1001", "1001", "拍客小王");
        final MainActivity main = mineTab();
        assertEquals("拍客小王", ((TextView) main.findViewById(R.id.setup_login_username)).getText().toString());
        // The score comes back from PaiServer asynchronously, so the test waits until the text
        // reads 1200 instead of asserting at once.
        waitFor(() -> "1200".equals(((TextView) main.findViewById(R.id.drawer_user_info_score_tv)).getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_userinfo_rank).getVisibility());
        // The first personal job list request carried the signed-in bduss, which ties the counters
        // to a request made for this user.
        assertTrue(PaiServer.requests("apppersonaljoblist").get(0).bduss().equals("seed-bduss-1001"));
        // an arrived push notification refreshes the tab's counters from the server
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("method", "notification_arrived"));
        // Idling runs the broadcast's receiver. The wait then expects a second job list request,
        // the first being the one the tab made when it opened.
        ShadowLooper.idleMainLooper();
        waitFor(() -> PaiServer.requests("apppersonaljoblist").size() == 2);
    }

    @Test
    public void messageCenterListsServerMessagesAndOpensOne() throws Exception {
        // The user and one broadcast message are put on the server before signing in, so the
        // message list can load them on its first open.
        PaiServer.store().seedUser("seed-bduss-1002", "1002", "拍客小李");
        PaiServer.store().broadcast("活动", "全景摄影大赛", "http://127.0.0.1/event.html");
        signIn("seed-bduss-1002", "1002", "拍客小李");
        final MsgCenterActivity center = Robolectric.buildActivity(MsgCenterActivity.class).setup().get();
        final ListView list = (ListView) center.findViewById(R.id.msg_center_lv);
        // At least two rows are awaited because the seeded message is read from row 1.
        waitFor(() -> list.getAdapter().getCount() >= 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("全景摄影大赛",
                ((TextView) row.findViewById(R.id.msg_center_lv_item_tv_comment)).getText().toString());
        // Clicking the row's data area must start PanoBrowserActivity with the message's link in
        // the url extra.
        row.findViewById(R.id.msg_center_lv_item_cn_data).performClick();
        Intent browser = shadowOf(center).getNextStartedActivity();
        assertEquals(PanoBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/event.html", browser.getStringExtra("url"));
    }

    @Test
    public void signOutFromSettingsClearsProfileAndPushBinding() throws Exception {
        signIn("seed-bduss-1001", "1001", "拍客小王");
        // initPush is handed the Mine tab's activity. The applogin request is awaited, and its
        // channel_id is kept to check that sign-out reports the same channel.
        PushManager.getInstance().initPush(mineTab());
        waitFor(() -> !PaiServer.requests("applogin").isEmpty());
        final String channel = PaiServer.requests("applogin").get(0).params.get("channel_id");

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_logout).getVisibility());
        // Sign-out must send applogout with that channel_id, clear the profile's login state and
        // bduss, and hide the logout button.
        settings.findViewById(R.id.setting_logout).performClick();
        waitFor(() -> !PaiServer.requests("applogout").isEmpty());
        assertEquals(channel, PaiServer.requests("applogout").get(0).params.get("channel_id"));
        assertFalse(ProfileManager.getInstance().checkLogin());
        assertEquals(null, ProfileManager.getInstance().getBduss());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_logout).getVisibility());
    }

    @Test
    public void pushClickOpensBrowserOrMessageCenter() {
        // The same intent is broadcast twice with different custom_content. The first, with
        // is_opmsg 1 and an event_url, must open the browser on that url; the second, with
        // is_opmsg 0, must open the message center.
        Intent push = new Intent(PushMessageReceiver.ACTION_RECEIVE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("method", "notification_clicked")
                .putExtra("custom_content", "{\"is_opmsg\":1,\"event_url\":\"http://127.0.0.1/op.html\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        // Started activities are read from the application's shadow, since the receiver starts
        // them from the application context and not from an activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PanoBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/op.html", opened.getStringExtra("url"));

        // putExtra replaces custom_content on the same Intent, so method and package stay as they
        // were in the first broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(push.putExtra("custom_content", "{\"is_opmsg\":0}"));
        ShadowLooper.idleMainLooper();
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MsgCenterActivity.class.getName(), opened.getComponent().getClassName());
    }
}
