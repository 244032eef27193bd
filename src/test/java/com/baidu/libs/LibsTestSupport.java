package com.baidu.libs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.sapi2.SapiWebView;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests share: a tiny HTTP server on 127.0.0.1, a wait that keeps the main looper running,
 * a user signed in as the sign-in page does it, and the screens a test opened, closed again.
 */
public final class LibsTestSupport {
    public final HttpServer server;
    public final AtomicInteger hits = new AtomicInteger();
    public volatile String lastBody;

    public LibsTestSupport(final String type, final byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            hits.incrementAndGet();
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper, its clock 50 ms a turn, until the condition holds; fails after fifteen seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, without running the main thread, until work is queued for it. */
    public static void waitForMainThreadWork() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Keeps a screen the test built, so that closeAll closes it. */
    public static <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    /** A screen built, started and shown as the system would; closeAll closes it again. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return keep(Robolectric.buildActivity(type, intent).setup()).get();
    }

    /**
     * Closes the screens this test kept, newest first, so nothing of them (event bus, receivers)
     * outlives the test. A Theta manager left behind by an earlier test that never closed its album
     * tab belongs to that test's (gone) app and cannot let go of its receiver here; that is not
     * this screen's doing.
     */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (IllegalArgumentException leftByAnotherTest) {
                // "Receiver not registered" from that manager
            }
        }
        opened.clear();
    }

    /** Signs a user in through the sign-in page stand-in, and the app's profile takes it up. */
    public static void signIn(String bduss, String uid, String name) {
        new SapiWebView(RuntimeEnvironment.getApplication()).signIn(bduss, uid, name, null);
        ProfileManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
    }
}
