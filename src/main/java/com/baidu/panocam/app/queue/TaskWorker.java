/*
 * Runs a worker loop that takes tasks from a shared queue and sends each to the AppStitch
 * singleton according to its type. A ShootTask processes one image and then posts a
 * StitchUpdateEvent on EventBus. A StitchTask runs the stitch, and a StartTask starts a session.
 * When the queue is empty the worker waits on the queue's own monitor, so a producer must notify
 * on that same object to wake it. The volatile stopped flag is checked once per loop pass.
 */
package com.baidu.panocam.app.queue;

import de.greenrobot.event.EventBus;

import com.baidu.util.Logger;
import com.baidu.panocam.app.event.StitchUpdateEvent;
import com.baidu.panocam.app.queue.task.BaseTask;
import com.baidu.panocam.app.queue.task.ShootTask;
import com.baidu.panocam.app.queue.task.StartTask;
import com.baidu.panocam.app.queue.task.StitchTask;
import com.baidu.panocam.middleframe.jni.AppStitch;

import java.util.Queue;

/**
 * 取任务并处理
 */
public class TaskWorker implements Runnable {

    /**
     * Volatile so that a write from another thread is seen at the next loop check; a waiting
     * worker sees it only after it is woken.
     */
    public volatile boolean stopped;

    private BaseTask currentTask;

    private Queue<BaseTask> taskQueue;

    private AppStitch stitcher = AppStitch.getInstance();

    public TaskWorker(Queue<BaseTask> queue) {
        this.taskQueue = queue;
    }

    @Override
    public void run() {
        while (!stopped) {
            currentTask = takeTask();
            if (currentTask == null) {
                try {
                    // Emptiness is rechecked under the lock, so a task added between poll and the
                    // lock skips the wait. After waking, currentTask is still null and the loop
                    // polls again.
                    synchronized (taskQueue) {
                        if (taskQueue.isEmpty()) {
                            taskQueue.wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }

            if (null != currentTask) {
                if (currentTask instanceof ShootTask) { //ShootImgTask
                    Logger.log("ShootImgTask");
                    ShootTask mShootTask = (ShootTask) currentTask;
                    stitcher.procImage(mShootTask.path, mShootTask.index, mShootTask.values, mShootTask.gyro);

                    // event通知
                    StitchUpdateEvent event = new StitchUpdateEvent();
                    event.type = 1;
                    event.progress = 1;
                    event.taskId = mShootTask.taskId;

                    // Counts the ShootTasks still queued for the same taskId. For example, if five
                    // images are queued for task 7 and this one has just been taken, remainCount
                    // is 4, provided nothing else was added meanwhile.
                    int currShootImgTaskCount = 0;
                    for (BaseTask baseTask : taskQueue) {
                        if (baseTask instanceof ShootTask && baseTask.taskId == mShootTask.taskId) {
                            currShootImgTaskCount++;
                        }
                    }
                    event.remainCount = currShootImgTaskCount;

                    EventBus.getDefault().post(event);
                } else if (currentTask instanceof StitchTask) {// StitchTask
                    Logger.log("StitchTask");
                    StitchTask mStitchTask = (StitchTask) currentTask;
                    String stitchName = mStitchTask.stitchName;
                    stitcher.stitch(mStitchTask.totalPhotoNum, stitchName, mStitchTask.tileFolderPath);

                } else if (currentTask instanceof StartTask) {// StartTask
                    Logger.log("StartTask");
                    StartTask mStartTask = (StartTask) currentTask;
                    long taskid = mStartTask.taskId;
                    Logger.log("taskid:" + taskid);
                    // The task id serves as both the numeric id and, as its decimal string, the
                    // name; for example 42 and "42".
                    stitcher.start(taskid, taskid + "");
                }
            }
        }
    }

    public BaseTask takeTask() {
        // poll returns null on an empty queue instead of blocking, which is what sends run() into
        // its wait branch.
        return taskQueue != null ? taskQueue.poll() : null;
    }
}
