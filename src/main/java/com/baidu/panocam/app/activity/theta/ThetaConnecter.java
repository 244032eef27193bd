/*
 * Defines the contract each camera link implements. The manager sets a connect listener, then
 * calls shoot with a task id and file path and gets the capture result back through ShootListener.
 * After that it sets a PhotoListener to hear when the photo has been fetched. Shoot and photo
 * callbacks carry the task id they belong to.
 */
package com.baidu.panocam.app.activity.theta;

import android.graphics.Bitmap;

public interface ThetaConnecter {

    // 连接环节的错误处理
    public interface ConnectListener {
        public void onConnectSuccess();
        public void onConnectFail(String msg);
    }

    // 拍摄结束返回
    public interface ShootListener {
        public void onShootSuccess(long taskid);
        public void onShootFail(long taskid, String msg);
    }

    // 照片保存结束返回
    public interface PhotoListener {
        public void onPhotoSuccess(long taskid);
        public void onPhotoFail(long taskid,String msg);
    }

    public interface PreviewListener {
        public void onFrame(Bitmap bitmap);
    }

    public interface MessageListener {
        public void onInfo(String info);
        public void onError(String error);
    }

    public void connect();
    public void shoot(long taskid, String filePath, ShootListener shootListener);
    public void setPhotoListener(PhotoListener photoListener);
    public void setConnectListener(ConnectListener connectListener);
    public void setPreviewListener(PreviewListener previewListener);
    public void disconnect();
}
