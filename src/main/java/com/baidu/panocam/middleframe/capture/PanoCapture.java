/*
 * Runs a guided panorama capture with the device camera. It builds a grid of target pitch and
 * heading angles from the native stitcher's parameters. A loop on the "shutter" thread compares
 * live sensor orientation with the next target, posts EventBus hints and calls takePicture once
 * the device is aligned and held still. The shutter callback records each shot's orientation and
 * view matrix in photos under lock, and the JPEG callback hands the bytes to a SaveTask on the
 * "savePic" thread, which writes the file through the native stitcher, adds a preview to the 3D
 * view and submits a ShootTask. Expected order: getInstance, setShootView and setSensorReader,
 * setTask, openCamera, startAutoShoot, setAutoShoot(true), then retryStitch to package the result
 * and release to tear down.
 */
package com.baidu.panocam.middleframe.capture;

import de.greenrobot.event.EventBus;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.app.event.CountHolder;
import com.baidu.panocam.app.event.FrameHolder;
import com.baidu.panocam.app.event.IndexHolder;
import com.baidu.panocam.app.event.OffsetHolder;
import com.baidu.panocam.app.event.Placeholder;
import com.baidu.panocam.app.event.SpacerHolder;
import com.baidu.panocam.app.event.StitchUpdateEvent;
import com.baidu.panocam.app.queue.restitch.PicInfo;
import com.baidu.panocam.app.queue.restitch.ReStitchHelper;
import com.baidu.panocam.app.queue.restitch.ReStitchTask;
import com.baidu.panocam.app.queue.task.ShootTask;
import com.baidu.panocam.app.queue.task.StitchTask;
import com.baidu.panocam.app.view.pano3d.shoot.FrameScheduler;
import com.baidu.panocam.app.view.pano3d.shoot.ShootHelper;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.database.DatabaseManager;
import com.baidu.panocam.middleframe.jni.AppStitch;
import com.baidu.panocam.middleframe.location.SensorHelper;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.Constants;
import com.baidu.panocam.middleframe.util.ImageUtil;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoCapture {
    private final static String tag = PanoCapture.class.getSimpleName();
    /**
     * Single shared instance, built lazily by getInstance on first use.
     */
    private static PanoCapture instance;
    /**
     * Set by setTask. It names the per-task cache subdirectory in openCamera and tags the
     * StitchTask, the StitchUpdateEvent and the saved PicInfos.
     */
    private long taskId;
    /**
     * Formatted by formatTime into the stitched file and tile folder names in retryStitch.
     */
    private long startTime;
    /**
     * Fixed by the first shot: x is pitch and y is yaw, both in degrees. Every later heading
     * target is measured from y, so all targets turn with the heading of the first photo.
     */
    private PointF startOrientation;
    /**
     * Cleared in openCamera, filled from FrameHolder events and the reverse-geocode response, and
     * copied into the StitchUpdateEvent.
     */
    private double latitude, longitude;
    private String poiLocation;
    private String poiName;
    /**
     * Gathers one PicInfo per saved photo. retryStitch writes them to the database and empties it;
     * setTask empties it as well.
     */
    private ReStitchTask photoQueue = new ReStitchTask();
    /**
     * Camera-to-display rotation in degrees from setDisplayRotation. It is used for
     * setDisplayOrientation and is converted into the orientation index given to the native
     * stitcher.
     */
    private int displayRotation;
    /**
     * Volatile because callers set it while the tracker thread reads it. The tracker skips every
     * iteration while this is false.
     */
    private volatile boolean autoShoot;

    /**
     * Falls back to 43 degrees while no field of view has been loaded from preferences or read
     * from the camera, that is while the field is still 0 or negative.
     */
    public float getHorizontalFov() {
        float mFov = horizontalFov;
        if (mFov <= 0) {
            mFov = 43;
        }
        return mFov;
    }

    /**
     * Sum of the shots in every row, accumulated once in initTargetPoints. It is the denominator
     * for the progress percentages.
     */
    private int totalPhotoCount;
    /**
     * Slot for the next photo and target. It goes up in jpegCallback, down in removeLastPhoto, and
     * back to 0 in clearPhotos and setDisplayRotation.
     */
    private int currentIndex;
    /**
     * While true, the tracker loop parks in 500 ms sleeps.
     */
    private volatile boolean paused = false;
    /**
     * Guards photos and photoQueue's list, which are shared by the camera callbacks, the save
     * thread and the public methods.
     */
    private final Object lock = new Object();

    private Camera camera;
    public boolean enabled;
    /**
     * Tracks whether a preview start was issued, so startPreview and stopPreview act only on a
     * real state change.
     */
    private boolean previewing = false;
    /**
     * Loop condition for OrientationTracker. It is cleared by release and when every target has a
     * photo.
     */
    private volatile boolean running = false;
    /**
     * True from takePicture until the end of jpegCallback. The tracker waits on it, so only one
     * capture is in flight at a time.
     */
    private volatile boolean capturing = false;

    /**
     * Photo records ordered by target slot. SaveTask finds its record by that slot index.
     */
    private List<PhotoInfo> photos = new ArrayList<>();
    /**
     * x is a target pitch offset and y a heading offset, both in degrees. The heading is measured
     * from startOrientation.y.
     */
    private List<PointF> targetPoints = new ArrayList<>();

    private SurfaceTexture surfaceTexture;
    /**
     * The tracker loop occupies this thread until running turns false.
     */
    private Handler shutterHandler;
    /**
     * Runs SaveTasks one after another in the order the JPEGs arrive.
     */
    private Handler saveHandler;

    /**
     * Set in openCamera to tmpDir/taskId. Every saved JPEG path is built from it.
     */
    private String cacheDir;

    /**
     * horizontalFov is kept as the smaller of the camera's two angles, which fits a portrait-held
     * device.
     */
    private float horizontalFov, verticalFov;
    private int pictureWidth, pictureHeight;
    private OrientationTracker trackerTask;

    private ShootHelper shootView;
    /**
     * Result of AppStitch.init. Index 0 becomes overlap, index 1 is the shot count of the level
     * row, and each further index gives the shot count of one pair of rows, one below and one
     * above the level row.
     */
    private float[] stitchParams;
    /**
     * Passed as 0 into init, then replaced by stitchParams[0]. It is the pitch step between rings
     * in initTargetPoints.
     */
    private float overlap;
    /**
     * Read from preferences in openCamera. When true, openCamera posts a SpacerHolder.
     */
    private boolean manualCalibration;

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {

            // Holding lock while the record is built and inserted means a SaveTask checking the
            // same slot sees either no record or a finished one.
            synchronized (lock) {
                IndexHolder holder = new IndexHolder();
                // IndexHolder values follow the view states: 0 pairs with setNormalState, 1 with
                // setPrepareState, 2 with setShootingState, and 3 is posted when all targets are
                // done.
                holder.index = 2;
                EventBus.getDefault().post(holder);

                if (null != shootView) {
                    shootView.setShootingState();
                }

                PhotoInfo photo = new PhotoInfo();
                // Millisecond timestamp that SaveTask later uses as the JPEG file name.
                photo.fileName = System.currentTimeMillis() + "";

                // Angles are in radians: [0] is roll, [1] is pitch and [2] is yaw.
                float[] angles = getOrientation();

                float pitch, roll, heading;

                // The first shot anchors startOrientation, and every later heading target is
                // measured from it.
                if (photos.isEmpty()) {
                    startOrientation = new PointF((float) Math.toDegrees(angles[1]), (float) Math.toDegrees(angles[2]));
                } else {
                    pitch = angles[1];
                    roll = angles[0];
                    heading = angles[2];
                    heading = (float) (Math.toDegrees(heading) + 360) % 360;
                    PointF pt = targetPoints.get(currentIndex);
                    float adjHeading = (startOrientation.y + pt.y + 360) % 360;

                    Math.abs(FrameScheduler.radToDeg(roll));
                    float pitchDiff = (float) Math.abs(pt.x - Math.toDegrees(-pitch));
                    Math.abs(heading - adjHeading);
                }

                photo.orientation = angles;
                photo.viewMatrix = getViewMatrix();
                photo.yawDegree = (float) Math.toDegrees(angles[2]);
                photo.cachedViewMatrix = getViewMatrix();
                // Inserted at the current slot, which needs currentIndex to be no greater than
                // photos.size().
                photos.add(currentIndex, photo);
                takePhotoListener.onPhotoAdded();
                // Example: for the fifth shot (currentIndex 4) of 24, this gives 5/24*100, about
                // 20.8, which is cast to 20.
                takePhotoListener.onProgress((int) (((currentIndex + 1) / (float) totalPhotoCount) * 100));

                // Auto focus with an area is used only while the photo count lies between
                // stitchParams[1] and stitchParams[1]+stitchParams[2], inclusive. For example,
                // with 8 and 6, counts 8 to 14 use auto focus and counts 1 to 7 and from 15 use
                // fixed focus.
                int tmpSize = (int) stitchParams[1];
                int vSize = (int) stitchParams[2];
                int len = photos.size();
                if (len < tmpSize || len > (tmpSize + vSize)) {
                    updateFocus(false);
                } else {
                    updateFocus(true);
                }
                onPhotoUpdated(currentIndex, photo.viewMatrix, photo.orientation);


            }


        }

    };

    private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }

    };

    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The SaveTask captures currentIndex before it is incremented, so it writes the file
            // for the record the shutter callback just inserted at that slot.
            saveHandler.post(new SaveTask(data, currentIndex));
            currentIndex++;
            // Turns the 3D view toward the next target now that the slot has advanced.
            moveToCurrentTarget();

            previewing = false;
            try {
                // Android stops the preview during takePicture, so it is restarted here; a failure
                // leaves previewing false.
                PanoCapture.this.camera.startPreview();
                previewing = true;
            } catch (Exception e) {

            }
            // Cleared last so the tracker resumes only after the index, view and preview have been
            // updated.
            capturing = false;
        }

    };

    /**
     * Always long side over short side, whatever the orientation: 4000x3000 and 3000x4000 both
     * give 1.333. It defaults to 4/3 while either size is unknown.
     */
    public float getAspectRatio() {
        float aspect = 4.0f / 3;
        if (pictureHeight > 0 && pictureWidth > 0) {
            if (pictureHeight > pictureWidth) {
                aspect = pictureHeight * 1f / pictureWidth;
            } else {
                aspect = pictureWidth * 1f / pictureHeight;
            }
        }

        return aspect;

    }

    public void setAutoShoot(boolean b) {
        autoShoot = b;
    }

    public void setOpenFailedCallback(Runnable c) {
        openFailedCallback = c;
    }

    /**
     * Called from the shutter callback and removeLastPhoto without a null check, so it must be set
     * before shooting starts.
     */
    public interface TakePhotoListener {
        void onProgress(int progress);

        void onPhotoAdded();

        void onPhotosCleared();
    }

    /**
     * One record per shot. SaveTask fills picturePath and sets saved once the file has been
     * written.
     */
    public class PhotoInfo {
        public float[] orientation;
        public float[] cachedViewMatrix;
        public float[] viewMatrix;
        public String fileName;
        public String picturePath;
        public float yawDegree;
        public boolean saved = false;
    }

    private TakePhotoListener takePhotoListener;

    private Runnable openFailedCallback = null;


    /**
     * Must be called before openCamera, because createSurfaceTexture reads the texture id from
     * this helper.
     */
    public void setShootView(ShootHelper v) {
        shootView = v;
    }

    /**
     * Does nothing before the first photo, while startOrientation is unset, and after the last
     * target. Example: a start yaw of 350 and a target y of 45 give (350+45+360)%360 = 35, so the
     * view turns to pitch -x and heading -35.
     */
    private void moveToCurrentTarget() {
        if (photos.isEmpty() || null == shootView) {
            return;
        }
        if (currentIndex >= targetPoints.size()) {
            return;
        }
        PointF pt = targetPoints.get(currentIndex);
        float adjHeading = (startOrientation.y + pt.y + 360) % 360;
        shootView.setNormalState();
        shootView.getEngine().setCameraRotation(-pt.x, -adjHeading, 0);
    }

    /**
     * Loads the cached field of view and picture size from preferences; they stay 0 if absent. It
     * then makes sure the tmp directory exists and initialises the native stitcher. Finally it
     * starts the two handler threads that the tracker and the save tasks run on.
     */
    private PanoCapture() {

        if (PreferenceUtil.hasKey("cam_fovy_1_1") && PreferenceUtil.hasKey("cam_fovx")) {
            verticalFov = PreferenceUtil.getFloat("cam_fovy_1_1");
            horizontalFov = PreferenceUtil.getFloat("cam_fovx");

        }

        Logger.debug("fovx: " + horizontalFov + "fovy: " + verticalFov);


        if (PreferenceUtil.hasKey("PARA_HEIGHT") && PreferenceUtil.hasKey("PARA_WIDTH_1_1")) {
            pictureWidth = PreferenceUtil.getInt("PARA_WIDTH_1_1");
            pictureHeight = PreferenceUtil.getInt("PARA_HEIGHT");


        }


        String tmpDir = StorageManager.getInstance().getTmpDir();
        File f = new File(tmpDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        // Passes the short side as width and the long side as height, a portrait layout, with
        // overlap still 0.
        stitchParams = AppStitch.getInstance().init(StorageManager.getInstance().getTmpDir(), horizontalFov,
                verticalFov, Math.min(pictureWidth, pictureHeight), Math.max(pictureWidth, pictureHeight), overlap);

        // overlap is taken from the result only when init returned an array; otherwise it stays 0.
        if (null != stitchParams) {
            overlap = stitchParams[0];
        }


        HandlerThread ht = new HandlerThread("shutter");
        ht.start();
        shutterHandler = new Handler(ht.getLooper());
        ht = new HandlerThread("savePic");
        ht.start();
        saveHandler = new Handler(ht.getLooper());
    }

    /**
     * Lazy creation; the first call also runs the constructor's native init and starts the two
     * threads.
     */
    public static PanoCapture getInstance() {
        if (null == instance) {
            instance = new PanoCapture();
        }

        return instance;
    }

    /**
     * Computes the camera display orientation from the screen rotation using Android's usual
     * formula. Example: a back camera with orientation 90 and ROTATION_90 gives (90-90+360)%360 =
     * 0. A front camera with orientation 270 and ROTATION_0 gives 270, mirrored to (360-270)%360 =
     * 90.
     */
    public void setDisplayRotation(int rotation) {


        int degrees = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Preset values act as the fallback, a back camera mounted at 90, if getCameraInfo throws.
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 90;
        try {
            Camera.getCameraInfo(0, cameraInfo);
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break; // the default 0 is for ROTATION_0 or unknown
            }

        } catch (Exception e) {
            e.printStackTrace();

        }


        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayRotation = (cameraInfo.orientation + degrees) % 360;
            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
        } else { // back-facing
            displayRotation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        // Also resets the shot slot, so this is expected to run before shooting begins.
        currentIndex = 0;
    }

    /**
     * Removes one 3D-view photo for each recorded photo, so the view and the list empty together,
     * then resets the slot. Targets, totalPhotoCount and photoQueue are left untouched.
     */
    public void clearPhotos() {
        synchronized (lock) {
            if (photos != null) {
                for (int i = 0; i < photos.size(); i++) {
                    if (shootView != null) {
                        shootView.getEngine().removeLastPhoto();
                    }
                }
                photos.clear();
                currentIndex = 0;

            }
        }
    }

    public Integer getPhotoCount() {
        return photos != null ? photos.size() : 0;
    }

    /**
     * Undoes the newest shot: it drops the record, steps the slot back, removes the view photo and
     * turns the view to that target again. It then reports the lower progress, for example
     * currentIndex 5 down to 4 of 24 gives 16. At zero it restarts the preview and signals that
     * everything is cleared.
     */
    public void removeLastPhoto() {
        synchronized (lock) {
            if (photos.size() == 0) {
                return;
            }
            PanoCapture.PhotoInfo photo = photos.get(photos.size() - 1);

            photos.remove(photo);

            currentIndex--;
            if (null != shootView) {
                shootView.getEngine().removeLastPhoto();
                moveToCurrentTarget();
            }
            takePhotoListener.onProgress((int) (((currentIndex) / (float) totalPhotoCount) * 100));
            if (currentIndex == 0) {
                startPreview();
                takePhotoListener.onPhotosCleared();
            }

            // Restarts the tracker if it had stopped, for example after every target was filled.
            // This reuses trackerTask, which startAutoShoot must already have created.
            if (!running) {
                running = true;

                shutterHandler.post(trackerTask);
            }

        }
    }

    /**
     * true selects auto focus with a single focus and metering area; false selects fixed focus and
     * drops the areas. The Rect uses the camera's -1000..1000 sensor space: x from -200 to 200 and
     * y from 600 to 1000, a horizontally centred band at the high-y edge, with the maximum weight
     * of 1000.
     */
    public void updateFocus(boolean shouldBeFixed) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            try {

                if (shouldBeFixed) {
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    int w = 400;
                    Rect r = new Rect(-w / 2, 600, w / 2, 1000);
                    if (params.getMaxNumFocusAreas() > 0) {
                        List<Camera.Area> a = params.getFocusAreas();
                        if (a != null) {
                            a.clear();
                        }
                        List<Camera.Area> focusAreas = new ArrayList<>();
                        Camera.Area ra = new Camera.Area(r, 1000);
                        focusAreas.add(ra);
                        params.setFocusAreas(focusAreas);
                    }

                    if (params.getMaxNumMeteringAreas() > 0) {
                        List<Camera.Area> m = params.getMeteringAreas();
                        if (m != null) {
                            m.clear();
                        }
                        List<Camera.Area> meteringAreas = new ArrayList<>();
                        Camera.Area ra = new Camera.Area(r, 1000);
                        meteringAreas.add(ra);
                        params.setMeteringAreas(meteringAreas);
                    }
                } else {
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    }

                    if (params.getMaxNumFocusAreas() > 0) {
                        List<Camera.Area> a = params.getFocusAreas();
                        if (a != null) {
                            a.clear();
                        }
                    }

                    if (params.getMaxNumMeteringAreas() > 0) {
                        List<Camera.Area> m = params.getMeteringAreas();
                        if (m != null) {
                            m.clear();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs outside the try, so an exception from setParameters reaches the caller.
            camera.setParameters(params);

        }
    }

    /**
     * Has effect only after openCamera has created the texture; earlier calls are dropped.
     */
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        if (null != surfaceTexture) {
            surfaceTexture.setOnFrameAvailableListener(listener);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * A failed start, including a null camera, is absorbed by the catch and leaves previewing
     * false, so the next call tries again.
     */
    public void startPreview() {
        if (!previewing) {
            try {
                camera.startPreview();
                previewing = true;
                if (null != shootView) {
                    shootView.setVisible(true);
                }

            } catch (Exception e) {

            }

        }
    }

    /**
     * Unlike startPreview, camera.stopPreview is not wrapped in a try here.
     */
    public void stopPreview() {
        if (previewing) {
            camera.stopPreview();
            previewing = false;
            if (null != shootView) {
                shootView.setVisible(true);
            }
        }
    }

    /**
     * capturing is set before takePicture, whose callbacks on the main looper clear it, and
     * cleared again if it throws.
     */
    public void takePicture() {
        // The overlay is hidden for the capture; camera being null makes the call do nothing.
        if (camera != null) {
            if (shootView != null) {
                shootView.setVisible(false);
            }
            try {
                capturing = true;
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            } catch (Exception e) {
                capturing = false;
            }


        }
    }

    /**
     * Returns true only when this call opens the camera. If a camera is already open it returns
     * false without reconfiguring, though it still resets location data, unpauses and may post a
     * SpacerHolder. Registering with EventBus is what routes FrameHolder events to
     * onEventMainThread.
     */
    public boolean openCamera() {
        boolean success = false;

        manualCalibration = PreferenceUtil.getBoolean("setup_manual_calibration", false);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        longitude = 0;
        latitude = 0;
        poiLocation = null;
        poiName = null;
        setPaused(false);
        if (null == camera) {
            try {
                camera = Camera.open();
                success = true;
            } catch (Exception e) {
                // Records that the camera could not be opened and runs the failure callback before
                // returning false.
                PreferenceUtil.put("can_use_camera", false);
                if (null != openFailedCallback) {
                    openFailedCallback.run();
                }
                return success;
            }


            // The texture comes from shootView's GL texture, so camera frames feed the 3D view.
            createSurfaceTexture();
            try {
                camera.setDisplayOrientation(displayRotation);
            } catch (Exception e) {

            }
            Camera.Parameters params = camera.getParameters();
            params.setPictureSize(pictureWidth, pictureHeight);

            if (PreferenceUtil.hasKey("PREVIEW_HEIGHT") && PreferenceUtil.hasKey("PREVIEW_WIDTH")) {
                int pWidth = PreferenceUtil.getInt("PREVIEW_WIDTH");
                int pHeight = PreferenceUtil.getInt("PREVIEW_HEIGHT");
                params.setPreviewSize(pWidth, pHeight);
            }
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
            camera.setParameters(params);
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {

            }

            // Cached values win. Otherwise the smaller camera angle becomes horizontal: angles of
            // 60 horizontal and 45 vertical are stored as horizontalFov 45 and verticalFov 60,
            // then saved for the next run.
            if (PreferenceUtil.hasKey("cam_fovy_1_1") && PreferenceUtil.hasKey("cam_fovx")) {
                verticalFov = PreferenceUtil.getFloat("cam_fovy_1_1");
                horizontalFov = PreferenceUtil.getFloat("cam_fovx");
            } else {
                if (params.getHorizontalViewAngle() > params.getVerticalViewAngle()) {
                    horizontalFov = params.getVerticalViewAngle();
                    verticalFov = params.getHorizontalViewAngle();
                } else {
                    horizontalFov = params.getHorizontalViewAngle();
                    verticalFov = params.getVerticalViewAngle();

                }

                PreferenceUtil.put("cam_fovy_1_1", verticalFov);
                PreferenceUtil.put("cam_fovx", horizontalFov);
            }

            // The directory uses taskId, so setTask must run before openCamera or the photos go
            // into the previous task's folder.
            String tmpDir = StorageManager.getInstance().getTmpDir() + File.separator + taskId;
            cacheDir = tmpDir;
            File f = new File(tmpDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            // targetPoints is never cleared, so the grid and totalPhotoCount are built only once
            // per instance.
            if (targetPoints.isEmpty()) {
                initTargetPoints();
            }
            capturing = false;

        }
        if (manualCalibration) {
            EventBus.getDefault().post(new SpacerHolder());
        }

        return success;
    }

    /**
     * Each call creates a fresh tracker and queues it on the shutter thread, where run loops until
     * running is false. autoShoot is reset, so no shot is taken until setAutoShoot(true) is
     * called.
     */
    public void startAutoShoot() {
        running = true;

        trackerTask = new OrientationTracker();

        shutterHandler.post(trackerTask);

        autoShoot = false;
    }


    /**
     * Requires setShootView to have been called first.
     */
    public void createSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(shootView.getTextureId());

    }

    /**
     * Row k=1 gives level targets; each later k gives a row below and a row above at k-1 overlap
     * steps. Each row spaces its shots evenly over 360 degrees. Example with stitchParams {25, 8,
     * 6}: 8 level targets at headings 0, 45, ..., 315, then 6 at pitch -25 and 6 at pitch +25 at
     * headings 0, 60, ..., 300, for a totalPhotoCount of 20. The final order is the level row,
     * then all lower rows, then all upper rows.
     */
    private void initTargetPoints() {
        List<PointF> bottomHorizontalViews = new ArrayList<PointF>();
        List<PointF> topHorizontalViews = new ArrayList<PointF>();
        for (int k = 1; k < stitchParams.length; k++) {
            int autoTakingPicNum = (int) stitchParams[k];
            float overRide = 0;
            float overLap = 0;
            for (int i = 0; i < autoTakingPicNum; i++) {
                overRide = 360f / autoTakingPicNum; // each row splits 360 degrees evenly
                if (k == 1) {
                    targetPoints.add(new PointF(0.0f, i * overRide));
                } else {
                    int corePosition = k - 1;
                    overLap = overlap * corePosition;
                    bottomHorizontalViews.add(new PointF(0.0f - overLap, i * overRide));
                    topHorizontalViews.add(new PointF(0.0f + overLap, i * overRide));
                }

            }
            if (k == 1) {
                // The compound assignment truncates the float sum back into the int field.
                totalPhotoCount += stitchParams[k];
            } else {
                totalPhotoCount += stitchParams[k] * 2;
            }

        }

        targetPoints.addAll(bottomHorizontalViews);
        targetPoints.addAll(topHorizontalViews);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PointF> getTargetPoints() {
        return targetPoints;
    }

    public void setTakePhotoListener(TakePhotoListener takePhotoListener) {
        this.takePhotoListener = takePhotoListener;
    }

    /**
     * Builds the output names from startTime, "<14 digits>pano.jpg" and the folder "<14 digits>/".
     * It describes how much of the sphere the photos cover, flushes the queued PicInfos to the
     * database and posts the event.
     */
    public StitchTask retryStitch() {
        String stitchName = StorageManager.getInstance().getStitchedDir() + File.separator + formatTime(startTime) + "pano.jpg";
        String tileFolderPath = StorageManager.getInstance().getStitchedDir() + File.separator + formatTime(startTime) + File.separator;
        StorageManager.createDirectory(tileFolderPath);

        StitchUpdateEvent evt = new StitchUpdateEvent();

        evt.type = 0;
        evt.taskId = taskId;
        evt.stitchName = stitchName;
        evt.latitude = latitude;
        evt.longitude = longitude;
        evt.poiLocation = poiLocation;
        evt.poiName = poiName;
        evt.deviceBrand = Build.BRAND;
        evt.deviceModel = Build.MODEL;

        evt.rollOffset = 0;

        int len = photos.size();
        // Up to one full level row, only the horizontal span is partial. Example with
        // horizontalFov 43, a row of 8 and 3 photos: 43 + 2*45 = 133 degrees, capped at 360, with
        // a pitch span of one verticalFov.
        if (len > stitchParams[1]) {

            evt.horizontalAngle = 360;
            // Past the level row the coverage is a full 360 degrees. Example with verticalFov 60
            // and overlap 25: startPitch is 90-25 = 65 in both cases, and pitchSpan is 180-50 =
            // 130 beyond the second row's count, otherwise 120-25 = 95.
            if (len > (stitchParams[1] + stitchParams[2])) {
                evt.startPitch = verticalFov * 3 / 2 - overlap;
                evt.pitchSpan = verticalFov * 3 - overlap * 2;

            } else {
                evt.startPitch = verticalFov * 3 / 2 - overlap;
                evt.pitchSpan = verticalFov * 2 - overlap;
            }

        } else {
            evt.horizontalAngle = horizontalFov + ((len - 1) * 360f / stitchParams[1]);
            if (evt.horizontalAngle > 360) {
                evt.horizontalAngle = 360;
            }
            evt.startPitch = verticalFov / 2;
            evt.pitchSpan = verticalFov;
        }

        StitchTask stitchTask = new StitchTask();

        stitchTask.stitchName = stitchName;
        stitchTask.totalPhotoNum = photos.size();
        stitchTask.taskId = taskId;
        stitchTask.cacheDir = cacheDir;
        stitchTask.tileFolderPath = tileFolderPath;

        Logger.error("ReStitchHelper.retryStitch: ");
        Logger.error(" stitchTask.mStitchName=" + stitchTask.stitchName);
        Logger.error(" stitchTask.mTotalPhotoNum=" + stitchTask.totalPhotoNum);
        Logger.error(" stitchTask.mTaskId=" + stitchTask.taskId);
        Logger.error(" stitchTask.mCurrentCacheDir=" + stitchTask.cacheDir);
        Logger.error(" stitchTask.mTileFolderPath=" + stitchTask.tileFolderPath);

        // Empties only the record list; the 3D view photos and currentIndex are left as they are.
        clearPhotoList();
        synchronized (lock) {
            for (int i = 0; i < photoQueue.getPicInfos().size(); i++) {
                // Each queued PicInfo is stored under this task and stitch name before the queue
                // is emptied.
                DatabaseManager.getInstance().saveReStitchPic(taskId, stitchTask.stitchName, photoQueue.getPicInfos().get(i));
            }
            photoQueue.getPicInfos().clear();
        }

        EventBus.getDefault().post(evt);
        return stitchTask;
    }

    private void onPhotoUpdated(int index, float[] viewMatrix, float[] orientation) {
    }

    /**
     * Returns a clone, so the caller owns the 16-value matrix. Without a sensor reader it returns
     * all zeros.
     */
    public float[] getViewMatrix() {
        return sensorReader != null ? sensorReader.getMatrix().clone() : new float[16];
    }

    /**
     * Cloned [roll, pitch, yaw] in radians, or three zeros without a sensor reader.
     */
    public float[] getOrientation() {
        return sensorReader != null ? sensorReader.getAngles().clone() : new float[3];
    }

    /**
     * Stops the preview, frees the texture and camera, empties photos along with the view, ends
     * the tracker loop by clearing running and removes any pending post, then leaves EventBus.
     */
    public void release() {
        if (null != camera) {
            stopPreview();
            surfaceTexture.release();
            camera.release();
            camera = null;
        }
        clearPhotos();
        running = false;
        shutterHandler.removeCallbacks(trackerTask);
        trackerTask = null;
        paused = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * The tracker checks this flag every 500 ms while it is set.
     */
    public void setPaused(boolean b) {
        paused = b;
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    public List<PhotoInfo> getPhotos() {
        return photos;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Must be set before startAutoShoot, because the tracker calls isReady on it without a null
     * check.
     */
    private SensorHelper sensorReader;

    public void setSensorReader(SensorHelper sensorReader) {
        this.sensorReader = sensorReader;
    }

    /**
     * Unlike clearPhotos, this does not touch the 3D view or currentIndex.
     */
    public void clearPhotoList() {
        synchronized (lock) {
            if (photos != null) {
                photos.clear();
            }
        }
    }

    /**
     * Runs on the shutter thread about every 20 ms until running is false. For the first shot it
     * needs the device level in roll and pitch, held longer than longDelay. For each later shot it
     * compares pitch, heading and roll with the next target and shoots once the device is tightly
     * aligned for longer than shortDelay. Along the way it posts CountHolder direction hints,
     * OffsetHolder pitch hints and a Placeholder when the device moves fast after losing
     * alignment.
     */
    private class OrientationTracker implements Runnable {

        /**
         * Time the device was last out of range; a shot needs alignment held continuously since
         * then.
         */
        private long lastMoveTime = 0;


        @Override
        public void run() {
            synchronized (this) {

                boolean prepared = false;
                float lastYaw = 0;
                float lastPitch = 0;
                long speedTimeStamp = 0;
                boolean speedTesting = false;
                long currentTime = System.currentTimeMillis();
                // Starts at a value no hint uses, so the first direction hint is always posted.
                int lastIndex = 0xFF;
                IndexHolder holder = new IndexHolder();
                holder.index = 0;
                EventBus.getDefault().post(holder);

                if (null != shootView) {
                    shootView.setNormalState();
                }
                while (running) {
                    while (paused || !sensorReader.isReady()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // These continue statements skip the 20 ms sleep at the end of the loop, so
                    // the first second and any wait for autoShoot or a capture spin without
                    // pausing.
                    if (System.currentTimeMillis() - currentTime < 1000) {
                        continue;
                    }
                    if (!autoShoot) {

                        continue;
                    }

                    if (capturing) {

                        continue;
                    }

                    float[] angles = getOrientation();
                    float pitch = angles[1];
                    float roll = angles[0];
                    float yaw = angles[2];
                    if (lastMoveTime == 0) {
                        lastMoveTime = System.currentTimeMillis();
                    }
                    float rollMax = Constants.levelRollMax;
                    float rollDiff = Math.abs(FrameScheduler.radToDeg(roll));
                    // First photo: only level is required, because its heading becomes the
                    // reference for all later targets.
                    if (photos.isEmpty()) { // first photo, must be level

                        shootView.setVisible(true);
                        float pictchMax = Constants.minZoom;
                        float pitchDiff = (float) Math.abs(Math.toDegrees(pitch));
                        // Roll hint 4 or 5 depends on the sign of the roll and is posted on every
                        // pass; 6 means roll is within the limit.
                        if (rollDiff >= rollMax) {
                            CountHolder r = new CountHolder();
                            r.count = 4;
                            if (FrameScheduler.radToDeg(roll) > 0) {
                                r.count = 5;
                            }
                            EventBus.getDefault().post(r);
                            if (null != shootView) {
                                shootView.setRollError(true);
                            }

                        } else {
                            CountHolder r = new CountHolder();
                            r.count = 6;

                            EventBus.getDefault().post(r);
                            if (null != shootView) {
                                shootView.setRollError(false);
                            }
                        }

                        // Entering range shows the prepare state once. Leaving range resets
                        // lastMoveTime in the else branch, so the timer below measures continuous
                        // stillness.
                        if (pitchDiff < pictchMax && rollDiff < rollMax) {
                            if (!prepared) {
                                IndexHolder holder1 = new IndexHolder();
                                holder1.index = 1;
                                EventBus.getDefault().post(holder1);
                                if (null != shootView) {
                                    shootView.setPrepareState();
                                }
                                prepared = true;
                            }
                            if (System.currentTimeMillis() - lastMoveTime > Constants.longDelay) {

                                // After issuing the shot the loop sleeps mediumDelay, giving the
                                // shutter callback time to add the first record and move this loop
                                // into the target branch.
                                takePicture();
                                prepared = false;

                                try {
                                    Thread.sleep(Constants.mediumDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }


                        } else {
                            // Losing alignment after prepare saves yaw and pitch for the speed
                            // check at the end of the loop.
                            if (prepared) {
                                IndexHolder holder1 = new IndexHolder();
                                holder1.index = 0;
                                EventBus.getDefault().post(holder1);
                                if (null != shootView) {
                                    shootView.setNormalState();
                                }
                                prepared = false;
                                speedTesting = true;
                                lastYaw = yaw;
                                lastPitch = pitch;
                                speedTimeStamp = System.currentTimeMillis();
                            }

                            int orientationIndex;

                            // A negative raw pitch posts hint 2, anything else hint 3. This
                            // matches the target branch, where hint 2 means -pitch is above the
                            // target.
                            if (Math.toDegrees(pitch) < 0) {
                                orientationIndex = 2;
                            } else {
                                orientationIndex = 3;

                            }
                            if (lastIndex != orientationIndex) {
                                CountHolder r = new CountHolder();
                                r.count = orientationIndex;

                                EventBus.getDefault().post(r);
                                lastIndex = orientationIndex;
                            }

                            lastMoveTime = System.currentTimeMillis();
                        }
                    } else {

                        shootView.setVisible(false);
                        int index = photos.size();


                        // All targets hold a photo: post the finished state and end the loop.
                        // removeLastPhoto can start it again.
                        if (index == targetPoints.size()) {
                            IndexHolder holder2 = new IndexHolder();
                            holder2.index = 3;
                            EventBus.getDefault().post(holder2);
                            running = false;
                            break;
                        }
                        // The next target is the first slot without a photo.
                        PointF pt = targetPoints.get(index);

                        // Folds yaw into [0, 360); for example -30 degrees becomes 330. The target
                        // heading is folded the same way from the first shot's yaw.
                        float heading = (float) (Math.toDegrees(yaw) + 360) % 360;
                        float adjHeading = (startOrientation.y + pt.y + 360) % 360;

                        // Signed pitch error. Example: target 25 with pitch -0.35 rad (about -20
                        // degrees, so -pitch is 20) gives 5.
                        float tmpPitch = (float) (pt.x - Math.toDegrees(-pitch));

                        float pictchMax = Constants.defaultZoom;
                        float pitchDiff = Math.abs(tmpPitch);


                        // In this phase roll is held to the same defaultZoom limit as pitch and
                        // heading.
                        rollMax = Constants.defaultZoom;
                        if (rollDiff >= rollMax) {
                            CountHolder r = new CountHolder();
                            r.count = 4;
                            if (FrameScheduler.radToDeg(roll) > 0) {
                                r.count = 5;
                            }
                            EventBus.getDefault().post(r);
                            if (null != shootView) {
                                shootView.setRollError(true);
                            }

                        } else {
                            CountHolder r = new CountHolder();
                            r.count = 6;

                            EventBus.getDefault().post(r);
                            if (null != shootView) {
                                shootView.setRollError(false);
                            }
                        }

                        // report which way the pitch is off by more than 10 degrees
                        if (tmpPitch < -10) {
                            OffsetHolder offsetHolder = new OffsetHolder();
                            offsetHolder.offset = 1;
                            EventBus.getDefault().post(offsetHolder);
                        } else if (tmpPitch > 10) {
                            OffsetHolder offsetHolder = new OffsetHolder();
                            offsetHolder.offset = 2;
                            EventBus.getDefault().post(offsetHolder);
                        } else {
                            OffsetHolder offsetHolder = new OffsetHolder();
                            offsetHolder.offset = 0;
                            EventBus.getDefault().post(offsetHolder);
                        }
                        float headingMax = Constants.defaultZoom;
                        // The difference of two values in [0, 360) is folded into [0, 180].
                        // Headings of 359 and 1 therefore differ by 2 here.
                        float headingDiff = Math.abs(heading - adjHeading);
                        if (headingDiff > 180) {
                            headingDiff = 360 - headingDiff;
                        }

                        // The coarse window shows the prepare state. The inner test only narrows
                        // pitch to minZoom; heading and roll keep the same limits.
                        if (pitchDiff < pictchMax && headingDiff < headingMax && rollDiff < rollMax) {
                            if (!prepared) {
                                IndexHolder holder1 = new IndexHolder();
                                holder1.index = 1;
                                EventBus.getDefault().post(holder1);
                                if (null != shootView) {
                                    shootView.setPrepareState();
                                }
                                prepared = true;
                            }

                            if (pitchDiff < Constants.minZoom && headingDiff < Constants.defaultZoom && rollDiff < Constants.defaultZoom) {
                                // The shot fires once the tight window has held for longer than
                                // shortDelay; inside the coarse window only, the timer keeps
                                // restarting.
                                if (System.currentTimeMillis() - lastMoveTime > Constants.shortDelay) {
                                    takePicture();
                                    prepared = false;

                                    try {
                                        Thread.sleep(Constants.mediumDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                            } else {
                                lastMoveTime = System.currentTimeMillis();
                            }
                        } else {

                            if (prepared) {
                                IndexHolder holder1 = new IndexHolder();
                                holder1.index = 0;
                                EventBus.getDefault().post(holder1);
                                if (null != shootView) {
                                    shootView.setNormalState();
                                }
                                prepared = false;
                                speedTesting = true;
                                lastYaw = yaw;
                                lastPitch = pitch;
                                speedTimeStamp = System.currentTimeMillis();
                            }

                            // Hints along whichever axis has the larger error: heading if its
                            // error exceeds the pitch error, otherwise pitch.
                            if (pitchDiff < headingDiff) {
                                int orientationIndex;


                                // 0 means the heading lies within half a turn past the target, 1
                                // means it lies behind it. Example target 35: heading 100 gives 0
                                // and heading 10 gives 1. Target 300: heading 250 gives 1 and
                                // heading 320 gives 0.
                                if (adjHeading < 180) {
                                    if (heading < adjHeading + 180 && heading > adjHeading)
                                        orientationIndex = 0;
                                    else
                                        orientationIndex = 1;


                                } else {
                                    if (heading > adjHeading - 180 && heading < adjHeading)
                                        orientationIndex = 1;
                                    else
                                        orientationIndex = 0;

                                }

                                if (lastIndex != orientationIndex) {
                                    CountHolder r = new CountHolder();
                                    r.count = orientationIndex;
                                    EventBus.getDefault().post(r);
                                    lastIndex = orientationIndex;
                                }

                            } else {
                                int orientationIndex;
                                // 2 when the device's -pitch in degrees is above the target pitch,
                                // otherwise 3.
                                double actualPitch = Math.toDegrees(-pitch);
                                if (actualPitch > pt.x) {
                                    orientationIndex = 2;
                                } else {
                                    orientationIndex = 3;

                                }
                                if (lastIndex != orientationIndex) {
                                    CountHolder r = new CountHolder();
                                    r.count = orientationIndex;

                                    EventBus.getDefault().post(r);
                                    lastIndex = orientationIndex;
                                }
                            }

                            lastMoveTime = System.currentTimeMillis();
                        }
                    }


                    // 500 ms after alignment was lost, a change of more than 10 degrees in pitch
                    // or yaw since that moment posts a Placeholder. Each loss is checked only
                    // once.
                    if (speedTesting) {
                        if (System.currentTimeMillis() - speedTimeStamp > 500) {
                            if (Math.abs(Math.toDegrees(pitch) - Math.toDegrees(lastPitch)) > 10 || Math.abs(Math.toDegrees(yaw) - Math.toDegrees(lastYaw)) > 10) {
                                EventBus.getDefault().post(new Placeholder());
                            }
                            speedTesting = false;
                        }

                    }
                    try {
                        // Paces the loop at about 50 checks a second.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }


        }

    }

    /**
     * One task per JPEG, queued on the save thread in arrival order.
     */
    private class SaveTask implements Runnable {

        byte[] jpegData;
        int index;

        public SaveTask(byte[] data, int currIndex) {

            jpegData = data;
            index = currIndex;


        }

        @Override
        public void run() {
            synchronized (this) {
                PhotoInfo photoInfo = null;
                synchronized (lock) {
                    // Looked up under lock. If the record has since been removed by
                    // removeLastPhoto or a clear, the slot is out of range and nothing is saved.
                    if (index > -1 && index < photos.size()) {
                        if (photos.get(index) != null) {
                            photoInfo = photos.get(index);
                        }
                    }
                }


                if (null != photoInfo) {
                    String pictureFileNameStr = cacheDir + File.separator + photoInfo.fileName + ".jpg";
                    photoInfo.picturePath = pictureFileNameStr;
                    int typdIndex = ImageUtil.orientationToIndex(displayRotation);
                    int dataLength = jpegData.length;
                    // The native stitcher writes the JPEG to the cache path using the picture size
                    // and the orientation index.
                    AppStitch.getInstance().setImage(pictureFileNameStr, pictureWidth, pictureHeight, jpegData, dataLength, typdIndex);


                    if (null != shootView) {
                        String path = photoInfo.picturePath;
                        // Decoded at half the view size for the 3D preview; the bitmap is recycled
                        // right after being handed to the engine.
                        Bitmap bmp = BitmapUtil.decodeSampledBitmap(path, shootView.getEngine().getViewWidth() / 2, shootView.getEngine().getViewHeight() / 2);
                        if (null != bmp) {

                            float[] ary = photoInfo.viewMatrix.clone();
                            shootView.getEngine().addPanoramaImage(bmp, ary);

                            bmp.recycle();
                        }
                    }
                    // Back to the normal state after the save, so the view leaves the shooting
                    // state only once the file exists.
                    photoInfo.saved = true;
                    IndexHolder holder2 = new IndexHolder();
                    holder2.index = 0;
                    EventBus.getDefault().post(holder2);
                    if (null != shootView) {
                        shootView.setNormalState();
                    }


                    ShootTask shootTask = new ShootTask();
                    shootTask.path = photoInfo.picturePath;
                    shootTask.index = index;
                    shootTask.gyro = photoInfo.yawDegree;

                    float[] matrices = photoInfo.viewMatrix;
                    matrices = matrices.clone();

                    // Upper-left 3x3 of the 4x4 view matrix: elements 0-2, 4-6 and 8-10, dropping
                    // the fourth value of each group and the last group.
                    float[] m33 = new float[9];

                    m33[0] = matrices[0];
                    m33[1] = matrices[1];
                    m33[2] = matrices[2];

                    m33[3] = matrices[4];
                    m33[4] = matrices[5];
                    m33[5] = matrices[6];

                    m33[6] = matrices[8];
                    m33[7] = matrices[9];
                    m33[8] = matrices[10];

                    shootTask.values = m33;
                    shootTask.taskId = taskId;

                    // Copy of the shot data kept in photoQueue so retryStitch can save it to the
                    // database.
                    PicInfo picInfo = new PicInfo();
                    picInfo.setPath(shootTask.path);
                    picInfo.setIndex(shootTask.index);
                    picInfo.setValues( shootTask.values);
                    picInfo.setGyro( shootTask.gyro);
                    synchronized (lock) {
                        photoQueue.getPicInfos().add(picInfo);
                    }
                    // Hands the shot to the stitch queue right after it is saved.
                    ReStitchHelper.submit(shootTask);


                }
            }

        }

    }

    /**
     * Must run before openCamera, which names the cache folder after taskId. It also drops any
     * PicInfos left from an earlier task.
     */
    public void setTask(long startTime, long taskId) {
        this.taskId = taskId;
        this.startTime = startTime;
        photoQueue.getPicInfos().clear();

    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Delivered by EventBus on the main thread once openCamera has registered this object.
     * Coordinates and poiLocation (address followed by street name) are set right away. poiName is
     * filled later, when the reverse geocode answers with the name of the first entry in
     * result.pois, so retryStitch may still see it as null. Geocode errors are ignored.
     */
    public void onEventMainThread(FrameHolder event) {
        this.latitude = event.frame.getLatitude();
        this.longitude = event.frame.getLongitude();

        ResponseListener<JSONObject> reverseGeoCodeListener = new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jSONObject) {


                try {
                    // The first POI is read as a string and parsed again as a JSON object to read
                    // its name.
                    String result = jSONObject.getJSONObject("result").getJSONArray("pois").getString(0);
                    JSONObject jsonObject = new JSONObject(result);
                    PanoCapture.this.poiName = jsonObject.getString("name");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {

            }
        };
        PaiApi.getInstance().reverseGeocode(latitude, longitude, reverseGeoCodeListener);

        poiLocation = event.frame.getAddress() + event.frame.getStreetName();
    }

    /**
     * Formats with the default locale and time zone and strips the spaces, colons and dashes,
     * leaving 14 digits in year-month-day-hour-minute-second order.
     */
    public String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = format.format(new Date(time));
        str = str.replace(" ", "").replace(":", "").replace("-", "");
        return str;
    }

}
