/*
 * Turns touch gestures into camera rotation and field-of-view changes for the native PanoUgcLib
 * renderer, and wraps that renderer's other calls. Fling inertia and FOV animations tick on daemon
 * Timer threads that post messages to a Handler, so rotation and FOV are applied on the handler's
 * thread. Each native call holds one static lock and checks a RenderToken, so only the most
 * recently initialised controller reaches the library, and calls after release do nothing. init
 * must run before the other renderer methods because it creates the token they dereference.
 */
package com.baidu.panocam.app.view.pano3d.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.baidu.common.util.DensityUtil;
import com.baidu.util.Logger;
import com.baidu.panocam.middleframe.jni.PanoUgcLib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 3d 视图的渲染控制，功能包括：
 * 1). 缩放视角
 * 2). 旋转视角
 * 3). 滑动后惯性滑行
 * 4). 双击切换视角
 * <p>
 * 同时封装对 PanoUgcLib 的加载、释放和渲染调用。
 */

public class PanoViewController {
    // 所有 PanoUgcLib 调用共用的锁
    private static Object lock = new Object();


    /**
     * FOV when the second finger went down; a pinch step is applied only once it moves the FOV at
     * least 2 units away from this value.
     */
    private float touchStartFov;
    /**
     * Finger distance in pixels at the last applied pinch step, reset on each pointer-down.
     */
    private double pinchDistance;
    /**
     * Written by startFling on the gesture thread and decayed in place by the fling timer thread
     * on each tick.
     */
    private float flingVelocityX;
    private float flingVelocityY;

    // 定时器控制相关
    final private long frameIntervalMs = 16;


    // 消息类型
    final private int rotateMsgWhat = 1001;
    final private int fovMsgWhat = 1002;

    /**
     * Supplies the intermediate FOV values that the FOV timer reads; cycleFovPreset sets its start
     * and end before each animation.
     */
    private FloatAnimator fovController = new FloatAnimator();
    private Timer rotateTimer;
    private TimerTask rotateTask;
    private Timer fovTimer;
    private TimerTask fovTask;


    private int state = 0;

    /**
     * 0 = no tracked gesture, 1 = one finger down (scroll rotates), 2 = pinch in progress; only
     * handlePinch changes it.
     */
    private int gestureMode = 0;

    private Handler handler;
    private RenderToken renderer = null;
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Each detector filters its own setter, so render-object hiding and dash-line hiding are
     * tracked independently.
     */
    private ChangeDetector renderObjHider = new ChangeDetector();
    private ChangeDetector dashLineHider = new ChangeDetector();

    /**
     * Returns the same static lock these methods hold, letting other code hold it across several
     * native calls.
     */
    static public Object getLock(){
        return lock;
    }

    public PanoViewController() {
        this.initHandler();
    }

    public int getViewWidth() {
        return viewWidth;
    }
    public int getViewHeight() {
        return viewHeight;
    }

    // 在主线程处理旋转和缩放消息
    private void initHandler() {
        // A Handler built with no Looper argument binds to the constructing thread's looper, so
        // messages from both timer threads are applied there; 1001 and 1002 equal rotateMsgWhat
        // and fovMsgWhat.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1001) {
                    float offsetX = msg.arg1;
                    float offsetY = msg.arg2;
                    // Offsets are negated because fling offsets follow the velocity direction,
                    // while GestureDetector scroll distances are the previous minus the current
                    // position; this makes inertia continue the drag's direction.
                    rotateByOffset(-offsetX, -offsetY);
                } else if (msg.what == 1002) {
                    float mFov = msg.arg1;
                    // Values outside 20–60 end the running animation instead of being applied;
                    // pinch values are already clamped, so only animation values take this branch.
                    if (mFov > 60 || mFov < 20){
                        stopFovAnimation();
                    }else{
                        setFov(msg.arg1);
                    }
                }
            }
        };
    }

    public boolean onTouchDown(MotionEvent e1) {
        // A new touch cancels any inertial rotation still running.
        stopFling();
        return true;
    }


    // 处理单指移动
    public boolean rotateByScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll rotates only in one-finger mode, so moves during a pinch, or after one until the
        // next ACTION_DOWN, are ignored.
        if (gestureMode == 1) {
            final float FailZone = 1.0f;

            // Only one axis is zeroed: (0.5, 0.4) rotates by (0, 0.4), and distanceY is zeroed
            // only when distanceX is at least 1.
            if (Math.abs(distanceX) < FailZone) {
                distanceX = 0;
            } else if (Math.abs(distanceY) < FailZone) {
                distanceY = 0;
            }

            rotateByOffset(distanceX, distanceY);

            return true;
        }
        return false;
    }


    // 处理惯性滑动
    public boolean startFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocities are stored for the timer task to decay.
        this.flingVelocityX = velocityX;
        this.flingVelocityY = velocityY;
        startFlingTimer();
        return false;
    }


    /**
     * Clamps the current FOV to 20–60 and animates along the cycle 60→40→20→60, where values
     * between presets drop to the lower one: 50 → 40 (flag 5), 30 → 20 (flag 4). getFov returns 0
     * when not current, which clamps to 20 and animates to 60.
     */
    public boolean cycleFovPreset(MotionEvent e1) {
        float fov = getFov();
        if (fov < 20) {
            fov = 20;
        } else if (fov > 60) {
            fov = 60;
        }
        if (fov == 60) {
            fovController.animateTo(60, 40);
            startFovAnimation(1);
        } else if (fov == 40) {
            fovController.animateTo(40, 20);
            startFovAnimation((2));
        } else if (fov == 20) {
            fovController.animateTo(20, 60);
            startFovAnimation((3));
        } else if (fov > 20 && fov < 40) {
            fovController.animateTo(fov, 20);
            startFovAnimation(4);
        } else if (fov > 40 && fov < 60) {
            fovController.animateTo(fov, 40);
            startFovAnimation(5);
        }
        return true;
    }


    // 处理两指缩放
    public boolean handlePinch(MotionEvent e1) {
        // ACTION_DOWN starts one-finger mode, a second pointer starts pinch mode, and any
        // pointer-up or final up ends tracking.
        switch (e1.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureMode = 2;
                this.touchStartFov = getFov();
                this.pinchDistance = pinchSpan(e1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                gestureMode = 0;
                break;
            case MotionEvent.ACTION_DOWN:
                gestureMode = 1;
                break;
            case MotionEvent.ACTION_UP:
                gestureMode = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Non-pinch moves return true without changes and leave rotation to the detector's
                // onScroll.
                if (gestureMode != 2) {
                    return true;
                }
                float span = pinchSpan(e1);
                // Span jitter under 3 px is ignored.
                if (Math.abs(this.pinchDistance - span) < 3) {
                    return false;
                }
                // Scale is relative to the last applied span, which is rebased only after a step
                // of more than 1% is applied.
                float scale = (float) (span / pinchDistance);
                if (Math.abs(1.0f - scale) > 0.01f) {
                    float fov = getFov();
                    // Spreading the fingers gives scale > 1 and lowers the FOV. Example:
                    // pinchDistance 200 and span 220 give scale 1.1, so fov 50 becomes 45.45; that
                    // differs from touchStartFov 50 by 4.55, so the span is rebased to 220 and 45
                    // is sent.
                    fov = fov / scale;

                    // Returning here keeps pinchDistance unchanged, so small moves accumulate
                    // until the change from the pinch-start FOV reaches 2.
                    if (Math.abs(this.touchStartFov - fov) < 2) {
                        return false;
                    }
                    pinchDistance = span;

                    if (fov > 60) {
                        fov = 60;
                    } else if (fov < 20) {
                        fov = 20;
                    }

                    Message msg = handler.obtainMessage();
                    msg.what = fovMsgWhat;
                    // arg1 is an int, so the FOV is truncated (45.45 → 45) and applied later on
                    // the handler thread.
                    msg.arg1 = (int) fov;
                    handler.sendMessage(msg);
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }


    // 启动惯性滑动定时器
    private void startFlingTimer() {
        // Timer(true) runs ticks on a daemon thread every frameIntervalMs, after an initial delay
        // of the same length.
        rotateTimer = new Timer(true);
        rotateTask = new TimerTask() {
            public void run() {
                // Each tick removes 10% from each velocity above 40 and turns what remains into
                // offsets of 0.03×vx and 0.018×vy. Example: vx 500 becomes 450 with offset 13
                // after int truncation, then 405 with offset 12.
                float gamma = 0.1f;
                float decresadsedX = PanoViewController.this.flingVelocityX * gamma;
                float decresadsedY = PanoViewController.this.flingVelocityY * gamma;

                float coef = 6.0f;
                float declerateRatioX = coef * 0.005f;
                float declerateRatioY = coef * 0.003f;

                float thresholdSpeed = 40;
                float desiredOffsetX = 0;
                float desiredOffsetY = 0;

                // 速度无效时停止滑行
                if (Float.isInfinite(Math.abs(PanoViewController.this.flingVelocityX)) ||
                        Float.isNaN(PanoViewController.this.flingVelocityX) ||
                        Float.isInfinite(Math.abs(PanoViewController.this.flingVelocityY)) ||
                        Float.isNaN(PanoViewController.this.flingVelocityY)) {
                    stopFling();
                    return;
                }

                if (Math.abs(PanoViewController.this.flingVelocityX) > thresholdSpeed) {
                    PanoViewController.this.flingVelocityX -= decresadsedX;
                    desiredOffsetX = declerateRatioX * PanoViewController.this.flingVelocityX;

                }
                if (Math.abs(PanoViewController.this.flingVelocityY) > thresholdSpeed) {
                    PanoViewController.this.flingVelocityY -= decresadsedY;
                    desiredOffsetY = declerateRatioY * PanoViewController.this.flingVelocityY;
                }
                // The fling ends once both speeds are under 40; an axis already under 40
                // contributes offset 0 while the other keeps decaying.
                if (Math.abs(PanoViewController.this.flingVelocityX) < thresholdSpeed &&
                        Math.abs(PanoViewController.this.flingVelocityY) < thresholdSpeed) {
                    stopFling();
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = rotateMsgWhat;
                    msg.arg1 = (int) desiredOffsetX;
                    msg.arg2 = (int) desiredOffsetY;
                    handler.sendMessage(msg);
                }
            }
        };
        rotateTimer.schedule(rotateTask, frameIntervalMs, frameIntervalMs);
    }

    /**
     * Cancels and clears both the timer and its task, so calling it when idle does nothing and the
     * next start creates fresh ones.
     */
    private void stopFling() {
        if (null != rotateTimer) {
            rotateTimer.cancel();
            rotateTimer = null;
        }

        if (null != rotateTask) {
            rotateTask.cancel();
            rotateTask = null;
        }
    }

    // flag: 1: 60 -> 40; 2: 40 -> 20; 3: 20 -> 60; 4: 当前 -> 20; 5: 当前 -> 40
    private void startFovAnimation(final int flag) {
        // Any running FOV animation is cancelled first, so a new double tap replaces the old
        // timer.
        stopFovAnimation();
        fovTimer = new Timer(true);
        fovTask = new TimerTask() {
            public void run() {
                // Each tick compares the live FOV with the target for its flag and stops once that
                // target is reached or passed: flags 1 and 5 continue while above 40, flags 2 and
                // 4 while above 20, and flag 3 while below 60. Otherwise the animator's value is
                // posted, truncated to int.
                float cur = getFov();
                float desired = cur;

                if (1 == flag) {
                    if (cur > 40) {
                        desired = fovController.getValue();
                    } else {
                        stopFovAnimation();
                        return;
                    }
                } else if (2 == flag) {
                    if (cur > 20) {
                        desired = fovController.getValue();
                    } else {
                        stopFovAnimation();
                        return;
                    }
                } else if (3 == flag) {
                    if (cur < 60) {
                        desired = fovController.getValue();
                    } else {
                        stopFovAnimation();
                        return;
                    }
                } else if (4 == flag) {
                    if (cur > 20) {
                        desired = fovController.getValue();
                    } else {
                        stopFovAnimation();
                        return;
                    }
                } else if (5 == flag) {
                    if (cur > 40) {
                        desired = fovController.getValue();
                    } else {
                        stopFovAnimation();
                        return;
                    }
                }

                Message msg = handler.obtainMessage();
                msg.what = fovMsgWhat;
                msg.arg1 = (int) desired;
                handler.sendMessage(msg);

            }
        };
        fovTimer.schedule(fovTask, frameIntervalMs, frameIntervalMs);
    }

    private void stopFovAnimation() {
        if (null != fovTimer) {
            fovTimer.cancel();
            fovTimer = null;
        }

        if (null != fovTask) {
            fovTask.cancel();
            fovTask = null;
        }
    }

    private float pinchSpan(MotionEvent event) {
        // Distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; it is called only on
        // pointer-down or in pinch mode, when at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }



    public void init(Context context) {
        synchronized (lock) {
            // A new RenderToken makes every earlier token non-current, so native calls from any
            // previously initialised controller become no-ops.
            renderer = new RenderToken();
            PlanformFunctions.init(context);
            int dpi = DensityUtil.getDensityDpi(context);
            PanoUgcLib.initRenderGLES(Build.VERSION.SDK_INT, dpi);
        }
    }


    public void onSurfaceChanged(Context ct,Object glEsObj, int width, int height) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                int dpi = DensityUtil.getDensityDpi(ct);
                PanoUgcLib.onSurfaceChanged(glEsObj, width, height, dpi);
            }
        }
        // The size is recorded outside the lock, even when this controller is not current.
        viewWidth = width;
        viewHeight = height;
    }

    public void release() {
        synchronized (lock) {
            // Native teardown runs only if this token was still current. release also makes the
            // token non-current, so a second release, or one after another controller's init,
            // skips teardown, and later calls do nothing.
            if (renderer.release()) {
                PanoUgcLib.termRenderGLES();
                EngineCallback.cleanEGLContext();
            }

        }
    }

    public void onPause() {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.onPause();
            }
        }
    }

    public void onResume() {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.onResume();
            }
        }
    }

    public void setFov(float fov) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.setCameraFOV(fov);
            }
        }
    }

    public float getFov() {
        synchronized (lock) {
            // Returns 0.0 when this controller is not current.
            return renderer.isCurrent() ? PanoUgcLib.getCameraFOV() : 0.0f;
        }
    }

    public void loadShootingScene() {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.loadShootingScene();
            }
        }
    }

    public void loadRenderScene() {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.loadRenderScene();
            }
        }
    }

    public void renderFrame() {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.renderFrame();
            }
        }
    }

    public void setCameraRotation(float pitch, float yaw, float roll) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.setCameraRotation(pitch, yaw, roll);
            }
        }
    }

    public void rotateByOffset(float deltaPitch, float deltaYaw) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.setCameraRotationByOffset(deltaPitch, deltaYaw);
            }
        }
    }

    public void setRotationMatrix(float[] matrix) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.setCameraRotationByMatrix(matrix);
            }
        }
    }

    public void addPanoramaImage(Bitmap bitmap, float[] mat) {
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.addImage2Panaroma(bitmap, mat);
            }
        }
    }

    public void setCameraImage(int regionType ,int addr){
        synchronized (lock) {
            if (renderer.isCurrent()) {
                PanoUgcLib.setCameraImage(regionType, addr);
            }
        }
    }

    public void initPreview(float fovX, float aspectRatio, float dis) {
        synchronized (lock){
            if (renderer.isCurrent()){
                PanoUgcLib.initPreview(fovX,aspectRatio,dis);
            }
        }
    }



    public void setSceneTextureUrl(String picUrl, float startXAngle, float xOffset, float startYAngle, float yOffset){
        synchronized (lock){
            if (renderer.isCurrent()){
                PanoUgcLib.setRenderSceneTextureByUrl(picUrl, startXAngle, xOffset, startYAngle, yOffset);
            }
        }
    }

    public void setTileScene(String tile_assets_folder, String tile_scene_id, float startXAngle, float xOffset, float startYAngle, float yOffset){
        synchronized (lock){
            if (renderer.isCurrent()){
                // The folder is set before the scene id within one lock hold, so no other native
                // call can run between them.
                Logger.e("setTileSceneTexture: floderPath=" + tile_assets_folder);
                Logger.e("setTileSceneTexture: taskId=" + tile_scene_id);
                Logger.e("startXAngle=" + startXAngle + ";   xOffset=" + xOffset);
                Logger.e("startYAngle=" + startYAngle + ";   yOffset=" +  yOffset);
                PanoUgcLib.setTileFolder(tile_assets_folder);
                PanoUgcLib.setLocalTileScene(tile_scene_id, startXAngle, xOffset, startYAngle, yOffset);
            }
        }
    }

    public void setTilePid(String pid) {
        synchronized (lock){
            if (renderer.isCurrent()){
                PanoUgcLib.setTilePid(pid);
            }
        }
    }

    public void setBackgroundUrl(String url) {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setBackgroundUrl(url);
            }
        }
    }

    public void setSkySphereUrl(String url) {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setSkySphereUrl(url);
            }
        }

    }
    public void setPreviewFrameColor(int red,int green,int blue,int alpha) {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setPreviewFrameColor(red,green,blue,alpha);
            }
        }
    }
    public void setRenderObjHidden(boolean hide) {
        // The native call is made only when renderObjHider.update returns true, and that check
        // runs before the lock is taken.
        if (renderObjHider.update(hide)) {
            synchronized (lock) {
                if (renderer.isCurrent()){
                    PanoUgcLib.hidePreviewRenderObj(hide);
                }
            }
        }
    }
    public void setDashLineHidden(boolean hide) {
        if (dashLineHider.update(hide)) {
            synchronized (lock) {
                if (renderer.isCurrent()){
                    PanoUgcLib.hidePreviewAndDashLine(hide);
                }
            }
        }
    }
    public void setDashSquarePosition(float x, float y) {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setDashSquarePositon(x, y);
            }
        }
    }
    public void removeLastPhoto() {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.removeLastPhoto();
            }
        }
    }
    public void setCirlDotRadius(float percent) {
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setCirlDotRadious(percent);
            }
        }
    }
    public void setCirlDotColor(int r,int g,int b,int a){
        synchronized (lock) {
            if (renderer.isCurrent()){
                PanoUgcLib.setCirlDotColor(r,g,b,a);
            }
        }
    }
    public float[] getCurrentCameraPose(boolean is3dScene){
        // Stays null when this controller is not current, so callers receive null.
        float[] pose = null;
        synchronized (lock) {
            if (renderer.isCurrent()){
                pose = PanoUgcLib.getCurrentCameraPose(is3dScene);
            }
        }
        return  pose;
    }

}
