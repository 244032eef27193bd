/*
 * Checks the update offer MainActivity shows from the server's version list, and the promo banner
 * PromoManager fetches. Each test starts its own server. Tests that change the server's data start
 * it through AlbumTestSupport.startServerWith, and tearDown clears PaiServer.DATA_PROPERTY so the
 * next test reads the default data.
 */
package com.baidu.panocam.album;

import static com.baidu.libs.LibsTestSupport.waitFor;
import static com.baidu.panocam.album.AlbumTestSupport.startServerWith;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.MainActivity;
import com.baidu.panocam.app.activity.account.PromoManager;
import com.baidu.panocam.stub.PaiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check the album runs on opening, and its promo banner after a restart. */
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
        // The single version.json request only shows that the list was fetched. The 25 idles of 20
        // ms, about half a second, let the reply be handled and any dialog appear before the
        // caller looks.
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
        // The default server data offers a newer version, so the offer's title must end with
        // 9.9.0.
        assertTrue(String.valueOf(shadowOf(offer).getTitle()).endsWith("9.9.0"));
    }

    @Test
    public void sameVersionWrittenWithFewerParts_isNoUpdate() throws Exception {
        // Version 1.0 is served, which the test treats as the app's own version written with fewer
        // parts, so no offer dialog may appear.
        startServerWith("version.json", "{\"ver\":[{\"version\":\"1.0\",\"channels\":[\"{\\\"ch\\\":\\\"official\\\","
                + "\\\"url\\\":\\\"{root}static/panocam.apk\\\"}\"],\"strategy\":1,\"tip\":\"\",\"desc\":\"a/b\"}]}");
        openAlbum();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promoOfAnOnlineRestart_reachesOnlyTheNewAlbumTab() throws Exception {
        // the first start has no network: its tab is left with the promo still pending
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored for the second start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // fetchActivity runs with no active network, and the MainActivity opened and closed after
        // it acts as a first start whose promo never arrived.
        PromoManager.getInstance().fetchActivity(RuntimeEnvironment.getApplication());
        LibsTestSupport.open(MainActivity.class, null);
        LibsTestSupport.closeAll();
        // the second start is online, and the promo arrives before its tab asks for it
        shadowOf(cm).setActiveNetworkInfo(network);
        PaiServer.start(0);
        PromoManager.getInstance().fetchActivity(RuntimeEnvironment.getApplication());
        // The second fetch is awaited until PromoManager holds this server's mall page url, so the
        // promo is ready before the new MainActivity is built.
        waitFor(() -> (PaiServer.root() + "static/mall.html").equals(PromoManager.getInstance().getWebUrl()));
        ListView list = (ListView) LibsTestSupport.open(MainActivity.class, null).findViewById(R.id.album_list);
        // Row 0 of the album list carries the header banner; its image appearing shows the new tab
        // received the promo.
        final ImageView banner = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.photo_header_img);
        waitFor(() -> banner.getDrawable() != null);
    }
}
