package com.baidu.panocam.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.baidu.pano.ugc.JNITools;
import com.baidu.pano.util.ChannelUtils;
import com.baidu.pano.util.DeviceUtils;
import com.baidu.pano.util.HashUtils;
import com.baidu.pano.util.LogUtils;
import com.baidu.pano.util.StatUtils;
import com.baidu.pano.view.PanoClientWebView;
import com.baidu.panocam.R;
import com.baidu.panocam.model.ShareItem;
import com.baidu.panocam.share.ShareManager;
import com.baidu.panocam.share.ShareParser;
import com.baidu.panocam.share.ShareUtils;
import com.baidu.panocam.stat.AnalyticsTracker;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends BaseActivity {

    private String webUrl;
    private TextView titleText;
    private ImageView backIcon;
    private View shareButton;
    private PanoClientWebView webView;
    private TextView backButton;

    private ProgressBar loadingBar;
    /**
     * Holds this activity so the anonymous listeners can use it as a Context.
     */
    private Context hostContext;
    /**
     * True from a top-bar share tap until the next share result. Results then report ADD_CHANCE;
     * otherwise they report NO_CHANCE.
     */
    private boolean sharing;

    /**
     * The URL travels in the "weburl" extra that onCreate reads.
     */
    static public void start(Context ctx, String url) {
        Intent intent = new Intent(ctx, MarketingActivity.class);
        intent.putExtra("weburl", url);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketing_page);
        hostContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            webUrl = intent.getStringExtra("weburl");
            // Appends with "?", so the given URL must carry no query of its own. sign hashes the
            // device id joined with a key from native code.
            webUrl += "?cuid=" + DeviceUtils.getCuid() + "&sign=" + HashUtils.hash(DeviceUtils.getCuid() + JNITools.getsignkey()) + "&channel=" + ChannelUtils.getChannel(hostContext);
        }

        initTopBar();
        webView = (PanoClientWebView) findViewById(R.id.pano_client_view_id);
        loadingBar = (ProgressBar) this.findViewById(R.id.progress_loading);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the share scheme is consumed; other URLs return false, so the WebView loads
                // them itself.
                boolean consumed = false;
                if (url.startsWith("panoapi://openSharePrompt")) {
                    String str = null;
                    try {
                        str = URLDecoder.decode(url.substring(url.indexOf("?") + 1), "UTF-8");
                        LogUtils.debug("str:" + str);
                        ArrayList<ShareItem> shareItems = ShareParser.parse(str);
                        ShareManager.getInstance().share(hostContext, 1001, shareItems, shareButton, new FrontiaSocialShareListener() {
                            @Override
                            public void onSuccess() {
                                // Each callback reports to the page first, then resets sharing, so
                                // the next result uses NO_CHANCE unless the button is tapped
                                // again.
                                JSONObject jo = buildShareResult(ShareUtils.SUCCESS, (sharing == false) ? ShareUtils.NO_CHANCE : ShareUtils.ADD_CHANCE);
                                webView.getWebView().loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
                                sharing = false;
                                StatUtils.showToast(MarketingActivity.this, "分享成功");
                            }

                            @Override
                            public void onFailure(int errCode, String errMsg) {
                                JSONObject jo = buildShareResult(ShareUtils.FAILURE, (sharing == false) ? ShareUtils.NO_CHANCE : ShareUtils.ADD_CHANCE);
                                webView.getWebView().loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
                                sharing = false;
                                // The failure still goes to the page; only the toast is skipped,
                                // and only when errMsg matches this message exactly.
                                if (!errMsg.contentEquals("weixin not installed yet")) {
                                    StatUtils.showToast(MarketingActivity.this, "分享失败");
                                }
                            }

                            @Override
                            public void onCancel() {
                                JSONObject jo = buildShareResult(ShareUtils.CANCEL, (sharing == false) ? ShareUtils.NO_CHANCE : ShareUtils.ADD_CHANCE);
                                webView.getWebView().loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
                                sharing = false;
                                StatUtils.showToast(MarketingActivity.this, "分享取消");
                            }
                        });
                    } catch (Exception e) {
                        // Decode, parse or share errors report a failure to the page and show a
                        // toast. The URL is still consumed.
                        JSONObject jo = buildShareResult(ShareUtils.FAILURE, (sharing == false) ? ShareUtils.NO_CHANCE : ShareUtils.ADD_CHANCE);
                        webView.getWebView().loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
                        sharing = false;
                        StatUtils.showToast(hostContext, "抱歉，参数错误，分享失败");
                    }
                    // Set after the try, so a share URL is consumed whether sharing started or
                    // failed.
                    consumed = true;
                }
                return consumed;
            }
        });
        // Progress goes to loadingBar, which hides at 100 and is not shown again on later pages.
        webView.getWebView().setWebChromeClient(new ProgressWebChromeClient());
        webView.getWebView().loadUrl(webUrl);
        AnalyticsTracker.track("pv", 1, false);
    }

    public void initTopBar() {
        titleText = (TextView) findViewById(R.id.tv_topbar_middle_detail);
        backIcon = (ImageView) findViewById(R.id.iv_topbar_left_back);
        shareButton = findViewById(R.id.cn_topbar_right_map);
        backButton = (TextView) findViewById(R.id.topbar_back);
        titleText.setText("圈景活动页");
        backIcon.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageView) shareButton.findViewById(R.id.iv_topbar_right_map)).setImageResource(R.drawable.icon_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharing = true;
                // The page handles the share request; any resulting panoapi URL comes back through
                // shouldOverrideUrlLoading.
                webView.getWebView().loadUrl("javascript:window.openShareFunc();");
            }
        });
    }

    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            loadingBar.setProgress(newProgress);
            if (newProgress == 100) {// 网页加载完毕,进度条消失
                loadingBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web history first; only with no history does it fall through and
        // close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getWebView().canGoBack()) {
            webView.getWebView().goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the object passed to window.shareCallback: err_no from ShareUtils result codes and
     * add_chance from the sharing flag. A JSONException is only logged, so whatever was put so far
     * is still returned.
     */
    private JSONObject buildShareResult(int err_no, int add_chance) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("err_no", err_no);
            jo.put("add_chance", add_chance);
            jo.put("data", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
