/*
 * An Android service that owns a bounded task queue drained by a TaskWorker on a single-thread
 * executor. Intents with action 1000 add their serialized task to it. It listens on EventBus:
 * stitch progress events create, advance or finish PhotoFileModel rows and post PhotoHolder
 * updates, and orientation events rewrite a stored share position. A Handler watchdog marks every
 * task still in stitching status as stitched after three minutes without progress. The service
 * registers itself with ProcessServiceHolder so other code can ask whether a stitch name is
 * queued.
 */
package com.baidu.panocam.app.queue.service;

import de.greenrobot.event.EventBus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.OrientationHolder;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.event.StitchUpdateEvent;
import com.baidu.panocam.app.queue.TaskWorker;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.app.queue.task.BaseTask;
import com.baidu.panocam.app.queue.task.StitchTask;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.util.ImageUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessService extends Service {


    /**
     * Message code for the watchdog Handler below.
     */
    private final int timeoutWhat = 1000;
    /**
     * 3 * 60 * 1000 = 180000 ms, which is three minutes.
     */
    private final int timeoutMillis = 3 * 60 * 1000;

    private Context context;
    private Queue<BaseTask> taskQueue;
    private ExecutorService executor;
    /**
     * Time of the last intermediate progress event; the watchdog measures its delay from here.
     */
    private long lastActivityTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Holds at most 200 tasks with no fair ordering; ArrayBlockingQueue.add throws
        // IllegalStateException when it is full.
        taskQueue = new ArrayBlockingQueue<BaseTask>(200, false);

        EventBus.getDefault().register(this);

        // The worker gets the same queue object that enqueue and containsStitchName use.
        TaskWorker processThread = new TaskWorker(taskQueue);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(processThread);

        // Paired with detach in onDestroy, so the holder only points at a live service.
        ProcessServiceHolder.getInstance().attach(this);//用作查询相关的服务入口
        
    }

    /**
     * Ignores type-1 events. Progress 2 schedules a check three minutes later, 100 cancels every
     * pending check, and any other value refreshes lastActivityTime. A progress-2 event does not
     * refresh that time itself.
     */
    private void updateWatchdog(StitchUpdateEvent event) {
        
        if (event.type != 1) {
            if(event.progress == 2){
                // Each progress-2 event queues another message; removeMessages clears them all at
                // once.
                handler.sendEmptyMessageDelayed(timeoutWhat, timeoutMillis);
            }else if(event.progress == 100){
                handler.removeMessages(timeoutWhat);
            }else {
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    public void onEventMainThread(OrientationHolder event) {

        if (event != null) {
            
            // The event's time field serves as the task id here.
            long taskId = event.time;
            float[] newValues = DatabaseManager.getInstance().getSharePosition(taskId);
            // Nothing is written when no position is stored. Indices 1 to 3 are overwritten and
            // the rest kept, so the stored array needs at least four entries.
            if (newValues != null) {

                newValues[1] = event.pitch;
                newValues[2] = event.yaw;
                newValues[3] = event.roll;
                DatabaseManager.getInstance().setSharePosition(taskId, newValues);
            }
        }
    }

    /**
     * Runs on the main thread under EventBus's onEventMainThread convention.
     */
    public void onEventMainThread(StitchUpdateEvent event){
        Logger.debug("StitchUpdateEvent111service:" + event.progress);
        //对于不存在的数据不处理
        if (event.type == 1) {
            if (!DatabaseManager.getInstance().hasAlbumTask(event.taskId)) {
                return;
            }
        }

        updateWatchdog(event);

        // On completion: save progress 100 and status 0, post the update, write EXIF when the
        // location setting is on (default true), delete the task's files, then stopTask lets the
        // next re-stitch start.
        if(event.progress==100){//100%
            long taskid = event.taskId;
            PhotoFileModel photoFileModel = DatabaseManager.getInstance().findTaskById(taskid);
            photoFileModel.setProgress(event.progress);
            photoFileModel.setStitchStatus(0);//完成后重置拼接状态
            DatabaseManager.getInstance().updateTask(photoFileModel);

            PhotoHolder photoHolder = new PhotoHolder();
            photoHolder.photo = photoFileModel;
            EventBus.getDefault().post(photoHolder);

            double lat = photoFileModel.getExifLat();
            double lon = photoFileModel.getExifLon();
            String brand = photoFileModel.getExifBrand();
            String model = photoFileModel.getExifModel();
            String stitchName = photoFileModel.getFilePath();
            if (PreferenceUtil.getBoolean("setup_switch_loc", true)) {
                ImageUtil.writeExif(stitchName, lat, lon, brand, model);
            }

            StorageManager.getInstance().deleteTask(photoFileModel.getTaskId());

            ReStitchHelper.stopTask(photoFileModel.getTaskId());//停止重新拼接的任务
            
        }else if(event.progress == 0){//等于0的时候为：第一次创建拼接任务

            // Progress 0 creates the row with stitch status 1. The EXIF setters run twice, and the
            // later calls win, so brand and model end up as the event's device values.
            long taskid = event.taskId;
            String stitchName = event.stitchName;
            PhotoFileModel photoFileModel = new PhotoFileModel();
            photoFileModel.setTaskId(taskid);
            photoFileModel.setFilePath(stitchName);
            photoFileModel.setProgress(0);
            photoFileModel.setTakeTime(System.currentTimeMillis());
            photoFileModel.setStitchStatus(1);
            photoFileModel.setExifLat(event.latitude);
            photoFileModel.setExifLon(event.longitude);
            photoFileModel.setExifBrand(ParamSigner.getBrand());
            photoFileModel.setExifModel(ParamSigner.getModel());
            photoFileModel.setExifLat(event.latitude);
            photoFileModel.setExifBrand(event.deviceBrand);
            photoFileModel.setExifLon(event.longitude);
            photoFileModel.setExifModel(event.deviceModel);
            PoiInfo poiInfo = photoFileModel.getPoiInfo();
            poiInfo.setId(taskid);
            poiInfo.setName(event.poiName);
            poiInfo.setAddress(event.poiLocation);
            double lat = event.latitude;
            double lnt = event.longitude;
            // POI coordinates are set only when both values are above zero; otherwise the PoiInfo
            // keeps whatever it already held.
            if(lat>0 && lnt>0){
                poiInfo.setLat(lat);
                poiInfo.setLng(lnt);
            }

            DatabaseManager.getInstance().saveTask(photoFileModel);

            //更新到ui中显示
            PhotoHolder photoHolder = new PhotoHolder();

            // Set after saveTask, so the copy posted to the UI carries the re-stitch path.
            photoFileModel.setFilePath(DatabaseManager.getInstance()
                    .getReStitchPath(photoFileModel.getTaskId()));

            photoHolder.photo = photoFileModel;
            EventBus.getDefault().post(photoHolder);

        }else{

            PhotoFileModel photoFileModel = DatabaseManager.getInstance().findTaskById(event.taskId);
            // The step is computed once, while the stored measure is still 0, and reused for every
            // later event. Type 1 uses 100/(remainCount+11), so remainCount 9 gives 5. Otherwise
            // progress 2 gives 10, and progress 50 gives 100/((100-50)/10) = 20.
            int progressMeasure = photoFileModel.getProgressMeasure();
            if(progressMeasure == 0){
                if(event.type == 1){
                    progressMeasure = 100/(event.remainCount+11);
                }else{
                    if(event.progress == 2){
                        progressMeasure = 10;
                    }else{
                        progressMeasure = 100/((100-event.progress)/10);
                    }
                }
            }


            // Progress grows by the step on each event instead of taking the event's own value.
            photoFileModel.setProgress(photoFileModel.getProgress() + progressMeasure);

            photoFileModel.setProgressMeasure(progressMeasure);
            DatabaseManager.getInstance().updateTask(photoFileModel);

            //更新到ui中显示
            PhotoHolder photoHolder = new PhotoHolder();
            photoHolder.photo = photoFileModel;
            EventBus.getDefault().post(photoHolder);
            
        }
    }
    @Override
    public void onDestroy() {

        // shutdown stops new work but does not interrupt the worker already running.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();

        ProcessServiceHolder.getInstance().detach();//用作查询相关的服务入口
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (context == null) {
            context = this;
        }

        // The intent can be null when the system restarts the service.
        if (intent != null) {
            // A missing action extra reads as 0 and falls into the default case, so nothing is
            // queued.
            int action = intent.getIntExtra("action", 0);
            BaseTask task = (BaseTask) intent.getSerializableExtra("task");
            switch (action) {
                case 1000:
                    enqueue(task);
                    break;
                default:
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * After adding, notifyAll on the queue's monitor wakes any thread waiting on that object.
     */
    public void enqueue(BaseTask event) {
        if (taskQueue != null) {
            taskQueue.add(event);
            synchronized (taskQueue) {
                taskQueue.notifyAll();
            }
        }
    }

    /**
     * Checks only tasks still in the queue, never one the worker has already taken. The iteration
     * holds no lock, so an exception is printed and the result found so far is returned.
     */
    public boolean containsStitchName(String stitchName) {
        
        boolean res=false;
        
        if (stitchName != null) {
            try {
                for (BaseTask task : taskQueue) {
                    // Only StitchTask entries are compared; other task types are skipped.
                    if (task != null && task instanceof StitchTask) {

                        if (stitchName.equals(((StitchTask) task).stitchName)) {
                            res=true;
                            break;//存在该任务
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the service.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == timeoutWhat) {
                long current_time = System.currentTimeMillis();
                long delta = current_time - lastActivityTime;
                // Past the timeout, every row with stitch status 1 is marked stitched, set to
                // status 2 in memory and posted. Otherwise the check is rescheduled for the time
                // left: activity 60 s ago gives a delay of 180000 - 60000 = 120000 ms.
                if (delta >= timeoutMillis) {
                    ToastUtil.show(context, "timeout");
                    ArrayList<PhotoFileModel> photoFileModels = DatabaseManager.getInstance().loadTasksByStitchStatus(1);
                    for(int i=0;i<photoFileModels.size();i++){
                        DatabaseManager.getInstance().updateTaskAsStitched(photoFileModels.get(i));
                        photoFileModels.get(i).setStitchStatus(2);
                        PhotoHolder photoHolder = new PhotoHolder();
                        photoHolder.photo = photoFileModels.get(i);
                        EventBus.getDefault().post(photoHolder);
                    }
                } else {
                    sendEmptyMessageDelayed(timeoutWhat, timeoutMillis-delta);
                }
            }
        }

    };
    
}
