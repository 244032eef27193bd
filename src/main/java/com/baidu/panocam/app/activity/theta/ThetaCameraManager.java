/*
 * Keeps one manager per process that watches Wi-Fi connectivity, picks a camera connecter from the
 * joined network's SSID, and drives a shot from start to finish. A shot starts in shoot(), which
 * saves a task row and blocks further shots. The connecter's shoot and photo callbacks then push
 * progress and finally mark the task done or delete it. Database writes for a shot are queued in
 * order on one single-thread executor, and each change is posted on EventBus as a PhotoHolder. The
 * connected, canShoot and shootTaskId flags decide which calls act, and onDestroy hands cleanup to
 * release(), either at once or when the running shot ends.
 */
package com.baidu.panocam.app.activity.theta;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.util.Logger;
import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.activity.theta.ThetaConnecter.ConnectListener;
import com.baidu.panocam.app.activity.theta.ThetaConnecter.PhotoListener;
import com.baidu.panocam.app.activity.theta.ThetaConnecter.ShootListener;
import com.baidu.panocam.app.activity.theta.camera.HttpThetaCamera;
import com.baidu.panocam.app.activity.theta.util.ThetaHelper;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.event.FrameHolder;
import com.baidu.panocam.app.event.PhotoHolder;
import com.baidu.panocam.app.presenter.BasePresenter;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.location.LocationHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *全局单例
 **/
public class ThetaCameraManager extends BasePresenter {

    public static final String TAG = ThetaCameraManager.class.getSimpleName();

    /**
     * Set lazily by getInstance and cleared by onDestroy; the Activity from the first call is kept
     * for the whole life of the manager.
     */
    private static volatile ThetaCameraManager instance = null;

    /**
     * Set true only by a connecter's success callback, and cleared on failure, disconnect or
     * release; connect() returns at once while it is true, and tryShoot() while it is false.
     */
    private boolean connected = false;
    /**
     * Cleared when a shot starts and set again when it succeeds, fails or the link drops, so only
     * one shot runs at a time.
     */
    private boolean canShoot = true;
    /**
     * Task id of the shot under way, or -1 when there is none; notifyDisconnect uses it to fail
     * the running shot, and onDestroy to put off release.
     */
    private long shootTaskId = -1;
    /**
     * Last SSID read by wifiReceiver; connect() chooses the connecter type from it, so it must be
     * read before connect() runs.
     */
    private String wifiSsid = "";

    private ThetaConnecter connecter;
    private ExecutorService executorService;

    /**
     * Latest accepted fix from location frames, stamped into each new task; both stay 0 until a
     * frame is accepted.
     */
    private double latitude;
    private double longitude;
    private String poiName;
    private String poiAddress;

    /**
     * Shot progress in steps of 10, shared by the shoot callback and the timer ticks, and reset to
     * 0 when the timer stops.
     */
    private int progress = 0;
    private Timer progressTimer;

    private Activity activity;

    /**
     * Runs on each connectivity change and turns the Wi-Fi state into connect or disconnect calls,
     * so joining a camera network connects without any user action.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo networkInfo =
                    ((ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A lost link matters only once connected; otherwise the broadcast is ignored.
            if (!networkInfo.isConnected() && connected) {
                Logger.log(TAG, "wifi断开");
                notifyDisconnect();
                return;
            } else if (!networkInfo.isConnected()){
                return;
            }

            WifiManager mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = mWifiManager.getConnectionInfo();
            wifiSsid = info.getSSID();

            Logger.log(TAG, "wifi SSID = " + wifiSsid);
            // Each branch checks both the SSID and the connected flag, so a repeated broadcast for
            // the same network neither connects nor disconnects twice.
            if (ThetaHelper.isThetaSsid(wifiSsid) && !connected) {
                Logger.log(TAG,"WIFI已经连接到球形相机，自动发起连接");
                connect();
            } else if (connected && !ThetaHelper.isThetaSsid(wifiSsid)) {
                Logger.log(TAG," 已连接并且当前不是理光WIFI，断开连接");
                notifyDisconnect();
            }
        }
    };

    /**
     * Registers the Wi-Fi receiver and the EventBus subscription; onDestroy undoes both.
     */
    private ThetaCameraManager(Activity activity) {

        super(activity, TAG);

        this.activity = activity;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.activity.registerReceiver(wifiReceiver, intentFilter);
        EventBus.getDefault().register(this);

    }

    /**
     * After the first call the passed Activity is ignored and the existing manager is returned;
     * after onDestroy the next call builds a fresh one.
     */
    public static ThetaCameraManager getInstance(Activity activity) {
        if (null == instance) {
            instance = new ThetaCameraManager(activity);
        }
        return instance;
    }

    /**
     * Chooses a connecter from the stored SSID and attaches the matching listener; the connected
     * flag changes only when that listener reports back. An SSID of neither kind reports failure
     * with code 0, while a failure from the connecter reports code 1.
     */
    public void connect() {

        Logger.log(TAG," connect");
        if (connected) {
            return;
        }

        // In ThetaConnecterFactory, type 1 gives an HTTP camera and type 2 a PTP camera.
        if (ThetaHelper.isThetaXsSsid(wifiSsid)) {
            connecter = ThetaConnecterFactory.create(activity, 1);
            connecter.setConnectListener(connectListener);
        } else if (ThetaHelper.isThetaXnSsid(wifiSsid)) {
            connecter = ThetaConnecterFactory.create(activity, 2);
            connecter.setConnectListener(m15ConnectListener);
        } else {
            notifyConnectFail(0);
        }
    }

    /**
     * 尝试拍照
     * 若相机成功连接并允许拍摄，发起一次拍摄
     */
    public boolean tryShoot() {

        // Returns the connection state, not whether a shot began: while a shot is under way it
        // still returns true without starting another.
        Logger.log(TAG," tryToShoot");

        if (!connected) {
            return connected;
        }

        if (!canShoot) {
            return connected;
        }


        // An HTTP camera goes through the preview screen instead of shooting here.
        if (connecter instanceof HttpThetaCamera) {
            Intent intent = new Intent(activity,ThetaPreviewActivity.class);
            activity.startActivity(intent);
        }else{
            shoot();
        }


        return connected;
    }

    /**
     * 执行一次拍摄动作
     */
    public void shoot() {
        Logger.log(TAG,"actionShoot");
        // Created again on demand, because disconnect and release shut the executor down and set
        // it to null.
        if (executorService == null) {
            Logger.log(TAG,"executorService == null 创建executorService ");
            executorService = Executors.newSingleThreadExecutor();
        }
        // Example: a clock reading of 5123456789 ms gives task id 456789, so two shots 1000
        // seconds apart can share an id.
        long time = System.currentTimeMillis();
        // 任务号取当前毫秒时间的后6位
        long taskid = time % 1000000;
        String filename = ThetaHelper.buildStitchName(time);

        // The shot goes to the connecter before the start row is queued; results come back through
        // shootListener and, after a success, through photoListener.
        connecter.shoot(taskid, filename, shootListener);
        notifyShootStart(taskid, filename);
    }

    // 连接回调
    final ConnectListener connectListener = new ConnectListener() {
        @Override
        public void onConnectSuccess() {
            Logger.log(TAG, "连接S成功");
            notifyConnectSuccess();
        }

        @Override
        public void onConnectFail(String msg) {
            Logger.log(TAG, "连接S失败");
            notifyConnectFail(1);
        }
    };

    final ConnectListener m15ConnectListener = new ConnectListener() {
        @Override
        public void onConnectSuccess() {
            Logger.log(TAG, "连接m15成功");
            notifyConnectSuccess();
        }

        @Override
        public void onConnectFail(String msg) {
            Logger.log(TAG, "连接m15失败");
            notifyConnectFail(1);
        }
    };

    // 拍摄回调
    final ShootListener shootListener = new ShootListener() {
        @Override
        public void onShootSuccess(final long taskid) {
            Logger.log(TAG, "拍照完成，开始获取图片");
            // The first 10 step also starts the progress timer through updateShootProgress;
            // photoListener is attached only now, so the photo result is heard only after a
            // successful capture.
            progress += 10;
            updateShootProgress(taskid,progress);
            connecter.setPhotoListener(photoListener);
        }

        @Override
        public void onShootFail(final long taskid, String msg) {
            Logger.log(TAG, "拍照失败"+taskid+","+msg);
            notifyShootFail(taskid, msg);
        }
    };

    // 取图回调
    PhotoListener photoListener = new PhotoListener() {

        @Override
        public void onPhotoSuccess(final long taskid) {
            Logger.log(TAG, "获取图片成功");
            notifyShootSuccess(taskid);
        }

        @Override
        public void onPhotoFail(long taskid, String msg) {
            Logger.log(TAG, "获取图片失败"+msg);
            notifyShootFail(taskid, msg);
        }
    };

    /**
     * Consecutive shot failures; a success resets it, and so does the toast after the sixth
     * failure in a row.
     */
    int failCount = 0;

    /**
     * Set by onDestroy; the end of a running shot then calls release().
     */
    boolean destroyed = false;

    /**
     * 拍照启动接口
     */
    private void notifyShootStart(final long taskid,final String filepath) {

        Logger.log(TAG," notifyShootStart");
        // Blocks further shots before the row exists, so a second tryShoot in the meantime starts
        // nothing.
        notifyCannotShoot();
        shootTaskId = taskid;
        // Runs on the single executor, so the row is saved before any later progress or success
        // update for this task looks it up.
        Runnable startTask = new Runnable() {
            @Override
            public void run() {
                PhotoFileModel model = new PhotoFileModel();
                model.setTaskId(taskid);
                model.setFilePath(filepath);
                model.setSelected(true);
                model.setProgress(0);
                model.setTakeTime(System.currentTimeMillis());
                // Status 1 at start; success later sets 0 and failure 2.
                model.setStitchStatus(1);
                model.setExifLat(latitude);
                model.setExifLon(longitude);
                model.setExifBrand(ParamSigner.getBrand());
                model.setExifModel(ParamSigner.getModel());
                model.setStartX(0.0F);
                model.setOffsetX(360.0F);
                model.setStartY(90.0F);
                model.setOffsetY(180.0F);

                PoiInfo info = model.getPoiInfo();
                info.setId(taskid);
                info.setName(poiName);
                info.setAddress(poiAddress);

                double lat = latitude;
                double lon = longitude;

                // POI coordinates are set only when both are positive, so the 0 defaults before
                // any accepted fix stay out of the POI; a fix with a negative latitude or
                // longitude is left out too.
                if (lat > 0 && lon > 0) {
                    info.setLat(lat);
                    info.setLng(lon);
                }

                DatabaseManager.getInstance().saveTask(model);
                PhotoHolder photoUpdateEvent = new PhotoHolder();
                photoUpdateEvent.photo = model;
                EventBus.getDefault().post(photoUpdateEvent);
            }
        };
        executorService.submit(startTask);
    }

    /**
     * Queues a write of the given progress value and makes sure the progress timer runs; the shoot
     * callback calls it once and each timer tick calls it again. increat is the absolute progress,
     * not an increment.
     */
    private void updateShootProgress(final long taskId,final int increat) {
        Runnable startTask = new Runnable() {
            @Override
            public void run() {
                PhotoFileModel model = DatabaseManager.getInstance().findTaskById(taskId);
                model.setProgress(increat);
                model.setSelected(true);
                DatabaseManager.getInstance().updateTask(model);

                PhotoHolder photoUpdateEvent = new PhotoHolder();
                photoUpdateEvent.photo = model;
                EventBus.getDefault().post(photoUpdateEvent);
            }
        };
        // Skipped once disconnect or release has shut the executor down.
        if (executorService != null) {
            executorService.submit(startTask);
        }

        // Does nothing while a timer already runs, so the calls made from ticks don't stack
        // timers.
        startProgressTimer(taskId);
    }

    private void notifyShootSuccess(final long taskId) {

        failCount = 0;

        Logger.log(TAG," notifyShootSuccess");

        shootTaskId = -1;
        notifyCanShoot();
        // Stopped before the final update is queued, so no progress tick lands behind it.
        stopProgressTimer();

        Runnable startTask = new Runnable() {
            @Override
            public void run() {
                PhotoFileModel model = DatabaseManager.getInstance().findTaskById(taskId);
                model.setProgress(100);
                model.setSelected(true);
                model.setStitchStatus(0);
                DatabaseManager.getInstance().updateTask(model);

                PhotoHolder photoUpdateEvent = new PhotoHolder();
                photoUpdateEvent.photo = model;
                EventBus.getDefault().post(photoUpdateEvent);
            }
        };
        if (executorService != null) {
            executorService.submit(startTask);
        }
        if (destroyed) {
            release();
        }
    }


    /**
     * Creates one repeating timer whose first tick comes 1.2 s after start, and each tick adds 10.
     * Trace: the shoot callback sets 10, ticks give 20 through 90 with an update each, and the
     * tick reaching 100 stops the timer without a write, leaving the final 100 to
     * notifyShootSuccess.
     */
    private void startProgressTimer(final long taskId) {

        // 每隔1.2秒更新一次
        if (progressTimer == null) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    // Takes the manager's lock, the same one stopProgressTimer holds, so a tick
                    // and a stop can't interleave.
                    synchronized (ThetaCameraManager.this) {
                        // A tick already under way when its timer is stopped ends here, so it
                        // neither writes over the finished shot nor starts a new timer.
                        if (progressTimer != timer) {
                            return;
                        }
                        Logger.debug("updateProgressTimer run");
                        progress += 10;
                        if (progress == 100) {
                            stopProgressTimer();
                        } else {
                            updateShootProgress(taskId, progress);
                        }
                    }
                }
            };
            // Stored before scheduling, so the first tick's identity check matches.
            progressTimer = timer;
            progressTimer.schedule(task, 1200, 1200);
        }
    }

    /**
     * Synchronized to match the tick's lock; resetting progress here makes the next shot start
     * again from 0.
     */
    private synchronized void stopProgressTimer() {
        // 停止定时器
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
            progress = 0;
        }
    }

    /**
     * Runs on whichever thread delivers the failure or the disconnect, and reads and deletes the
     * task row on that thread rather than on the executor.
     */
    private void notifyShootFail(final long taskId, String msg) {

        countFailure();

        Logger.log(TAG," notifyShootFail " + taskId);

        shootTaskId = -1;
        notifyCanShoot();

        PhotoFileModel model = DatabaseManager.getInstance().findTaskById(taskId);
        model.setStitchStatus(2);
        model.setRotation(1);
        model.setSelected(true);
        // The row is deleted, but the model with status 2 is still posted, so listeners learn of
        // the failure.
        DatabaseManager.getInstance().deleteById(taskId);
        PhotoHolder photoUpdateEvent = new PhotoHolder();
        photoUpdateEvent.photo = model;
        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBus.getDefault().post(photoUpdateEvent), 200);

        stopProgressTimer();
        if (destroyed) {
            release();
        }
    }

    /**
     * Example: six failures in a row bring the count to 6, which shows the toast and restarts the
     * count at 0; any success in between resets it first.
     */
    private void countFailure() {
        failCount++;

        // 累计失败超过5次，提示用户重启设备和应用
        if (failCount > 5) {
            ToastUtil.show(context,"多次失败，请尝试重启设备和应用");
            failCount = 0;
        }
    }

    /**
     * Starts location updates so that later shots carry a fix, then posts event 1 with code 0.
     */
    private void notifyConnectSuccess() {
        Logger.log(TAG, " notifyConnectSuccess");
        startLocating();
        connected = true;
        postEvent(1, 0);
    }

    /**
     * Posts event 2 with the reason code: 0 for an SSID of no known camera type, 1 when the
     * connecter itself fails.
     */
    private void notifyConnectFail(int retCode) {
        Logger.log(TAG, " notifyConnectFail");
        connected = false;
        postEvent(2, retCode);
    }

    /**
     * Ends the session when Wi-Fi drops or leaves the camera network: it fails any running shot,
     * posts event 3 and tells the connecter to disconnect.
     */
    private void notifyDisconnect() {
        Logger.log(TAG, " notifyDisconnect" +shootTaskId);

        canShoot = true;
        // Must run before connected is cleared, because stopLocating acts only while connected.
        stopLocating();
        connected = false;
        // After shutdown no new writes are accepted; the next shoot() creates a new executor.
        if (executorService != null) {
            if (!executorService.isShutdown()) {
                executorService.shutdown();
                executorService = null;
            }
        }

        // A shot cut off by the disconnect is failed here, which also allows shooting again and
        // stops the timer.
        if (shootTaskId != -1) {
            notifyShootFail(shootTaskId, "与球形相机的连接已断开");
        }
        postEvent(3, 0);
        connecter.disconnect();
    }

    /**
     * 允许拍摄
     */
    private void notifyCanShoot() {
        Logger.log(TAG," notifyCanShoot");
        canShoot = true;
        postEvent(4, 0);
    }

    /**
     * 不允许拍摄
     */
    private void notifyCannotShoot() {
        Logger.log(TAG," notifyCannotShoot");
        canShoot = false;
        postEvent(5, 0);
    }

    /**
     * Actitity生命周期事件
     */

    public void onPause() {
        // Location updates stop while paused and come back on resume only if the camera is still
        // connected.
        stopLocating();
    }

    public void onResume() {
        if (connected) {
            startLocating();
        }
    }

    /**
     * Acts only on the first call; later calls do nothing.
     */
    public void onDestroy() {
        if (!destroyed) {
            destroyed = true;
            activity.unregisterReceiver(wifiReceiver);
            EventBus.getDefault().unregister(this);
            // A shot under way keeps them until it ends, so that it still reaches the album.
            if (shootTaskId == -1) {
                release();
            }
            // A recreated album tab must get a new manager, not this dead one.
            instance = null;
        }
    }

    /**
     * Releases the progress timer, the executor and the camera connection of a destroyed manager.
     */
    private void release() {
        // Each step checks for null or the connected flag first, so running it again after an
        // earlier release changes nothing.
        stopProgressTimer();
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
        // Only a connected connecter is told to disconnect.
        if (connected && connecter != null) {
            connecter.disconnect();
            connected = false;
        }
    }

    private void startLocating() {
        LocationHelper.getInstance().start();
    }

    private void stopLocating() {
        // Skipped when not connected, since locating is started only on a connect success or on a
        // resume while connected.
        if (connected) {
            LocationHelper.getInstance().stop();
        }
    }

    /**
     * EventBus calls this on the main thread for each location frame; only frames that ThetaHelper
     * accepts replace the stored fix and address, and the rest are only logged.
     */
    public void onEventMainThread(FrameHolder event) {

        boolean isCorrect = ThetaHelper.isLocationChanged(event.frame);

        if (isCorrect) {
            latitude = event.frame.getLatitude();
            longitude = event.frame.getLongitude();
            // The address and street name are joined with no separator.
            poiAddress = event.frame.getAddress() + event.frame.getStreetName();
            Logger.log(TAG, "mlat:" + latitude + ",mlon:" + longitude
                    + "maddress:" + poiAddress);
        } else {
            double lat = event.frame.getLatitude();
            double lon = event.frame.getLongitude();
            String address = event.frame.getAddress() + event.frame.getStreetName();
            Logger.log(TAG, "mlat:" + lat + ",mlon:" + lon
                    + "maddress:" + address + "++++++++++++++++++定位结果无效，抛弃");
        }
    }

    /**
     * Null until connect() has matched a camera SSID.
     */
    public ThetaConnecter getConnecter(){
        return connecter;
    }

}
