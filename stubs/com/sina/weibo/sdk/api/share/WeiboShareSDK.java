// Stand-in for the Weibo SDK and its client app: keeps each post it is sent and answers as the client does.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The client answers by bringing the sending activity back to the top with the result in the
 * intent (single top, so the activity gets it in onNewIntent).
 */
public class WeiboShareSDK {
    /** The intent extra the stand-in client puts its result code under. */
    public static final String RESULT = "weibo_result";
    /** Every post the stand-in client received, oldest first. */
    public static final List<SendMultiMessageToWeiboRequest> outbox = new ArrayList<SendMultiMessageToWeiboRequest>();

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(RESULT)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(RESULT, WBConstants.ErrorCode.ERR_FAIL);
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                                       AuthInfo authInfo, String token, WeiboAuthListener listener) {
                if (request == null || request.multiMessage == null) {
                    return false;
                }
                outbox.add(request);
                Intent answer = new Intent(activity, activity.getClass());
                answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra(RESULT, WBConstants.ErrorCode.ERR_OK);
                activity.startActivity(answer);
                return true;
            }
        };
    }
}
