/*
 * Runs one Weibo share from an Intent that carries a ShareObject under "data" and reports the
 * outcome as a ShareEvent on the default EventBus: 1 for success, 0 for cancel and -1 for failure.
 * Every posted result is followed by finish(). onCreate builds the Weibo handles and calls
 * shareContent, which assembles multiMessage and hands it to sendRequest, possibly after an
 * asynchronous image load. Outcomes arrive through onNewIntent into onResponse, through
 * onActivityResult for a bare cancel, or through AuthListener during authorization.
 */
package com.baidu.panocam.middleframe.socialisation.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.baidu.request.ResponseListener;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.socialisation.ShareEvent;
import com.baidu.panocam.middleframe.socialisation.ShareObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 新浪微博分享入口，用一个Activity来接收微博客户端回调的Intent。
 */
public class SinaShareActivity extends Activity implements IWeiboHandler.Response {

    private static final String TAG = SinaShareActivity.class.getSimpleName();
    //sina weibo app key
    private final String appKey = "YOUR_WEIBO_APP_KEY";
    private final String redirectUrl = "http://www.sharesdk.cn";

    /**
     * 微博分享接口实例
     */
    private IWeiboShareAPI shareApi = null;
    /**
     * Built in shareContent and read by sendRequest; the image may be attached later in the image
     * loader callback, so sendRequest must not run before the message is complete.
     */
    private WeiboMultiMessage multiMessage;

    private SsoHandler ssoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthInfo authInfo = new AuthInfo(this, appKey, redirectUrl, null);
        ssoHandler = new SsoHandler(this, authInfo);
        shareApi = WeiboShareSDK.createWeiboAPI(this, appKey);
        shareApi.registerApp();
        if (savedInstanceState != null) {
            shareApi.handleWeiboResponse(getIntent(), this);
        }
        // Without a ShareObject there is nothing to share, so the run fails at once with -1.
        ShareObject so = getIntent().getParcelableExtra("data");
        if (so != null) {
            shareContent(so);
        } else {
            postResult(-1);
            finish();
        }
    }

    //分享
    private void shareContent(ShareObject so) {
        multiMessage = new WeiboMultiMessage();
        // A text object is added only when the text is non-empty; the link is never sent on its
        // own because it rides on the text.
        if (!TextUtils.isEmpty(so.getText())) {
            TextObject textObject = new TextObject();
            String text = so.getText();
            //新浪微博的链接加在text上
            if (!TextUtils.isEmpty(so.getUrl())) {
                // For example, text "Look" and url "u" produce "Look u".
                text = text + " " + so.getUrl();
            }
            textObject.text = text;
            multiMessage.textObject = textObject;
        }

        ImageObject imageObject = new ImageObject();
        Bitmap bitmap = null;
        // Image sources are tried in this order: a positive resource id that decodes, then a local
        // path, then a remote URL. The first usable one wins; with none, the message is sent with
        // text only.
        if (so.getImageResId() > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), so.getImageResId());
        }

        if (bitmap != null) {
            imageObject.setImageObject(bitmap);
            multiMessage.imageObject = imageObject;
            bitmap.recycle();
            sendRequest();
        } else if (!TextUtils.isEmpty(so.getImagePath())) {
            imageObject.imagePath = so.getImagePath();
            multiMessage.imageObject = imageObject;
            sendRequest();
        } else if (!TextUtils.isEmpty(so.getImageUrl())) {
            // The load is asynchronous, so sendRequest waits for the callback, and a failed load
            // ends the share with -1 instead of sending.
            PaiApi.getInstance().loadImage(so.getImageUrl(), new ResponseListener<Bitmap>() {
                @Override
                public void onResponse(Bitmap resp) {
                    //处理图片
                    ImageObject imageObject1 = new ImageObject();
                    imageObject1.setImageObject(resp);
                    multiMessage.imageObject = imageObject1;
                    resp.recycle();
                    sendRequest();
                }

                @Override
                public void onError(String err) {
                    //图片加载失败，回调错误信息
                    postResult(-1);
                    finish();
                }
            });
        } else {
            sendRequest();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，在此处
        // 接收微博客户端返回的数据
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancel that returns no data counts as a user cancel; any other result posts
        // nothing here and leaves the activity open.
        if (resultCode == Activity.RESULT_CANCELED && data == null) {
            //cancel the share
            postResult(0);
            finish();
        }
    }

    /**
     * 微博分享结束回调入口
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Codes other than these three post no ShareEvent, but the activity still finishes.
        switch (baseResponse.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                postResult(1);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                //cancel the sharing...
                postResult(0);
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                postResult(-1);
                break;
        }
        finish();
    }

    /**
     * 发送请求
     */
    private void sendRequest() {
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        //分享消息multiMessage
        request.multiMessage = multiMessage;
        // 直接发送请求（授权+分享一步完成）
        AuthInfo authInfo = new AuthInfo(this, appKey, redirectUrl, null);
        //从 SharedPreferences 中读取上次已保存好 AccessToken 等信息
        Oauth2AccessToken accessToken = SinaTokenStore.loadToken(getApplicationContext());
        // A missing token is sent as an empty string; a false return is reported as -1 and ends
        // the activity.
        boolean isSuccess = shareApi.sendRequest(this, request, authInfo, accessToken == null ? "" : accessToken.getToken(), new AuthListener());
        if (!isSuccess) {
            postResult(-1);
            finish();
        }
    }

    /**
     * ShareBase subscribers unregister on the first event they receive and pass this status on to
     * their listener.
     */
    private void postResult(int i) {
        ShareEvent event = new ShareEvent();
        event.status = i;
        EventBus.getDefault().post(event);
    }

    /**
     * 微博认证授权回调类。
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // With a valid session the token is only stored: no result is posted and the activity
            // stays open, so the outcome has to come from another callback.
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // 保存 Token 到 SharedPreferences
                SinaTokenStore.saveToken(SinaShareActivity.this, mAccessToken);
            } else {
                postResult(-1);
                finish();
            }
        }

        @Override
        public void onCancel() {
            // "Authorize canceled"

            postResult(0);
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            postResult(-1);
            finish();
        }
    }
}
