/*
 * Runs RequestManager's request factory against a local HTTP server that answers any path with one
 * fixed JSON body, and with a 404 for paths starting /missing. Each test builds a request with an
 * Answer listener and queues it with addRequest. It then waits through waitFor, which turns the
 * main looper, until the listener holds a result. The cases cover a JSON answer with UTF-8 text,
 * the body of a form post, a server error reaching onError, and an upload cancelled by its tag
 * before its answer is delivered.
 */
package com.baidu.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.baidu.request.ResponseListener;
import com.baidu.request.type.MultipartRequestInterface;
import com.baidu.request.type.RequestInterface;
import com.baidu.request.type.RequestManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LibsRequestTest {
    private LibsTestSupport http;
    private RequestManager manager;

    @Before
    public void setUp() throws Exception {
        // The charset is declared and the bytes are UTF-8, so the Chinese name checked later only
        // matches if the response is decoded as UTF-8.
        http = new LibsTestSupport("application/json; charset=utf-8",
                "{\"errno\":0,\"data\":{\"name\":\"全景\"}}".getBytes("UTF-8"));
        manager = new RequestManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /** Collects the one answer of a request. */
    static class Answer<T> implements ResponseListener<T> {
        /**
         * Set on whichever thread delivers the answer; null means no answer yet. Errors are stored
         * as "error:"-prefixed strings so one field serves both outcomes.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        public void onResponse(T response) {
            result.set(response);
        }

        public void onError(String msg) {
            result.set("error:" + msg);
        }
    }

    @Test
    public void jsonRequestDeliversParsedObject() throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        RequestInterface request = manager.getRequestFactory().newJsonRequest(http.url("/api?qt=x"), answer);
        request.setShouldCache(false);
        manager.addRequest(request);
        LibsTestSupport.waitFor(() -> answer.result.get() != null);
        JSONObject json = (JSONObject) answer.result.get();
        assertEquals(0, json.getInt("errno"));
        assertEquals("全景", json.getJSONObject("data").getString("name"));
    }

    @Test
    public void cancellingItsTagStopsAnUpload() throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        MultipartRequestInterface upload = manager.getRequestFactory().newMultipartRequest(http.url("/upload"), answer);
        File file = File.createTempFile("pano", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        upload.setHeaders(new HashMap<String, String>());
        upload.addFile("data", file, "image/jpeg");
        upload.setMultipartParams(new HashMap<String, String>());
        // The tag set here is the key that cancelAll uses below.
        upload.setTag("pano-token");
        manager.addRequest(upload);
        // the answer waits for the main thread, which has not run yet
        LibsTestSupport.waitForMainThreadWork();
        // Cancelling happens after the delivery is queued for the main thread but before that
        // thread has run it.
        manager.cancelAll("pano-token");
        // Running all queued main-thread work now would set the result if the cancel had not taken
        // effect; the assertion requires it to stay null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer.result.get());
    }

    @Test
    public void postSendsFormParamsAndServerErrorReachesOnError() throws Exception {
        Answer<String> posted = new Answer<>();
        RequestInterface post = manager.getRequestFactory().newStringRequest(http.url("/api"), posted);
        post.setMethod(1);
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("qt", "like");
        post.setParams(params);
        manager.addRequest(post);
        LibsTestSupport.waitFor(() -> posted.result.get() != null);
        // The server stores every request's body; the single parameter arrives as "qt=like&", each
        // pair ending in an ampersand.
        assertEquals("qt=like&", http.lastBody);
        // A string request hands over the raw JSON text, so the decoded name must appear in it.
        assertEquals(true, ((String) posted.result.get()).contains("全景"));

        Answer<String> missing = new Answer<>();
        RequestInterface request = manager.getRequestFactory().newStringRequest(http.url("/missing"), missing);
        request.setRetries(0);
        manager.addRequest(request);
        // The 404 from /missing has to reach onError, which stores it with the "error:" prefix.
        LibsTestSupport.waitFor(() -> missing.result.get() != null);
        assertEquals(true, ((String) missing.result.get()).startsWith("error:"));
    }
}
