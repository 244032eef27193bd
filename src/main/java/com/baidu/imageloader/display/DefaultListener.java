package com.baidu.imageloader.display;

import android.graphics.Bitmap;

import com.baidu.imageloader.task.TaskCallback;
import com.baidu.imageloader.task.TaskError;

/**
 * Listener used when the caller gives none; it ignores every event.
 */
class DefaultListener implements TaskCallback<Bitmap> {
    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onError(TaskError error) {
    }

    @Override
    public void onCancel() {
    }
}
