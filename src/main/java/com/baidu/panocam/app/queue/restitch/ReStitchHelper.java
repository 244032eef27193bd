/*
 * Drives re-stitching of earlier captures through TaskDispatcher. A static task list is loaded
 * once from the database and shared with runningTaskId under one lock. processPending scans that
 * list on a new thread, picks at most one eligible task, and dispatches a StartTask, one ShootTask
 * per picture, then a StitchTask, recording that task as running. stopTask clears the running id
 * and calls processPending so the next eligible task can start. allowRetry makes a task eligible
 * and also calls processPending, while deleteTask removes the task's records, files and list
 * entry.
 */
package com.baidu.panocam.app.queue.restitch;

import de.greenrobot.event.EventBus;

import com.baidu.util.Logger;
import com.baidu.panocam.app.event.RowIdHolder;
import com.baidu.panocam.app.queue.TaskDispatcher;
import com.baidu.panocam.app.queue.task.ShootTask;
import com.baidu.panocam.app.queue.task.StartTask;
import com.baidu.panocam.app.queue.task.StitchTask;
import com.baidu.panocam.middleframe.capture.PanoCapture;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReStitchHelper {

    /**
     * Guards taskList and runningTaskId, and every read and write of them below happens inside
     * synchronized blocks on it; the submit methods also hold it, so their dispatch calls never
     * overlap.
     */
    private final static Object lock = new Object();
    /**
     * Stays null until loadTasks runs; each method below treats null as an empty list.
     */
    private static List<ReStitchTask> taskList = null;
    /**
     * -1 means no re-stitch is running; processPending starts a task only while it holds that
     * value.
     */
    private static long runningTaskId = -1L;


    public static void submit(long taskId) {

        synchronized (lock) {

            StartTask task = new StartTask();
            task.taskId = taskId;

            // 1000 is the same action value that ProcessService.onStartCommand passes to enqueue.
            TaskDispatcher.getInstance().dispatch(1000, task);

        }
    }

    public static void submit(ShootTask task) {

        synchronized (lock) {

            TaskDispatcher.getInstance().dispatch(1000, task);
        }
    }

    public static void submit(StitchTask task) {
        synchronized (lock) {
            TaskDispatcher.getInstance().dispatch(1000, task);
        }
    }

    /**
     * Deletes only the re-stitch record, not the task row or the list entry; the entry keeps
     * hasRun set, so processPending will not pick it again.
     */
    public static void stopTask(long taskId) {
        
        //数据库记录删掉
        DatabaseManager.getInstance().deleteReStitch(taskId);
        
        synchronized (lock) {
            
            // Only clears the running id when it matches, so stopping an idle task leaves the
            // running one untouched.
            if (runningTaskId != -1L && taskId == runningTaskId) {
                runningTaskId = -1L;
            }
            
        }

        // Runs outside the lock; processPending does its work on a thread of its own.
        processPending();
    }

    /**
     * Removes the re-stitch and task rows, posts a RowIdHolder with the id so listeners can drop
     * it, deletes stored files, then drops the first matching list entry.
     */
    public static void deleteTask(long taskId) {
        Logger.e("ReStitchHelper.deleteReStitchTask: " + taskId);
        //数据库中记录删掉
        DatabaseManager.getInstance().deleteReStitch(taskId);
        DatabaseManager.getInstance().deleteById(taskId);

        RowIdHolder deleteEvent = new RowIdHolder();
        deleteEvent.rowId = taskId;
        EventBus.getDefault().post(deleteEvent);

        //图片删掉
        StorageManager.getInstance().deleteTask(taskId);

        // processPending calls this while already holding lock; synchronized is reentrant, so the
        // nested block does not block itself.
        synchronized (lock) {
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    if (taskList.get(i).getTaskId() == taskId) {
                        taskList.remove(i);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Returns at once; the scan runs on a new thread, so callers cannot assume a task has started.
     * Concurrent calls queue on lock, and once one sets runningTaskId the others find it set and
     * do nothing.
     */
    public static void processPending() {

        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {

                synchronized (lock) {

                    if (taskList != null && !taskList.isEmpty()) {

                        //没有正在运行的任务时才可以启动
                        if (runningTaskId == -1L) {

                            PanoCapture.getInstance();

                            // Scans in list order and takes the first task that has not run and is
                            // allowed to retry.
                            for (int i = 0; i < taskList.size(); i++) {
                                
                                ReStitchTask task = taskList.get(i);
                                if (!task.isHasRun() && task.isCanRetry()) {//这个条件必须在锁内部判断,不能拿到锁外面,否则不能保证线程安全
                                   
                                    // Set before the input check, so even a task that fails here
                                    // is skipped by later passes.
                                    task.setHasRun(true);
                                    long taskId = task.getTaskId();
                                    // Without a stitch path or any file in its temp directory the
                                    // task is deleted. deleteTask removes it from taskList,
                                    // assuming it is the first entry with that id, so i-- keeps
                                    // the next one from being skipped. For example, with [A,B,C],
                                    // removing A at i=0 shifts B to 0, and i becomes -1 and then 0
                                    // again.
                                    if (!hasStitchInput(task)) {
                                        deleteTask(taskId);
                                        i--;
                                        continue;
                                    }

                                    //启动
                                    StartTask tmpStartTask = new StartTask();
                                    tmpStartTask.taskId = taskId;
                                    // Dispatched first, so the start precedes the shoots and the
                                    // stitch for this task.
                                    TaskDispatcher.getInstance().dispatch(1000, tmpStartTask);

                                    //添加shoot任务
                                    for (int j = 0; j < task.getPicInfos().size(); j++) {

                                        PicInfo picInfo = task.getPicInfos().get(j);
                                        ShootTask shootTask = new ShootTask();
                                        shootTask.path = picInfo.getPath();
                                        shootTask.index = picInfo.getIndex();
                                        shootTask.gyro = picInfo.getGyro();
                                        shootTask.values = picInfo.getValues();
                                        shootTask.taskId = taskId;

                                        TaskDispatcher.getInstance().dispatch(1000, shootTask);
                                    }

                                    //添加stitch任务
                                    boolean hasImgAdded = retryStitch(task);

                                    //停止循环,最多只弄一组
                                    if (hasImgAdded) {
                                        // Marks the task as running; the break keeps each pass to
                                        // at most one task.
                                        runningTaskId = taskId;
                                        break;
                                   }else{
                                        //删除拍摄结果,相当于是用户删除了所有拍摄的图
                                       deleteTask(task.getTaskId());
                                       i--;
                                   }
                                
                                }
                            }
                        }
                    }
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
        
    }

    /**
     * Only the first call reads the database; later calls keep the in-memory list even if the
     * stored rows changed.
     */
    public static void loadTasks() {


        synchronized (lock) {

            if (taskList == null) {

                taskList = new ArrayList<>();

                DatabaseManager.getInstance().loadReStitchTaskList(taskList);

            }


        }

    }

    /**
     * Linear scan by id; false while the list is not loaded.
     */
    public static boolean containsTask(long taskID) {

        boolean result = false;

        synchronized (lock) {

            if (taskList != null) {

                for (int i = 0; i < taskList.size(); i++) {

                    if (taskID == taskList.get(i).getTaskId()) {

                        result = true;
                        break;

                    }
                }
            }

        }

        return result;
    }

    /**
     * 将制定taskId的重新拼接任务,加入到可重试的列表中
     * @param taskId
     */
    public static void allowRetry(long taskId) {

        // Only the first matching entry is changed, and processPending runs even when no entry
        // matched.
        synchronized (lock) {

            if (taskList != null) {

                for (int i = 0; i < taskList.size(); i++) {
                    ReStitchTask task = taskList.get(i);
                    if (task.getTaskId() == taskId) {
                        task.setCanRetry(true);
                        break;
                    }
                }
            }
        }

        processPending();
    }

    /**
     * Returns the path of the task's first PicInfo, not the stored stitchPath; null when the task
     * is unknown or has no pictures.
     */
    public static String getStitchPath(long taskId) {

        String result = null;

        synchronized (lock) {

            if (taskList != null) {

                for (int i = 0; i < taskList.size(); i++) {
                    ReStitchTask task = taskList.get(i);
                    if (task.getTaskId() == taskId) {
                        
                        if (task.getPicInfos().size() > 0) {
                            result = task.getPicInfos().get(0).getPath();
                        }
                        
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True only for a listed task whose canRetry is still false. For example, a freshly loaded
     * task gives true, and after allowRetry it gives false.
     */
    public static boolean canShowRetry(long taskId) {

        boolean result = false;

        synchronized (lock) {//此方法需要放在锁里,保证线程安全

            if (taskList != null) {

                for (int i = 0; i < taskList.size(); i++) {
                    ReStitchTask task = taskList.get(i);
                    if (task.getTaskId() == taskId && !task.isCanRetry()) {

                        result = true;
                        Logger.e("ReStitchHelper.isShowRetryBtn: " + taskId);
                       
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * listFiles returns null for a missing path or a non-directory, so both count as no input, as
     * does an empty directory.
     */
    private static boolean hasStitchInput(ReStitchTask task) {
        if (task.getStitchPath() == null) {
            return false;
        }
        File[] aryFile = new File(StorageManager.getInstance().getTmpDir()
                + File.separator + task.getTaskId()).listFiles();
        return aryFile != null && aryFile.length > 0;
    }

    /**
     * 添加 stitch 任务,缓存目录中有图片时返回 true
     * @param task
     */
    private static boolean retryStitch(ReStitchTask task) {

        // Stays false unless a StitchTask is actually dispatched; any exception is caught below
        // and leaves it false.
        boolean result = false;

        try {

            if (task != null) {

                //缓存目录获取
                //stitchpath,如果是空的,则不处理
                String stitchPath = task.getStitchPath();
                if (stitchPath != null) {

                    //tmpdir
                    String stitchTmpDir = StorageManager.getInstance().getTmpDir()
                            + File.separator + task.getTaskId();

                    File currentTmpDir = new File(stitchTmpDir);
                    if (currentTmpDir.exists() && currentTmpDir.isDirectory()) {
                        
                        File[] aryFile = currentTmpDir.listFiles();
                        if (aryFile != null && aryFile.length > 0) {


                            // String.replace removes every "pano.jpg" and a separator is appended,
                            // so "/a/b/pano.jpg" becomes "/a/b/" followed by "/".
                            String tileFolderPath = stitchPath.replace("pano.jpg", "")
                                    + File.separator;

                            StitchTask stitchTask = new StitchTask();
                            stitchTask.stitchName = stitchPath;
                            // Counts the recorded pictures, not the files found in the temp
                            // directory.
                            stitchTask.totalPhotoNum = task.getPicInfos().size();
                            stitchTask.taskId = task.getTaskId();

                            //缓存目录
                            stitchTask.cacheDir = stitchTmpDir;

                            //瓦片目录
                            stitchTask.tileFolderPath = tileFolderPath;

                            // The tile directory is created before the stitch task is dispatched.
                            StorageManager.createDirectory(tileFolderPath);

                            TaskDispatcher.getInstance().dispatch(1000, stitchTask);

                            Logger.e("ReStitchHelper.retryStitch: ");
                            Logger.e(" stitchTask.mStitchName=" + stitchTask.stitchName);
                            Logger.e(" stitchTask.mTotalPhotoNum=" + stitchTask.totalPhotoNum);
                            Logger.e(" stitchTask.mTaskId=" + stitchTask.taskId);
                            Logger.e(" stitchTask.mCurrentCacheDir=" + stitchTask.cacheDir);
                            Logger.e(" stitchTask.mTileFolderPath=" + stitchTask.tileFolderPath);
                            
                            result = true;
                        }
                    } else {
                        Logger.e("ReStitchHelper.retryStitch: ");
                    }

                }
            }
        } catch (Exception e) {
        }

        return result;
    }
    
}
