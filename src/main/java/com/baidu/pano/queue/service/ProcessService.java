/*
 * Background service that runs queued tasks on a single worker thread and keeps stitch records up
 * to date from StitchEvents posted on the EventBus. A task arrives through a start intent with
 * action 1000 or a direct enqueue call, and lands in a bounded queue shared with the ProcessThread
 * started in onCreate. Each StitchEvent creates, advances or completes a PhotoModel through
 * StitchModelDao, and a PhotoUpdateEvent is reposted after each change. A Handler watchdog, armed
 * by code 2 and disarmed by code 100, deletes unfinished records once no progress event has
 * arrived for 180 seconds. onCreate must run before enqueue can take effect, since it creates the
 * queue and starts the consumer.
 */
package com.baidu.pano.queue.service;

import de.greenrobot.event.EventBus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.pano.util.StitchModelDao;
import com.baidu.pano.util.FileUtils;
import com.baidu.pano.util.LocationReporter;
import com.baidu.pano.util.StatUtils;
import com.baidu.pano.util.LogUtils;
import com.baidu.pano.util.PreferenceUtils;
import com.baidu.pano.util.StorageManager;
import com.baidu.pano.queue.ProcessThread;
import com.baidu.pano.queue.task.QueueTask;
import com.baidu.pano.queue.task.NamedQueueTask;
import com.baidu.panocam.event.PhotoUpdateEvent;
import com.baidu.panocam.event.StitchEvent;
import com.baidu.panocam.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessService extends Service {
    /**
     * Holds at most 200 pending tasks. The same instance is the monitor that enqueue notifies.
     */
    private Queue<QueueTask> taskQueue;
    private ExecutorService executor;

    private Context context;

    /**
     * Written by updateTimeout and read by the watchdog. Both run on the main thread, so there is
     * no locking. It stays 0 until the first progress event that is neither code 2 nor code 100.
     */
    private long lastEventTime;
    private final int timeoutMillis = 180000;
    private final int timeoutMessageWhat = 1000;

    /**
     * Created with the no-arg Handler constructor, so it runs on the looper of the thread that
     * builds the service, the same thread that delivers onEventMainThread.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what != timeoutMessageWhat){
                return;
            }

            // Example: the last event came 100000 ms ago, so diff is 100000. That is under 180000,
            // so the check is rescheduled 80000 ms later, exactly when the window would run out.
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastEventTime;
            if (diff >= timeoutMillis ) {
                StatUtils.onEvent(context,"timeout");
                // State 1 is the status set when a record is created (code 0), and code 100 clears
                // it to 0. Only unfinished records are deleted, and a PhotoUpdateEvent is posted
                // for each one so listeners can drop it.
                ArrayList<PhotoModel> dataList = StitchModelDao.getInstance(context).getModelsByState(1);
                for(int i = 0; i < dataList.size(); i++){
                    StitchModelDao.getInstance(context).deleteModel(dataList.get(i));
                    PhotoUpdateEvent event = new PhotoUpdateEvent();
                    event.model = dataList.get(i);
                    EventBus.getDefault().post(event);
                }
            } else {
                sendEmptyMessageDelayed(timeoutMessageWhat, timeoutMillis - diff);
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // Created before the consumer thread so ProcessThread is handed a non-null queue.
        taskQueue = new ArrayBlockingQueue<QueueTask>(200, false);

        EventBus.getDefault().register(this);

        ProcessThread processThread = new ProcessThread(taskQueue);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(processThread);
        // Paired with release() in onDestroy.
        ProcessStateManager.getInstance().register(this);
    }

    /**
     * Type 1 events never touch the watchdog. Code 2 arms it, code 100 cancels every pending
     * check, and any other code, including 0, counts as activity and refreshes lastEventTime.
     */
    private void updateTimeout(StitchEvent event){
        if (event.type == 1) {
            return;
        }

        if(event.code == 2){
            timeoutHandler.sendEmptyMessageDelayed(timeoutMessageWhat, timeoutMillis);
        }
        else if(event.code == 100){
            timeoutHandler.removeMessages(timeoutMessageWhat);
        }
        else{
            lastEventTime = System.currentTimeMillis();
        }
    }

    /**
     * Type 1 events for a task id the DAO does not know are dropped before they reach the watchdog
     * or the records.
     */
    public void onEventMainThread(StitchEvent event) {
        LogUtils.d("StitchUpdateEvent111" + "service:" + event.code);
        if (event.type == 1) {
            boolean isExist = StitchModelDao.getInstance(context).isTaskExist(event.taskId);
            if(!isExist){
                return;
            }
        }

        updateTimeout(event);

        // Completion: progress is set to 100 and status to 0. The location is reported unless the
        // "setup_switch_loc" preference is off (the default is on). Then the source file under the
        // current storage root is deleted.
        if (event.code == 100) {
            long taskId = event.taskId;
            PhotoModel model = StitchModelDao.getInstance(context).getModelByTaskId(taskId);
            if (model == null) {
                return;
            }
            model.setProgress(event.code);
            model.setStatus(0);
            StitchModelDao.getInstance(context).updateModel(model);
            PhotoUpdateEvent photoUpdateEvent = new PhotoUpdateEvent();
            photoUpdateEvent.model = model;
            EventBus.getDefault().post(photoUpdateEvent);

            double lat = model.getLatitude();
            double lon = model.getLongitude();
            String brand = model.getBrand();
            String mmodel = model.getModel();
            String stitchName = model.getName();
            if (PreferenceUtils.getBoolean("setup_switch_loc", true)) {
                LocationReporter.report(stitchName, lat, lon, brand, mmodel);
            }

            FileUtils.deleteFile(StorageManager.getInstance().getCurrentStorage().getRootPath() + File.separator + model.getFileName());
        } else if (event.code == 0) {
            long taskId = event.taskId;
            String stitchName = event.taskName;

            PhotoModel newModel = new PhotoModel();
            newModel.setTaskId(taskId);
            newModel.setName(stitchName);
            newModel.setProgress(0);
            newModel.setCreateTime(System.currentTimeMillis());
            newModel.setStatus(1);
            StitchModelDao.getInstance(context).insertModel(newModel);

            PhotoUpdateEvent photoUpdateEvent = new PhotoUpdateEvent();
            photoUpdateEvent.model = newModel;
            EventBus.getDefault().post(photoUpdateEvent);
        } else {
            PhotoModel model = StitchModelDao.getInstance(context).getModelByTaskId(event.taskId);
            if (model == null) {
                return;
            }

            // The step is computed once, on the first progress event, and stored on the model;
            // later events reuse it. Type 1: frameCount 9 gives 100/20 = 5. Otherwise code 2 gives
            // 10, and code 50 gives (100-50)/10 = 5, then 100/5 = 20. All of this is integer
            // division.
            int step = model.getStep();
            if (step == 0) {
                if(event.type == 1){
                    step = 100 / (event.frameCount + 11);
                }
                else{
                    if(event.code == 2){
                        step = 10;
                    }
                    else{
                        step = 100/ ((100 - event.code)/10);
                    }
                }
            }

            // Progress grows by one step per event with no upper bound; only code 100 sets it to a
            // fixed value.
            int progress = model.getProgress();
            progress += step;
            model.setProgress(progress);
            model.setStep(step);
            StitchModelDao.getInstance(context).updateModel(model);

            PhotoUpdateEvent photoUpdateEvent = new PhotoUpdateEvent();
            photoUpdateEvent.model = model;
            EventBus.getDefault().post(photoUpdateEvent);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions but does not interrupt the worker that is already
        // running.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        ProcessStateManager.getInstance().release();
    }

    /**
     * The intent can be null when the system restarts the service, so only a non-null intent is
     * read. A missing "action" extra reads as 0 and queues nothing.
     */
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (context == null) {
            context = this;
        }

        if (intent != null) {
            int action = intent.getIntExtra("action", 0);
            QueueTask task = (QueueTask)intent.getSerializableExtra("task");
            if (action == 1000) {
                this.enqueue(task);
            }
        }
        return super.onStartCommand(intent, flag, startId);
    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException when 200 tasks are pending, and
     * NullPointerException for a null task, such as an intent with no "task" extra. notifyAll is
     * called while holding the queue's monitor, which is what wakes any thread waiting on that
     * monitor.
     */
    public void enqueue(QueueTask task) {
        if (taskQueue != null) {
            taskQueue.add(task);
            synchronized (taskQueue) {
                taskQueue.notifyAll();
            }
        }
    }

    /**
     * Looks only at tasks still in the queue, so a task the worker has already taken is not found.
     * Only NamedQueueTask entries are compared. The queue's iterator tolerates concurrent removal,
     * and any exception is printed and gives false.
     */
    public boolean hasTaskNamed(String name) {
        boolean hasExist = false;
        if (name != null) {
            try {
                Iterator<QueueTask> iterator = taskQueue.iterator();
                while (iterator.hasNext()) {
                    QueueTask task = iterator.next();
                    if (task != null) {
                        if (task instanceof NamedQueueTask) {
                            NamedQueueTask namedTask = (NamedQueueTask)task;
                            String taskName = namedTask.name;
                            if (name.equals(taskName)) {
                                hasExist = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasExist;
    }
}
