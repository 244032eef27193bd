/*
 * Lifecycle events a PrioritizedTask reports: start, then success with its result, error or
 * cancel.
 */
package com.baidu.imageloader.task;

public interface TaskCallback<T> {

    public void onProgress(int progress);

    public void onStart();

    public void onSuccess(T t);

    public void onError(TaskError error);

    public void onCancel();
}
