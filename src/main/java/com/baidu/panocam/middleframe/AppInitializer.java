package com.baidu.panocam.middleframe;

import android.hardware.Camera;

import com.baidu.common.util.PreferenceUtil;
import com.baidu.panocam.middleframe.util.ImageUtil;

/**
 * Camera probe: finds the back camera, opens it once and stores what the capture screen reads
 * (has_backcam, can_use_camera, the picture and preview sizes and the two view angles), then sets
 * the flag StartActivity waits for.
 */
public class AppInitializer {

    /** Returns whether the back camera could be opened. */
    public static synchronized boolean probeCamera() {
        boolean canUse = false;
        int backId = -1;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backId = i;
                    break;
                }
            }
        } catch (RuntimeException e) {
            backId = -1;
        }
        PreferenceUtil.putBoolean("has_backcam", backId >= 0);
        if (backId >= 0) {
            Camera camera = null;
            try {
                camera = Camera.open(backId);
                Camera.Parameters params = camera.getParameters();
                int[] picture = ImageUtil.pickDefaultSize(params.getSupportedPictureSizes());
                PreferenceUtil.putInt("PARA_WIDTH_1_1", picture[0]);
                PreferenceUtil.putInt("PARA_HEIGHT", picture[1]);
                int[] preview = ImageUtil.pickDefaultSize(params.getSupportedPreviewSizes());
                PreferenceUtil.putInt("PREVIEW_WIDTH", preview[0]);
                PreferenceUtil.putInt("PREVIEW_HEIGHT", preview[1]);
                // The capture code takes the smaller angle as horizontal and the larger as vertical.
                float h = params.getHorizontalViewAngle();
                float v = params.getVerticalViewAngle();
                PreferenceUtil.put("cam_fovx", Math.min(h, v));
                PreferenceUtil.put("cam_fovy_1_1", Math.max(h, v));
                canUse = true;
            } catch (RuntimeException e) {
                canUse = false;
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
            PreferenceUtil.putBoolean("can_use_camera", canUse);
        }
        // The key StartActivity's PreferenceHelper.isInitFinished("") reads.
        PreferenceUtil.putBoolean("", true);
        return canUse;
    }
}
