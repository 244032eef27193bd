// Stand-in for the phone's camera device: one back camera with view angles and the host's picture sizes; each shot is a JPEG coloured by where the phone points at that moment, its callbacks posted to the main looper.
package com.baidu.shadow;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject
    private Camera realObject;
    private SensorManager sensors;
    /** Android's rotation matrix of the latest rotation-vector reading; upright and level until one comes. */
    private final float[] pose = {1, 0, 0, 0, 0, -1, 0, 1, 0};
    private final SensorEventListener poseListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (pose) {
                SensorManager.getRotationMatrixFromVector(pose, event.values);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        p.set("horizontal-view-angle", "62");
        p.set("vertical-view-angle", "48");
        return p;
    }

    /** The preview follows the phone's pose from the rotation-vector sensor, when it has one. */
    @Implementation
    protected void startPreview() {
        super.startPreview();
        sensors = (SensorManager) ActivityThread.currentApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            sensors.registerListener(poseListener, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Implementation
    protected void release() {
        super.release();
        if (sensors != null) {
            sensors.unregisterListener(poseListener);
        }
    }

    /** Shoots where the back of the phone points now: hue by heading, brightness by pitch (level 0.55, up brighter). */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        double pitch, heading;
        synchronized (pose) {
            pitch = Math.toDegrees(Math.asin(-pose[8]));
            heading = Math.toDegrees(Math.atan2(-pose[2], -pose[5]));
        }
        byte[] data = jpeg(Color.getHSBColor((float) heading / 360, 0.8f, (float) (0.55 + pitch / 200)), 48, 64);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realObject);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, realObject);
            }
        });
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(Color color, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
