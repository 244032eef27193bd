/*
 * Runs the panorama capture screen: a GL surface shows the camera, and shared capture state in the
 * AppConfig singleton is driven from here by the activity lifecycle, button clicks and incoming
 * event objects. onCreate wires views, location and sensors, and installs a capture listener that
 * switches the start tip, undo and finish buttons and follows progress. onResume re-registers
 * sensors and queues a fresh task; onPause unregisters them, pauses capture and cancels any stitch
 * unless a stitch path set stitchDone. The location prompt and the exit dialog set AppConfig's
 * blocked flag while they are open. Two main-thread handlers run timed work: one cycles the three
 * guide dots every 500 ms, the other ends calibration 3 s after it starts.
 */
package com.baidu.panocam.activity;

import a.a.a.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.NativeSensorLib.SensorCalibrator;
import com.baidu.pano.queue.TaskQueue;
import com.baidu.pano.queue.task.QueueTask;
import com.baidu.pano.ugc.AppStitch;
import com.baidu.pano.util.PreferenceUtils;
import com.baidu.pano.util.StatUtils;
import com.baidu.pano.view.RoundProgressBar;
import com.baidu.panocam.R;
import com.baidu.panocam.core.AppConfig;
import com.baidu.panocam.device.LocationHelper;
import com.baidu.panocam.device.SensorHelper;
import com.baidu.panocam.event.AlignStateEvent;
import com.baidu.panocam.event.CalibrationEvent;
import com.baidu.panocam.event.CameraReadyEvent;
import com.baidu.panocam.event.CaptureToggleEvent;
import com.baidu.panocam.event.MoveTooFastEvent;
import com.baidu.panocam.event.UnsupportedDeviceEvent;
import com.baidu.panocam.gl.CamGLSurfaceView;
import com.baidu.panocam.stat.AnalyticsTracker;

public class CamActivity extends BaseActivity implements View.OnClickListener, SensorCalibrator.CalibrationListener {
    private CamGLSurfaceView glSurfaceView;
    /** 完成按钮 **/
    private RoundProgressBar finishButton;
    /** 退出按钮 **/
    private TextView exitButton;
    /** 回退按钮 **/
    private TextView revokeButton;
    private TextView startTip;
    private TextView guideEndTip;
    private View cameraView;
    private View finishTip;
    private TextView finishTipContent;
    private TextView finishTipStitch;
    private TextView finishTipProgress;
    private ProgressBar progressBar;
    private RelativeLayout calibrationHint;

    private LinearLayout dotLayout; // 小圆点布局
    private ImageView dotOne; // 小圆点
    private ImageView dotTwo; // 小圆点
    private ImageView dotThree; // 小圆点
    /**
     * Compile-time constant, so it can be a case label in showDot; it is the first dot frame and
     * the arg1 of the message that starts the cycle.
     */
    private final int initialState = 0x00;
    /**
     * Time of the last shown "moving too fast" tip, used to throttle those tips to at most one per
     * 200 ms.
     */
    private long lastEventTime = 0;
    /**
     * Left null when the package lookup in onCreate fails.
     */
    private PackageInfo packageInfo;
    /**
     * Version code that last showed the guide-end tip, read once in onCreate; onProgressChanged
     * compares it with the running version code.
     */
    private int guideVersion;
    /**
     * Set on both stitch paths, just before finish(), so that onPause does not
     * cancel the stitch that was just started.
     */
    private boolean stitchDone = false;

    private LocationHelper locationManager;
    private SensorHelper sensorHelper;

    /**
     * Launches the capture screen from any context; no extras are passed.
     */
    static public void start(Context ctx) {
        Intent intent = new Intent(ctx, CamActivity.class);
        ctx.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // onDestroy clears the keep-screen-on flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        glSurfaceView = (CamGLSurfaceView) findViewById(R.id.cam_main_glsurfaceview);
        glSurfaceView.setMode(1);
        finishButton = (RoundProgressBar) findViewById(R.id.cam_main_finish);
        exitButton = (TextView) findViewById(R.id.cam_main_exit);
        revokeButton = (TextView) findViewById(R.id.cam_main_revoke);
        startTip = (TextView) findViewById(R.id.cam_main_starttip);
        guideEndTip = (TextView) findViewById(R.id.cam_main_guide_end);
        cameraView = findViewById(R.id.cam_main_camera);
        finishTip = findViewById(R.id.cam_main_finish_tip);
        finishTipContent = (TextView) findViewById(R.id.cam_main_finish_tip_cont);
        finishTipStitch = (TextView) findViewById(R.id.cam_main_finish_tip_stch);
        finishTipProgress = (TextView) findViewById(R.id.cam_main_finish_tip_pros);
        progressBar = (ProgressBar) findViewById(R.id.cam_main_progress);
        calibrationHint = (RelativeLayout) findViewById(R.id.rl_calibration_hint);
        dotLayout = (LinearLayout) findViewById(R.id.ll_cam_dot);
        dotOne = (ImageView) findViewById(R.id.iv_dot_1);
        dotTwo = (ImageView) findViewById(R.id.iv_dot_2);
        dotThree = (ImageView) findViewById(R.id.iv_dot_3);
        finishButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        revokeButton.setOnClickListener(this);
        finishTipContent.setOnClickListener(this);
        finishTipStitch.setOnClickListener(this);
        locationManager = LocationHelper.getInstance();
        locationManager.init(getApplicationContext());
        // The same display rotation goes to AppConfig and to SensorHelper, so both work from one
        // orientation value.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        AppConfig.getInstance().setRotation(rotation);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorHelper = new SensorHelper(sensorManager, rotation, this);
        AppConfig.getInstance().setSensorHelper(sensorHelper);
        c.a().a(this);// 注册eventbus
        // Read before capture starts, so the first full progress ring can be compared against it.
        guideVersion = PreferenceUtils.getInt("sharekey_guide_version");
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            packageInfo = null;
        }
        // The listener lets capture code drive this screen: the first photo swaps the start tip
        // for undo and finish, clearing all photos swaps back, and progress fills the finish ring.
        AppConfig.getInstance().setCaptureListener(new AppConfig.CaptureListener() {

            @Override
            public void onCaptureStarted() {
                startTip.setVisibility(View.GONE);
                revokeButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCaptureCleared() {
                startTip.setVisibility(View.VISIBLE);
                revokeButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(final int progress) {
                finishButton.setProgress(progress);
                // The tip shows only when the ring reaches its max and the stored version differs;
                // e.g. stored 11 and running 12 shows it and stores 12. Later sessions of version
                // 12 skip it, since the field is reread only in onCreate.
                if (finishButton.getMax() == progress && packageInfo.versionCode != guideVersion) {
                    guideEndTip.setVisibility(View.VISIBLE);
                    PreferenceUtils.putInt("sharekey_guide_version", packageInfo.versionCode);
                }
            }
        });
        AnalyticsTracker.track("pv", 1, false);
        // Location starts at once when the switch is on (the default). Otherwise the user is
        // asked, at most once.
        if (PreferenceUtils.getBoolean("setup_switch_loc", true)) {
            locationManager.start();
        } else {
            if (PreferenceUtils.getBoolean("setup_switch_loc_again", true)) {
                // Capture stays blocked while the prompt is open; confirm, decline and cancel each
                // unblock it.
                AppConfig.getInstance().setBlocked(true);
                new AlertDialog.Builder(this).setTitle("提示").setMessage("为您的全景照片标注拍摄地点?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.putBoolean("setup_switch_loc", true);
                        locationManager.start();
                        AppConfig.getInstance().setBlocked(false);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppConfig.getInstance().setBlocked(false);
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppConfig.getInstance().setBlocked(false);
                    }
                }).show();
                // Written right after show() rather than in a button, so the prompt never
                // reappears, whatever the answer.
                PreferenceUtils.putBoolean("setup_switch_loc_again", false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with the dots hidden and the loading spinner shown; CameraReadyEvent
        // hides the spinner.
        dotLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Capture resumes only when sensor registration returns true.
        if (sensorHelper.register()) {
            AppConfig.getInstance().resumeCapture();
        }
        long time = System.currentTimeMillis();
        // Task id is the last six decimal digits of the millisecond clock, 0 to 999999; e.g. a
        // time ending in 123456 gives 123456. The same id goes to AppConfig and the queued task.
        long taskid = time % 1000000;
        AppConfig.getInstance().startTask(time, taskid);
        QueueTask task = new QueueTask();
        task.taskId = taskid;
        TaskQueue.getInstance().add(this, 1000, task);
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        sensorHelper.unregister();
        super.onPause();
        glSurfaceView.onPause();
        AppConfig.getInstance().pauseCapture();
        // Any running stitch is cancelled unless a stitch path started it.
        if (!stitchDone) {
            AppStitch.getInstance().cancel();
        }
    }

    @Override
    protected void onDestroy() {
        sensorHelper = null;
        AppConfig.getInstance().destroyed = true;
        locationManager.stop();
        // dotHandler re-posts message 0 every 500 ms with no end, so its queue must be emptied
        // here or the cycle keeps touching this activity's views.
        dotHandler.removeMessages(0);
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cam_main_finish) {
            // With photos taken, a full ring (100) stitches and closes. Below that, the finish tip
            // asks whether to continue or stitch anyway.
            if (AppConfig.getInstance().getPhotoCount() > 0) {
                if (finishButton.getProgress() < 100) {
                    cameraView.setVisibility(View.GONE);
                    finishTip.setVisibility(View.VISIBLE);
                    // Shows the current coverage, e.g. a ring at 40 reads "40%".
                    finishTipProgress.setText(finishButton.getProgress() + "%");
                    AppConfig.getInstance().setBlocked(true);
                    CaptureToggleEvent event = new CaptureToggleEvent();
                    event.enabled = false;
                    // Capture is blocked and a disabled CaptureToggleEvent is sent; the continue
                    // button later sends the matching enabled event.
                    c.a().c(event);
                    return;
                }
                AnalyticsTracker.track("take_photo_view_compound", 1, false);
                // Storing the version code here keeps the guide-end tip from showing again in this
                // version once a panorama is stitched.
                PreferenceUtils.putInt("sharekey_guide_version", packageInfo.versionCode);
                AppConfig.getInstance().startStitch();
                stitchDone = true;
                finish();
            } else {
                // With no photos yet, the button only shows a hint.
                Toast.makeText(this, "镜头移动至取景框自动拍摄", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.cam_main_exit) {
            // Leaving with photos asks first, because exiting throws them away; the back key uses
            // the same rule.
            if (AppConfig.getInstance().getPhotoCount() > 0) {
                showExitDialog();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.cam_main_revoke) {
            AnalyticsTracker.track("take_photo_view_undo", 1, false);
            AppConfig.getInstance().undo();
            // Undo drops progress below full, so the tip shown at full coverage is hidden.
            if (guideEndTip.getVisibility() == View.VISIBLE) {
                guideEndTip.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.cam_main_finish_tip_cont) {
            // Undoes the finish-tip step: camera view back, capture re-enabled, then unblocked.
            finishTip.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
            CaptureToggleEvent event = new CaptureToggleEvent();
            event.enabled = true;
            c.a().c(event);
            AppConfig.getInstance().setBlocked(false);
        } else if (v.getId() == R.id.cam_main_finish_tip_stch) {
            // Stitches at partial coverage, with the same steps as the full-ring finish path.
            AnalyticsTracker.track("take_photo_view_compound", 1, false);
            PreferenceUtils.putInt("sharekey_guide_version", packageInfo.versionCode);
            AppConfig.getInstance().startStitch();
            stitchDone = true;
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppConfig.getInstance().getPhotoCount() > 0) {
                showExitDialog();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default finish does not run while the
            // dialog is showing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Blocks capture while asking whether to discard. Discard throws the photos away and finishes;
     * cancel or back unblocks and stays.
     */
    public void showExitDialog() {
        AppConfig.getInstance().setBlocked(true);
        new AlertDialog.Builder(this).setTitle("退出").setMessage("要舍弃这张全景照片吗？").setPositiveButton("舍弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.track("take_photo_view_exit", 1, false);
                AppConfig.getInstance().discard();
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppConfig.getInstance().setBlocked(false);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppConfig.getInstance().setBlocked(false);
            }
        }).show();
    }

    public void onEventMainThread(MoveTooFastEvent event) {
        long time = System.currentTimeMillis();
        // Throttles tips to one per 200 ms; e.g. events at 1000, 1150 and 1250 show at 1000, skip
        // 1150 (150 ms later) and show at 1250. Skipped events leave lastEventTime unchanged.
        if (time - lastEventTime > 200) {
            StatUtils.showTip(this, "移动过快");
            lastEventTime = time;
        }
    }

    public void onEventMainThread(CalibrationEvent event) {
        // The dialog has no cancel button. Leaving it by back starts nothing; confirming starts
        // calibration and schedules its end.
        new AlertDialog.Builder(this).setTitle("传感器校准").setMessage("点击确认开始校准").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AppConfig.getInstance().startCalibration();
                // calibrationHandler runs 3000 ms later; it is the only place in this class that
                // calls finishCalibration.
                calibrationHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Only the search key is consumed; other keys, back included, keep their normal dialog
            // handling.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 拦截搜索键
                return KeyEvent.KEYCODE_SEARCH == keyCode;
            }
        }).show();
    }

    public void onEventMainThread(UnsupportedDeviceEvent event) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("抱歉,您的设备暂不支持拍摄全景照片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel(), not dismiss(), so the cancel listener runs and the screen closes on
                // confirm as well as on back.
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CamActivity.this.finish();
            }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 拦截搜索键
                return KeyEvent.KEYCODE_SEARCH == keyCode;
            }
        }).show();
    }

    public void onEventMainThread(CameraReadyEvent event) {
        // Hides the spinner that onResume shows.
        progressBar.setVisibility(View.GONE);
    }

    public void onEventMainThread(AlignStateEvent event) {
        // Guide dots run only before the first photo and while the state is 1; any other state, or
        // any photo taken, hides them and stops the cycle.
        if (AppConfig.getInstance().getPhotoCount() == 0 && event.state == 1) {
            showDotsDelayed();
        } else {
            hideDots();
        }
    }

    private void hideDots() {
        dotLayout.setVisibility(View.GONE);
        // Removing message 0 stops the self-posting cycle, so a later showDotsDelayed can start it
        // afresh.
        dotHandler.removeMessages(0);
    }

    private void showDotsDelayed() {
        // While the cycle runs, a message 0 is always queued, so repeated align events neither
        // restart nor stack a second cycle.
        if (dotHandler.hasMessages(0)) {
            return;
        }
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = initialState;
        dotHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Each frame shifts the dot_1 image one place to the right, from the first to the third dot.
     * Only frame 0 makes the layout visible, and any arg1 outside 0 to 2 does nothing.
     */
    private void showDot(final int arg1) {
        switch (arg1) {
            case initialState:
                dotLayout.setVisibility(View.VISIBLE);
                dotOne.setImageResource(R.drawable.dot_1);
                dotTwo.setImageResource(R.drawable.dot_2);
                dotThree.setImageResource(R.drawable.dot_3);
                break;
            case 1:
                dotOne.setImageResource(R.drawable.dot_3);
                dotTwo.setImageResource(R.drawable.dot_1);
                dotThree.setImageResource(R.drawable.dot_2);
                break;
            case 2:
                dotOne.setImageResource(R.drawable.dot_3);
                dotTwo.setImageResource(R.drawable.dot_2);
                dotThree.setImageResource(R.drawable.dot_1);
                break;

            default:
                break;
        }
    }

    // 每500毫秒循环切换小圆点
    private Handler dotHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 0) {
                showDot(msg.arg1);

                Message next = new Message();
                next.what = 0;
                // Frames cycle 0, 1, 2, then (2 + 1) % 3 = 0 again, one every 500 ms, until
                // hideDots or onDestroy removes the queued message.
                next.arg1 = (msg.arg1 + 1) % 3;
                sendMessageDelayed(next, 500);
            }
        }

    };

    /**
     * 校验成功回调
     */
    @Override
    public void onCalibrationFinished() {
        // Hides the overlay that onCalibrationStarted shows.
        calibrationHint.setVisibility(View.GONE);
    }

    /**
     * 开始校准
     */
    @Override
    public void onCalibrationStarted() {
        calibrationHint.setVisibility(View.VISIBLE);
        ImageView calibrationGif = (ImageView) findViewById(R.id.iv_calibration_gif);
        calibrationGif.setBackgroundResource(R.drawable.calibration_anim);
        // The cast needs calibration_anim to be an animation-list drawable; the animation restarts
        // each time calibration starts.
        AnimationDrawable calibrationAnimation = (AnimationDrawable) calibrationGif.getBackground();
        calibrationAnimation.start();
    }

    /**
     * Every message it gets is handled alike. In this class, only the delayed message sent when
     * calibration is confirmed reaches it.
     */
    private Handler calibrationHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            StatUtils.showToast(CamActivity.this, "校准完毕");
            AppConfig.getInstance().finishCalibration();
        }

    };

}
