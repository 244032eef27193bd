package com.baidu.panocam.album;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.album.AlbumTestSupport.startServerWith;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check the album runs on opening (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
    @After
    public void tearDown() {
        LibsTestSupport.closeAll();
        PaiServer.stop();
        System.clearProperty(PaiServer.DATA_PROPERTY);
    }

    /** Opens the album and waits until the server's version list has been read. */
    private void openAlbum() throws Exception {
        LibsTestSupport.open(MainActivity.class, null);
        waitFor(() -> PaiServer.requests("static/version.json").size() == 1);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void newerVersionOnTheServer_isOfferedOnTheAlbum() throws Exception {
        PaiServer.start(0);
        openAlbum();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(offer).getTitle()).endsWith("9.9.0"));
    }

    @Test
    public void sameVersionWrittenWithFewerParts_isNoUpdate() throws Exception {
        startServerWith("version.json", "{\"ver\":[{\"version\":\"1.0\",\"channels\":[\"{\\\"ch\\\":\\\"official\\\","
                + "\\\"url\\\":\\\"{root}static/panocam.apk\\\"}\"],\"strategy\":1,\"tip\":\"\",\"desc\":\"a/b\"}]}");
        openAlbum();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
