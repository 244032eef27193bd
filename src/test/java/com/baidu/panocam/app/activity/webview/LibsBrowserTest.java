/*
 * Drives PanoBrowserActivity under Robolectric and checks that it loads the URL it was started
 * with, puts the page title in its top bar, and walks back through the page history before
 * finishing. It also checks the custom-scheme login link. When no account is signed in, the link
 * starts LoginActivity and the current page stays. When an account is signed in, the link's
 * decoded u parameter loads in the same WebView. Each test launches the browser from an intent
 * captured off a plain host Activity. The account is logged out after every test, so sign-in state
 * never carries from one test to the next.
 */
package com.baidu.panocam.app.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.baidu.libs.LibsTestSupport;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.middleframe.api.UrlConfig;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LibsBrowserTest {

    /**
     * Needed because loginHookLoadsRedirectWhenSignedIn signs in through LibsTestSupport, and the
     * signed-out test depends on no account being present.
     */
    @After
    public void signOut() {
        SapiAccountManager.getInstance().logout();
    }

    /**
     * startBrowser builds its intent against a throwaway host Activity, and the intent is taken
     * back from the host's started-activity queue, so tests launch the browser the same way the
     * app does.
     */
    private static Intent browserIntent(String url) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PanoBrowserActivity.startBrowser(host, url);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void opensPageAndGoesBackBeforeClosing() {
        Intent intent = browserIntent("http://127.0.0.1:8765/help.html");
        assertEquals(PanoBrowserActivity.class.getName(), intent.getComponent().getClassName());
        PanoBrowserActivity activity = Robolectric.buildActivity(PanoBrowserActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1:8765/help.html", shadow.getLastLoadedUrl());

        // A title fed through the chrome client must show up in the top bar's middle title.
        shadow.getWebChromeClient().onReceivedTitle(web, "Help");
        assertEquals("Help", ((android.widget.TextView) activity.findViewById(R.id.tv_topbar_middle_title)).getText());

        // With history available, one back click calls goBack once and keeps the activity open;
        // the same click finishes it only after canGoBack turns false.
        shadow.setCanGoBack(true);
        activity.findViewById(R.id.tv_topbar_left_back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.findViewById(R.id.tv_topbar_left_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginHookOpensLoginWhenSignedOut() {
        PanoBrowserActivity activity = Robolectric
                .buildActivity(PanoBrowserActivity.class, browserIntent("http://127.0.0.1:8765/task.html")).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview_webview);
        // Here the u parameter is percent-encoded; signed out, the hook consumes the link (true),
        // LoginActivity is started, and the page stays on task.html instead of loading the
        // redirect.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "baidupanougc://login?u=http%3A%2F%2F127.0.0.1%3A8765%2Fmine.html");
        assertTrue(handled);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/task.html", shadowOf(web).getLastLoadedUrl());

        // Other links load in the page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/next.html"));
        // Runs any main-looper work the hook posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
    @Test
    public void loginHookLoadsRedirectWhenSignedIn() {
        LibsTestSupport.signIn("bduss-web", "uid-web", "web tester");
        PanoBrowserActivity activity = Robolectric
                .buildActivity(PanoBrowserActivity.class, browserIntent("http://127.0.0.1:8765/task.html")).setup().get();
        // Signing in must already have written the BDUSS cookie for the configured root URL by the
        // time the browser is open.
        assertTrue(CookieManager.getInstance().getCookie(UrlConfig.getInstance().getRoot()).contains("BDUSS=bduss-web"));
        WebView web = (WebView) activity.findViewById(R.id.webview_webview);
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "baidupanougc://login?u=http%3A%2F%2F127.0.0.1%3A8765%2Fmine.html");
        assertTrue(handled);
        // Signed in, the decoded target mine.html is loaded directly and no further activity is
        // started.
        assertEquals("http://127.0.0.1:8765/mine.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // a stray percent sign leaves the address as it is
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "baidupanougc://login?u=http://127.0.0.1:8765/mine.html?off=50%"));
        // The raw form ending in a lone percent sign is not valid percent-encoding, yet the hook
        // still consumes the link and loads the address unchanged.
        assertEquals("http://127.0.0.1:8765/mine.html?off=50%", shadowOf(web).getLastLoadedUrl());
    }
}
