/*
 * Runs on a timer that HttpThetaCamera schedules once a shot is in progress, and each run requests
 * the camera state; ShootPollCallback routes the reply back here. A shot counts as finished only
 * when both the fingerprint and the latest file URI differ from the values stored on the camera.
 * Those new values then become the baseline before success is reported and polling stops.
 */
package com.baidu.panocam.app.activity.theta.camera;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.theta.ThetaConnecter;

class ShootPollTask extends TimerTask {
    final HttpThetaCamera camera;
    final ThetaConnecter.ShootListener shootListener;

    ShootPollTask(HttpThetaCamera camera, ThetaConnecter.ShootListener shootListener) {
        this.camera = camera;
        this.shootListener = shootListener;
    }

    /** The timer that runs only this task; it ends with the task. */
    Timer timer;

    @Override
    public boolean cancel() {
        timer.cancel();
        return super.cancel();
    }

    @Override
    public void run() {

        Logger.log(HttpThetaCamera.TAG, "检查图片拍摄是否完成" + "last:" + camera.fingerprint);

        ResponseListener<JSONObject> responseListener = new ShootPollCallback(this);
        camera.httpClient.getState(responseListener);
    }

    final void checkShootComplete(JSONObject response) {
        Logger.log(HttpThetaCamera.TAG, " checkShootIsComplete:" + response.toString());
        String newfingerprint = response.optString("fingerprint");
        JSONObject state = response.optJSONObject("state");
        String new_latestFileUri = state.optString("_latestFileUri");

        Logger.log(HttpThetaCamera.TAG, "检查图片拍摄是否完成 new ：" + newfingerprint);
        if (!camera.fingerprint.equals(newfingerprint) && !camera.latestFileUri.equals(new_latestFileUri)) {
            Logger.log(HttpThetaCamera.TAG, "状态finger和_latestFileUri不同，拍照完成");
            camera.latestFileUri = new_latestFileUri;
            camera.fingerprint = newfingerprint;
            shootListener.onShootSuccess(camera.taskId);
            cancel();
        } else {
            Logger.log(HttpThetaCamera.TAG, "状态finger相同");
        }
        // Any parsed reply, finished or not, resets the failure count, so only consecutive
        // failures add up.
        camera.pollFailCount = 0;
    }

    final void onPollFailure() {
        // Post-increment means counts 0, 1 and 2 are tolerated; the fourth consecutive failure
        // sees 3, stops polling, reports the failure and resets the counter.
        if (camera.pollFailCount++ > 2) {
            cancel();
            shootListener.onShootFail(camera.taskId,"拍照失败");
            camera.pollFailCount = 0;
        }
    }
}
