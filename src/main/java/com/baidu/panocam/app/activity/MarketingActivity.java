package com.baidu.panocam.app.activity;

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

import com.baidu.common.util.HashUtils;
import com.baidu.common.util.Logger;
import com.baidu.common.util.ToastUtils;
import com.baidu.common.util.UserUtils;
import com.baidu.panocam.R;
import com.baidu.panocam.app.event.BusEvent;
import com.baidu.panocam.app.event.PromotionEvent;
import com.baidu.panocam.app.helper.ShareHelper;
import com.baidu.panocam.app.view.ActivityDialog;
import com.baidu.panocam.app.view.PanoClientWebView;
import com.baidu.panocam.middleframe.stat.Analytics;
import com.baidu.panocam.middleframe.util.PhoneUtils;
import com.baidu.panocam.middleframe.jni.JNITools;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends BaseActivity implements View.OnClickListener{
    private ProgressBar progressBar;
    private PanoClientWebView webView;
    private View shareButton;
    private String url;
    /**
     * String resource id of a share-result toast that could not be shown at once; 0 means nothing
     * to show, and it is read only while hasPendingResult is set.
     */
    private int pendingResult;
    /**
     * True between onResume and onPause; decides whether a share-result toast is shown now or
     * deferred.
     */
    private boolean resumed;
    /**
     * Set when the top-bar share button asks the page to share, and cleared after the next share
     * result; while set, that result is reported with add_chance 0.
     */
    private boolean sharePending;
    private boolean hasPendingResult;
    private ActivityDialog promotionDialog = null;
    private ShareHelper shareHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketing_page);
        shareHelper = new ShareHelper(this);

        Intent intent = getIntent();
        if(intent != null) {
            url = intent.getStringExtra("weburl");
            // The parameters are appended with '?', so the weburl extra must not already carry a
            // query string. sign is HashUtils.hash of the cuid concatenated with
            // JNITools.getsignkey().
            url = url + "?cuid=" + UserUtils.getCuid() + "&sign=" + HashUtils.hash(UserUtils.getCuid() + JNITools.getsignkey())+ "&channel=" + PhoneUtils.getChannel(this);
        }

        initTopBar();

        webView = (PanoClientWebView)findViewById(R.id.pano_client_view_id);
        progressBar = (ProgressBar)findViewById(R.id.progress_loading);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean flag = false;
                // Only this scheme is intercepted; returning false for every other URL lets the
                // WebView load it normally. Everything after the first '?' is URL-decoded as UTF-8
                // and stored as share info before the dialog opens. Any exception shows an error
                // toast instead, and the URL is still consumed.
                if(url.startsWith("panoapi://openSharePrompt")){//开启分享提示框
                    try {
                        String str = URLDecoder.decode(url.substring(url.indexOf("?")+1), "UTF-8");
                        Logger.log("str:" + str);
                        shareHelper.setShareInfo(str);
                        showPromotionDialog();
                    }catch (Exception e){
                        ToastUtils.showText(MarketingActivity.this, "抱歉，参数错误，分享失败");
                    }
                    flag=true;
                }
                return flag;
            }
        });
        // Progress reports go to the loading bar, which is hidden once the page reaches 100.
        webView.getWebView().setWebChromeClient(new ProgressChromeClient());
        webView.getWebView().loadUrl(url);
        Analytics.record("pv", 1, false);
    }

    @Override
    protected void onResume(){
        super.onResume();
        resumed = true;
        if (hasPendingResult){
            // A zero id comes from an unrecognised result code, so the flag is cleared without a
            // toast.
            if (pendingResult != 0) {
                ToastUtils.showRes(this, pendingResult);
            }
            hasPendingResult = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public void initTopBar() {
        TextView mMidTxt = (TextView) findViewById(R.id.tv_topbar_middle_detail);
        ImageView mLeftImg = (ImageView) findViewById(R.id.iv_topbar_left_back);
        shareButton =  findViewById(R.id.cn_topbar_right_map);
        TextView mBackTxt = (TextView) findViewById(R.id.topbar_back);

        mMidTxt.setText("圈景活动页");
        mLeftImg.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        mBackTxt.setVisibility(View.VISIBLE);

        mBackTxt.setOnClickListener(this);
        ((ImageView)shareButton.findViewById(R.id.iv_topbar_right_map)).setImageResource(R.drawable.icon_share);
        shareButton.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and leaves the activity only when there is no earlier
        // page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.getWebView().canGoBack()) {
            webView.getWebView().goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.topbar_back:
                finish();
                break;
            case R.id.cn_topbar_right_map:
                // The flag is set before the script call, so the share result that follows is
                // reported to the page with add_chance 0.
                sharePending = true;
                webView.getWebView().loadUrl("javascript:window.openShareFunc();");
                break;
            default:
                break;
        }
    }

    /**
     * One dialog instance is created lazily and reused for every openSharePrompt request.
     */
    private void showPromotionDialog(){
        if(promotionDialog == null) {
            promotionDialog = new ActivityDialog(this, ActivityDialog.DialogType.PROMOTION);
        }
        promotionDialog.show();
    }

    /**
     * Fired when a platform is chosen in the promotion dialog; shares the info stored by
     * setShareInfo as a UGC_EVENT.
     */
    public void onEventMainThread(PromotionEvent event){
        promotionDialog.close();
        shareHelper.share(event.platform, ShareHelper.ShareType.UGC_EVENT);
    }

    @Override
    public void onEventMainThread(BusEvent event){
        // Only events tagged SHARE_EVENT are handled; type 1 is a share result, and other types
        // are ignored.
        if (event.tag.contentEquals(ShareHelper.SHARE_EVENT)){
            dispatchShareEvent(event);
        }
    }

    private void dispatchShareEvent(BusEvent event){
        switch (event.type){
            case 1:
                showShareResult(event);
                break;
            default:
                break;
        }
    }

    private void showShareResult(BusEvent event){
        int add_chance;
        // A result from a share started by the page's own prompt gets add_chance 1; one started
        // from the top-bar button gets 0.
        if (!sharePending){
            add_chance = 1;
        } else {
            add_chance = 0;
        }
        JSONObject jo = buildResultJson(event.code, add_chance);
        // The JSON is inlined as a script literal; for example, a completed prompt-started share
        // calls window.shareCallback({"err_no":0,"add_chance":1}).
        webView.getWebView().loadUrl("javascript:window.shareCallback(" + jo.toString() + ")");
        sharePending = false;

        int result = 0;
        // Maps the ShareHelper result code to a toast string; any other code leaves result at 0,
        // and no toast is shown.
        switch (event.code){
            case -4:
                result = R.string.qq_client_inavailable;
                break;
            case -3:
                result = R.string.wechat_client_inavailable;
                break;
            case -2:
                result = R.string.share_failed;
                break;
            case -1:
                result = R.string.share_canceled;
                break;
            case 0:
                result = R.string.share_completed;
                break;
            default:
                break;
        }
        // When paused, or for an unknown code, the id is stored instead. For example, code -1
        // arriving while paused stores share_canceled, which onResume then shows.
        if (resumed && result != 0) {
            ToastUtils.showRes(this, result);
        } else {
            pendingResult = result;
            hasPendingResult = true;
        }
    }

    /**
     * Putting a null value with org.json removes the key, so the object holds only err_no and
     * add_chance. A JSONException is only logged, and the possibly partial object is still
     * returned.
     */
    private JSONObject buildResultJson(int err_no, int add_chance){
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

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dismissed here so the dialog does not outlive its activity window.
        if (promotionDialog != null) {
            promotionDialog.dismiss();
            promotionDialog = null;
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            progressBar.setProgress(newProgress);
            // Once hidden at 100 the bar is not made visible again, so later page loads show no
            // progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
