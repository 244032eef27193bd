/*
 * Runs the panorama capture screen. It wires the layout views and a rotation-vector SensorHelper
 * into the PanoCapture singleton, then reacts to that singleton's photo callbacks and to EventBus
 * events by toggling tips, progress, dialogs and on-screen arrows. Each onResume starts a new task
 * id and submits it to ReStitchHelper. onPause releases capture and, unless a stitch was submitted
 * (the stitching flag), cancels AppStitch and deletes that task's storage. Arrow hints are posted
 * as uiHandler runnables, with pending ones removed before each post, and the roll and move arrows
 * are shown only while calibrating is true.
 */
package com.baidu.panocam.app.activity.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import com.baidu.NativeSensorLib.RotationVectorSensor;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.event.CountHolder;
import com.baidu.panocam.app.event.BlankHolder;
import com.baidu.panocam.app.event.EnabledHolder;
import com.baidu.panocam.app.event.IndexHolder;
import com.baidu.panocam.app.event.NullHolder;
import com.baidu.panocam.app.event.OffsetHolder;
import com.baidu.panocam.app.event.Placeholder;
import com.baidu.panocam.app.event.SelectionHolder;
import com.baidu.panocam.app.event.SpacerHolder;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.app.queue.task.StitchTask;
import com.baidu.panocam.app.view.RoundProgressBar;
import com.baidu.panocam.app.view.SectorView;
import com.baidu.panocam.app.view.pano3d.shoot.PanoShootView;
import com.baidu.panocam.middleframe.capture.PanoCapture;
import com.baidu.panocam.middleframe.location.LocationHelper;
import com.baidu.panocam.middleframe.location.SensorHelper;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.StatLogger;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.panocam.middleframe.jni.AppStitch;

/**
 * Acts as the click listener for the five buttons registered in onCreate, and as the sensor
 * listener whose onReliable and onUnreliable callbacks toggle the calibration hint.
 */
public class CamActivity extends BaseActivity implements View.OnClickListener, RotationVectorSensor.RotationListener {
    private SectorView sectorView;
    /**
     * Sub id of the capture task started in the latest onResume. onPause deletes its storage when
     * no stitch was submitted.
     */
    private long taskId;
    /**
     * Read once in onCreate. Its versionCode is written as the guide version after a full sweep or
     * a stitch request.
     */
    private PackageInfo packageInfo;
    /**
     * Stored guide version. While it differs from the current version code, reaching full progress
     * shows the guide end text.
     */
    private int guideVersion;
    /**
     * Last value from onProgress. onClick compares it with 100 to choose between the
     * continue-or-stitch prompt and an immediate stitch.
     */
    private int progress;
    private PanoShootView shootView;
    private RoundProgressBar finishProgress;
    private TextView exitText, revokeText, startTipText, guideEndText,
            finishTipContText, finishTipStitchText, finishTipProsText;
    private View cameraView;
    private View finishTipView;
    private ProgressBar progressBar;
    private RelativeLayout calibrationHintLayout;
    private SensorHelper sensorHelper;
    /**
     * Message code shared by sectorHandler, scheduleSectorUpdate, stopSectorUpdates and the
     * delayed calibration message, so that removeMessages(zeroValue) cancels a pending sector
     * start.
     */
    private final int zeroValue = 0;
    /**
     * Time of the last too-fast toast, used to throttle that toast to one per 200 ms.
     */
    private long lastMoveToastTime = 0;
    /**
     * Set to true only where a StitchTask is submitted, and reset in onResume. onPause skips
     * cancelling and deleting the task while it is true.
     */
    private boolean stitching = false;
    /**
     * Created during construction, so it uses the main looper. It starts the sector view only when
     * the delayed zeroValue message from scheduleSectorUpdate is delivered.
     */
    private Handler sectorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == zeroValue) {
                sectorView.start();
            }
        };
    };
    /**
     * Main-looper handler that runs the arrow runnables and the open-failed toast. Posting through
     * it keeps those view changes on the UI thread.
     */
    private Handler uiHandler;
    /**
     * Receives the message sent 3000 ms after calibration is confirmed. It announces the end of
     * calibration and pauses PanoCapture again.
     */
    private Handler calibrationHandler = new Handler() {
        public void handleMessage(Message msg) {
            ToastUtil.show(CamActivity.this, "校准完毕");
            PanoCapture.getInstance().onPause();
        }
    };;

    public CamActivity() {
        uiHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen and keep-screen-on for the whole capture session. onDestroy clears the
        // keep-screen-on flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main);

        // Hides both roll arrows right after the layout is inflated, before any event can show
        // one.
        hideRollArrows.run();

        shootView = ((PanoShootView) findViewById(R.id.cam_main_glsurfaceview));
        shootView.shoot();
        finishProgress = (RoundProgressBar) findViewById(R.id.cam_main_finish);
        exitText = (TextView) findViewById(R.id.cam_main_exit);
        revokeText = (TextView) findViewById(R.id.cam_main_revoke);
        startTipText = (TextView) findViewById(R.id.cam_main_starttip);
        guideEndText = (TextView) findViewById(R.id.cam_main_guide_end);
        cameraView = findViewById(R.id.cam_main_camera);
        finishTipView = findViewById(R.id.cam_main_finish_tip);
        finishTipContText = (TextView) findViewById(R.id.cam_main_finish_tip_cont);
        finishTipStitchText = (TextView) findViewById(R.id.cam_main_finish_tip_stch);
        finishTipProsText = (TextView) findViewById(R.id.cam_main_finish_tip_pros);
        progressBar = (ProgressBar) findViewById(R.id.cam_main_progress);
        calibrationHintLayout = (RelativeLayout) findViewById(R.id.rl_calibration_hint);

        sectorView = (SectorView) findViewById(R.id.ll_cam_dot);
        // The sector view and the GL shoot view share one shoot helper.
        sectorView.setHelper(shootView.getShootHelper());

        finishProgress.setOnClickListener(this);
        exitText.setOnClickListener(this);
        revokeText.setOnClickListener(this);
        finishTipContText.setOnClickListener(this);
        finishTipStitchText.setOnClickListener(this);

        // rotation vector sensor init
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        PanoCapture.getInstance().setDisplayRotation(rotation);
        sensorHelper = new SensorHelper((SensorManager) getSystemService(SENSOR_SERVICE), rotation, this);
        PanoCapture.getInstance().setSensorReader(sensorHelper);

        guideVersion = PreferenceUtil.getInt("sharekey_guide_version");
        try {
            packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Photo callbacks drive the buttons: a first photo swaps the start tip for the revoke and
        // finish controls, and clearing all photos swaps them back.
        PanoCapture.getInstance().setTakePhotoListener(
                new PanoCapture.TakePhotoListener() {
                    @Override
                    public void onPhotoAdded() {
                        showFinishButtons();
                    }

                    @Override
                    public void onPhotosCleared() {
                        showStartTip();
                    }

                    @Override
                    public void onProgress(int photoProgress) {
                        progress = photoProgress;
                        finishProgress.setProgress(photoProgress);

                        // At full progress, the guide end text appears once per app version,
                        // because the current version code is stored right away and later sweeps
                        // then match guideVersion.
                        if (finishProgress.getMax() == photoProgress) {
                            if (packageInfo.versionCode != guideVersion) {
                                guideEndText.setVisibility(View.VISIBLE);
                                PreferenceUtil.putInt("sharekey_guide_version",
                                        packageInfo.versionCode);
                            }
                        }
                    }

                });

        ShareHelper.share("pv", 1, false);

        // Location is on by default. When it is off, the user is asked at most once per 24 hours
        // (86,400,000 ms), measured from the last stored prompt time.
        if (PreferenceUtil.getBoolean("setup_switch_loc", true)) {
            LocationHelper.getInstance().start();
        } else {
            long tmp = PreferenceUtil.getLong(
                    "setup_switch_loc_again_long");
            if (System.currentTimeMillis() - tmp > 24 * 3600 * 1000) {
                // Capture is paused while the location question is open, and each button unpauses
                // it.
                PanoCapture.getInstance().setPaused(true);
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("为您的全景照片标注拍摄地点?")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        PreferenceUtil.putBoolean(
                                                "setup_switch_loc", true);
                                        LocationHelper.getInstance().start();
                                        PanoCapture.getInstance().setPaused(false);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        PanoCapture.getInstance().setPaused(false);
                                        dialog.dismiss();
                                    }
                                }).show();

                // The prompt time is stored as soon as the dialog is shown, not when it is
                // answered, so the 24-hour wait applies whatever the answer.
                PreferenceUtil.putLong("setup_switch_loc_again_long",
                        System.currentTimeMillis());
            }
        }

        // Called by PanoCapture when the camera cannot be opened. It reposts onto uiHandler before
        // showing the permission toast and closing the screen.
        Runnable rn = new Runnable() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showResource(CamActivity.this,
                                R.string.permission_cant_use_cam);
                        finish();
                    }
                });
            }
        };
        PanoCapture.getInstance().setOpenFailedCallback(rn);

        // register event bus
        EventBus.getDefault().register(this);

        // Starts with both move arrows hidden, with any pending move-arrow runnable removed.
        resetMoveArrows();
    }

    /**
     * Start-tip state, used on resume and when all photos are cleared.
     */
    private void showStartTip() {
        startTipText.setVisibility(View.VISIBLE);
        revokeText.setVisibility(View.GONE);
        finishProgress.setVisibility(View.GONE);
    }

    /**
     * Capture-in-progress state, used once a photo has been added.
     */
    private void showFinishButtons() {
        startTipText.setVisibility(View.GONE);
        revokeText.setVisibility(View.VISIBLE);
        finishProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A sector start from the previous session is hidden here. A new one is scheduled only by
        // an IndexHolder event.
        sectorView.hide();

        // Auto shooting starts only if the sensor helper reports that it started.
        if (sensorHelper.start()) {
            PanoCapture.getInstance().startAutoShoot();
        }

        // A new task per resume. The sub id is the current millis modulo one million; for example,
        // id 1234567890123 gives subId 890123. The sub id becomes taskId for the cleanup in
        // onPause.
        long id = System.currentTimeMillis();
        long subId = id % 1000000;
        PanoCapture.getInstance().setTask(id, subId);
        ReStitchHelper.submit(subId);
        stitching = false;
        taskId = subId;

        if (shootView != null) {
            shootView.onResume();
        }
        showStartTip();
        finishTipView.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        // The sensor is stopped before super.onPause, so no rotation callbacks arrive while
        // capture is being released.
        sensorHelper.stop();

        super.onPause();
        if (shootView != null) {
            shootView.onPause();
        }
        LocationHelper.getInstance().stop();
        PanoCapture.getInstance().release();
        // Without a submitted stitch, pausing discards this session: the native stitch is
        // cancelled and the task's files are deleted. A resume then starts a new task.
        if (!stitching) {
            // stitch is not called
            AppStitch.getInstance().cancel();
            StorageManager.getInstance().deleteTask(taskId);
        }
    }

    @Override
    protected void onDestroy() {
        sensorHelper = null;
        // Restores PanoCapture's shared enabled flag to true as the screen closes.
        PanoCapture.getInstance().enabled = true;
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (shootView != null) {
            shootView.releaseEngine();
            shootView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cam_main_finish:
                StatLogger.logEvent(this,
                        "PanoUgcPage.StitcherClicked");
                // With no photos yet, the finish button only shows a hint toast.
                if (PanoCapture.getInstance().getPhotoCount() > 0) {
                    // Under 100 percent, the camera view gives way to a prompt that shows the
                    // percentage, and capture is paused. An EnabledHolder with enabled=false is
                    // posted until the user continues or stitches.
                    if (progress < 100) {
                        cameraView.setVisibility(View.GONE);
                        finishTipView.setVisibility(View.VISIBLE);
                        finishTipProsText.setText(progress + "%");
                        PanoCapture.getInstance().setPaused(true);

                        EnabledHolder event = new EnabledHolder();
                        event.enabled = false;
                        EventBus.getDefault().post(event);

                    } else {
                        ShareHelper.share(
                                "take_photo_view_compound", 1, false);
                        // Full coverage: the guide version is stored, a stitch task is submitted,
                        // and stitching is set so that onPause keeps the task files.
                        PreferenceUtil.putInt("sharekey_guide_version",
                                packageInfo.versionCode);
                        StitchTask t = PanoCapture.getInstance().retryStitch();
                        ReStitchHelper.submit(t);
                        stitching = true;
                        finish();
                    }
                } else {
                    Toast.makeText(CamActivity.this,
                            "镜头移动至取景框自动拍摄",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cam_main_exit:
                // Exit with photos asks before discarding. With none, the screen closes right
                // away.
                if (PanoCapture.getInstance().getPhotoCount() > 0) {
                    showDiscardDialog();
                } else {
                    finish();
                }
                break;
            case R.id.cam_main_revoke:
                ShareHelper.share(
                        "take_photo_view_undo", 1, false);
                // Removes the newest photo. The guide end text is hidden because full progress no
                // longer holds.
                PanoCapture.getInstance().removeLastPhoto();

                if (guideEndText.getVisibility() == View.VISIBLE) {
                    guideEndText.setVisibility(View.GONE);
                }
                break;
            case R.id.cam_main_finish_tip_cont:
                // Undoes the finish-tip state: the camera view returns, EnabledHolder enabled=true
                // is posted, and capture is unpaused.
                finishTipView.setVisibility(View.GONE);
                cameraView.setVisibility(View.VISIBLE);

                EnabledHolder event = new EnabledHolder();
                event.enabled = true;
                EventBus.getDefault().post(event);
                PanoCapture.getInstance().setPaused(false);

                break;
            case R.id.cam_main_finish_tip_stch:
                // Same stitch path as the finish button at full progress, plus a SelectionHolder
                // with index 0 posted before closing.
                ShareHelper.share(
                        "take_photo_view_compound", 1, false);
                PreferenceUtil.putInt("sharekey_guide_version",
                        packageInfo.versionCode);
                StitchTask t = PanoCapture.getInstance().retryStitch();
                ReStitchHelper.submit(t);
                stitching = true;
                SelectionHolder selectionHolder = new SelectionHolder();
                selectionHolder.selectedIndex = 0;
                EventBus.getDefault().post(selectionHolder);
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rel;

        // Back behaves like the exit button and is always consumed. Other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (PanoCapture.getInstance().getPhotoCount() > 0) {
                showDiscardDialog();
            } else {
                finish();
            }

            rel = true;
        } else {
            rel = super.onKeyDown(keyCode, event);
        }

        return rel;
    }

    public void showDiscardDialog() {
        // Capture stays paused while the dialog is up; both buttons decide how it ends, and a
        // cancel resumes it.
        PanoCapture.getInstance().setPaused(true);
        new AlertDialog.Builder(this).setTitle("退出")
                .setMessage("要舍弃这张全景照片吗？")
                .setPositiveButton("舍弃", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        ShareHelper.share(
                                "take_photo_view_exit", 1, false);
                        // Discard clears the photos and closes the screen. stitching stays false,
                        // so onPause then cancels and deletes the task.
                        PanoCapture.getInstance().clearPhotos();
                        dialog.dismiss();
                        finish();
                    }

                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,
                                        int whatButton) {
                        PanoCapture.getInstance().setPaused(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PanoCapture.getInstance().setPaused(false);
                    }
                })
                .show();
    }

    /**
     * Throttles the too-fast warning. With events at 1000, 1150 and 1250 ms after a toast at 1000,
     * only the one at 1250 toasts again. The first event always toasts because the field starts at
     * 0.
     */
    public void onEventMainThread(Placeholder placeholder) {
        long now = System.currentTimeMillis();

        if (now - lastMoveToastTime > 200) {
            ToastUtil.showLong(this, "移动过快");
            lastMoveToastTime = now;
        }
    }

    /**
     * Calibration prompt. Confirming resumes PanoCapture, and calibrationHandler pauses it again
     * after 3000 ms. The key listener consumes only the search key.
     */
    public void onEventMainThread(SpacerHolder placeholder) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("传感器校准")
                .setMessage("点击确认开始校准")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        PanoCapture.getInstance().onResume();
                        calibrationHandler.sendEmptyMessageDelayed(zeroValue,
                                3000);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        return KeyEvent.KEYCODE_SEARCH == keyCode;
                    }
                });

        dialog.show();
    }

    /**
     * Unsupported-device notice. The confirm button cancels the dialog, which triggers the cancel
     * listener, so both confirm and back close the screen.
     */
    public void onEventMainThread(BlankHolder placeHolder) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("抱歉,您的设备暂不支持拍摄全景照片")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CamActivity.this.finish();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        return KeyEvent.KEYCODE_SEARCH == keyCode;
                    }
                });

        dialog.show();
    }

    public void onEventMainThread(NullHolder nullHolder) {
        // Hides the loading progress bar.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Index 0 turns calibrating on. Any other index turns it off and hides both arrow pairs at
     * once.
     */
    public void onEventMainThread(IndexHolder holder) {
        if (holder.index == 0) {
            calibrating  = true;
        } else {
            calibrating = false;
            resetRollArrows();
            resetMoveArrows();
        }
        
        // The sector view is scheduled only at index 1 with no photos taken. Every other case
        // hides it and drops a pending start.
        if (PanoCapture.getInstance().getPhotoCount() == 0 && holder.index == 1) {
            scheduleSectorUpdate();
        } else {
            stopSectorUpdates();
        }
    }

    private void stopSectorUpdates() {
        sectorView.hide();
        sectorHandler.removeMessages(zeroValue);
    }

    /**
     * Starts the sector view after 500 ms unless stopSectorUpdates removes the message first.
     */
    private void scheduleSectorUpdate() {
        Message m = new Message();
        m.what = zeroValue;
        sectorHandler.sendMessageDelayed(m, 500);
    }

    @Override
    public void onReliable() {
        // Hides the calibration hint once the sensor reports reliable readings.
        calibrationHintLayout.setVisibility(View.GONE);
    }

    @Override
    public void onUnreliable() {
        // Shows the hint and starts its frame animation from the drawable set as the image's
        // background.
        calibrationHintLayout.setVisibility(View.VISIBLE);
        ImageView calibrationGif = (ImageView) findViewById(R.id.iv_calibration_gif);
        calibrationGif.setBackgroundResource(R.drawable.calibration_anim);
        AnimationDrawable calibrationAnimation = (AnimationDrawable) calibrationGif.getBackground();
        calibrationAnimation.start();
    }

    /**
     * True only between an IndexHolder with index 0 and the next IndexHolder with another index.
     * The arrow handlers show arrows only while it is true.
     */
    private boolean calibrating = false;
    
    /**
     * The arrow runnables change alpha rather than visibility, so the arrow views keep their
     * layout space.
     */
    private Runnable showRollLeft = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_roll_left).setAlpha(1f);
            findViewById(R.id.shoot_roll_right).setAlpha(0f);
        }
    };
    private Runnable showRollRight = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_roll_left).setAlpha(0f);
            findViewById(R.id.shoot_roll_right).setAlpha(1f);
        }
    };
    private Runnable hideRollArrows = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_roll_left).setAlpha(0f);
            findViewById(R.id.shoot_roll_right).setAlpha(0f);
        }
    };

    private Runnable hideMoveArrows = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_move_up).setAlpha(0f);
            findViewById(R.id.shoot_move_down).setAlpha(0f);
        }
    };
    private Runnable showMoveUp = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_move_up).setAlpha(1f);
            findViewById(R.id.shoot_move_down).setAlpha(0f);
        }
    };
    private Runnable showMoveDown = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.shoot_move_up).setAlpha(0f);
            findViewById(R.id.shoot_move_down).setAlpha(1f);
        }
    };
    
    /**
     * Drops pending roll-arrow posts before posting the hide, so an older show cannot run after
     * it.
     */
    private void resetRollArrows() {
        uiHandler.removeCallbacks(showRollLeft);
        uiHandler.removeCallbacks(showRollRight);
        uiHandler.removeCallbacks(hideRollArrows);
        uiHandler.post(hideRollArrows);
    }

    /**
     * Same cancel-then-hide order for the up and down arrows.
     */
    private void resetMoveArrows() {
        uiHandler.removeCallbacks(hideMoveArrows);
        uiHandler.removeCallbacks(showMoveUp);
        uiHandler.removeCallbacks(showMoveDown);
        uiHandler.post(hideMoveArrows);
    }

    public void onEventMainThread(CountHolder countHolder) {
        // While calibrating, count 4 shows the left roll arrow, 5 shows the right one, and 6 hides
        // both. Other counts leave the arrows as they are. Outside calibration, every count hides
        // them.
        if (calibrating) {
            if (countHolder.count == 4) {
                uiHandler.removeCallbacks(showRollLeft);
                uiHandler.removeCallbacks(showRollRight);
                uiHandler.removeCallbacks(hideRollArrows);
                uiHandler.post(showRollLeft);
            } else if (countHolder.count == 5) {
                uiHandler.removeCallbacks(showRollLeft);
                uiHandler.removeCallbacks(showRollRight);
                uiHandler.removeCallbacks(hideRollArrows);
                uiHandler.post(showRollRight);
            } else if (countHolder.count == 6) {
                resetRollArrows();
            }
        } else {
            resetRollArrows();
        }
    }

    public void onEventMainThread(OffsetHolder offsetHolder) {
        // While calibrating, offset 1 shows the up arrow, 2 shows the down arrow, and 0 hides
        // both. Other values change nothing. Outside calibration, every offset hides them.
        if (calibrating) {
            if (offsetHolder.offset == 1) {
                uiHandler.removeCallbacks(hideMoveArrows);
                uiHandler.removeCallbacks(showMoveUp);
                uiHandler.removeCallbacks(showMoveDown);
                uiHandler.post(showMoveUp);
            } else if (offsetHolder.offset == 2) {
                uiHandler.removeCallbacks(hideMoveArrows);
                uiHandler.removeCallbacks(showMoveUp);
                uiHandler.removeCallbacks(showMoveDown);
                uiHandler.post(showMoveDown);
            } else if (offsetHolder.offset == 0) {
                resetMoveArrows();
            }
        } else {
            resetMoveArrows();
        }
    }
}
