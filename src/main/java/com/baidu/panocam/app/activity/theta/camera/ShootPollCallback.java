/*
 * Forwards each state reply from a poll to its ShootPollTask, and counts an exception while
 * checking the reply, or a request error, as one poll failure.
 */
package com.baidu.panocam.app.activity.theta.camera;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;

class ShootPollCallback implements ResponseListener<JSONObject> {
    final ShootPollTask pollTask;

    ShootPollCallback(ShootPollTask pollTask) {
        this.pollTask = pollTask;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            pollTask.checkShootComplete(response);
        } catch (Exception e) {
            pollTask.onPollFailure();
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String msg) {
        pollTask.onPollFailure();
    }
}
