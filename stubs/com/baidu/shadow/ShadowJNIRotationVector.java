// Stand-in for the native rotation-vector library: copies Android's rotation-vector sensor into the shared buffer.
package com.baidu.shadow;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.FloatBuffer;

@Implements(className = "com.baidu.NativeSensorLib.JNIRotationVector")
public class ShadowJNIRotationVector {
    private static SensorManager sensorManager;
    private static SensorEventListener listener;

    /**
     * Keeps writing the 16-float row-major rotation matrix of each rotation-vector reading into
     * the buffer, under lock, until Stop.
     */
    @Implementation
    protected static synchronized void Start(Buffer rotationBuffer, final Object lock) {
        Stop();
        final FloatBuffer target = (FloatBuffer) rotationBuffer;
        sensorManager = (SensorManager) ActivityThread.currentApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            return;
        }
        listener = new SensorEventListener() {
            private final float[] matrix = new float[16];

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                    return;
                }
                SensorManager.getRotationMatrixFromVector(matrix, event.values);
                synchronized (lock) {
                    target.position(0);
                    target.put(matrix, 0, 16);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected static synchronized void Stop() {
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
    }
}
