// Stand-in for the Baidu account (SAPI) SDK: user-info callback.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetUserInfoResult;

public interface GetUserInfoCallback {
    void onStart();

    void onSuccess(GetUserInfoResult result);

    void onFailure(GetUserInfoResult result);

    void onBdussExpired(GetUserInfoResult result);

    void onFinish();
}
