package com.baidu.panocam.app.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.baidu.common.util.Md5Util;
import com.baidu.common.util.ParamSigner;
import com.baidu.panocam.R;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.presenter.ShareManager;
import com.baidu.panocam.app.view.ShareDialog;
import com.baidu.panocam.middleframe.jni.JNITools;
import com.baidu.panocam.middleframe.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class LibsMarketingTest {

    /**
     * Starts the activity straight from an intent carrying the target URL in weburl and runs it
     * through setup, so the page is already loaded when the test reads it.
     */
    private static MarketingActivity open(String weburl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketingActivity.class).putExtra("weburl", weburl);
        return Robolectric.buildActivity(MarketingActivity.class, intent).setup().get();
    }

    @Test
    public void urlCarriesSignedParamsAndSharePromptOpensPanel() throws Exception {
        MarketingActivity activity = open("http://127.0.0.1:8765/promo?id=7");
        WebView web = (WebView) activity.findViewById(R.id.webview_webview);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String cuid = ParamSigner.getCuid();
        assertEquals("/promo", loaded.getPath());
        assertEquals("7", loaded.getQueryParameter("id"));
        assertEquals(cuid, loaded.getQueryParameter("cuid"));
        // The expected sign is rebuilt from the same cuid and the key returned by JNITools, so the
        // check holds whatever key the native side supplies.
        assertEquals(Md5Util.toMd5((cuid + JNITools.getsignkey()).getBytes(), false), loaded.getQueryParameter("sign"));
        assertEquals(AppUtils.getChannel(activity), loaded.getQueryParameter("channel"));

        String info = "weixin=[{\"src\":\"weixin\",\"text\":\"t\",\"url\":\"http://127.0.0.1:8765/s\",\"pic\":\"\"}]";
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "panoapi://openSharePrompt?" + URLEncoder.encode(info, "UTF-8"));
        assertTrue(handled);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        assertTrue(dialog.isShowing());

        // The right-hand top-bar icon does not share by itself; it asks the page to run its own
        // share function.
        activity.findViewById(R.id.iv_topbar_right_map).performClick();
        assertEquals("javascript:window.openShareFunc();", shadowOf(web).getLastLoadedUrl());

        // The share's outcome goes back to the page and to the user.
        TextInfo result = new TextInfo();
        // With count -1 the page callback gets err_no -1 and add_chance 0, and the toast reads the
        // share-canceled string.
        result.text = ShareManager.TAG;
        result.size = 1;
        result.count = -1;
        EventBus.getDefault().post(result);
        // Idling the main looper lets any main-thread handling of the event finish before the
        // callback URL and toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.shareCallback({\"err_no\":-1,\"add_chance\":0})", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.share_canceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlWithoutQueryGetsQuestionMark() {
        MarketingActivity activity = open("http://127.0.0.1:8765/promo");
        WebView web = (WebView) activity.findViewById(R.id.webview_webview);
        // Without a query in weburl, cuid follows a newly added question mark.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:8765/promo?cuid="));
    }
}
