/*
 * Tracks device rotation through a native component and magnetic-field accuracy through the
 * Android sensor service. start first checks that a rotation vector sensor exists, then hands
 * JNIRotationVector a direct 16-float buffer plus the shared lock, then registers for magnetic
 * field events; stop undoes both only after a successful start. getRotationMatrix and
 * getOrientation copy the buffer under that lock, rotate the copy 90 degrees about x and invert
 * it. Accuracy reports flip the accurate flag, and the listener hears only the transitions.
 */
package com.baidu.NativeSensorLib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Rotation Vector Sensor
 */
public class RotationVectorSensor implements SensorEventListener {
  private static final float[] IDENTITY_MATRIX = new float[] {
          1, 0, 0, 0,
          0, 1, 0, 0,
          0, 0, 1, 0,
          0, 0, 0, 1
  };

  public interface RotationListener {
    void onReliable();

    void onUnreliable();
  }

  private float[] rotationMatrix;
  private FloatBuffer rotationBuffer;
  /**
   * Passed to native code in Start; readers copy the buffer only while holding it.
   */
  protected final Object lock = new Object();
  private boolean accurate;
  private SensorManager sensorManager;
  private boolean started;
  private float[] quaternion;
  private int remapX = SensorManager.AXIS_X, remapY = SensorManager.AXIS_Z;
  private RotationListener listener;

  /**
   * Chooses an axis pair for the given Surface rotation; any other value keeps the X and Z
   * defaults from the field initializer.
   */
  public RotationVectorSensor(SensorManager sm, int screenRotation) {
    if (screenRotation == Surface.ROTATION_0) {
      remapX = SensorManager.AXIS_X;
      remapY = SensorManager.AXIS_Z;
    } else if (screenRotation == Surface.ROTATION_90) {
      remapX = SensorManager.AXIS_Z;
      remapY = SensorManager.AXIS_MINUS_X;
    } else if (screenRotation == Surface.ROTATION_180) {
      remapX = SensorManager.AXIS_MINUS_X;
      remapY = SensorManager.AXIS_MINUS_Z;
    } else if (screenRotation == Surface.ROTATION_270) {
      remapX = SensorManager.AXIS_MINUS_Z;
      remapY = SensorManager.AXIS_X;
    }

    // 16 floats at 4 bytes each; a direct buffer in native byte order is one that JNI code can
    // address in place without copying.
    ByteBuffer bbRM = ByteBuffer.allocateDirect(4 * 16);
    bbRM.order(ByteOrder.nativeOrder());
    rotationBuffer = bbRM.asFloatBuffer();

    rotationMatrix = IDENTITY_MATRIX;
    sensorManager = sm;
    accurate = true;
    started = false;
    quaternion = new float[4];
  }

  public void start() throws UnsupportedDeviceException {
    if (!hasRotationVectorSensor())
      throw new UnsupportedDeviceException("Rotation Vector");

    // The native side starts first, then magnetic field updates are requested at the normal rate;
    // started is set only after both calls return, so a thrown exception leaves stop a no-op.
    JNIRotationVector.Start(rotationBuffer, lock);
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);

    started = true;
  }

  public void stop() {
    if (started) {
      JNIRotationVector.Stop();
      sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
      started = false;
    }
  }

  public float[] getRotationMatrix() {
    rotationMatrix = new float[16];
    float[] tempRM = new float[16];
    // Copying under the same lock given to Start yields all 16 values from one snapshot, provided
    // the writer also holds it.
    synchronized (lock) {
      rotationBuffer.position(0);
      rotationBuffer.get(tempRM, 0, 16);
    }
    // NOTE:we rotate 3d coordinate system for 90 degree around the x axis
    Matrix.rotateM(tempRM,0,90f,1,0,0);

    // Writes into the freshly allocated rotationMatrix, so each call returns a new array and
    // earlier results stay unchanged.
    Matrix.invertM(rotationMatrix, 0, tempRM, 0);

    return rotationMatrix;
  }

  public float[] getOrientation() {
    float[] tempRM = new float[16];
    synchronized (lock) {
      rotationBuffer.position(0);
      rotationBuffer.get(tempRM, 0, 16);
    }

    Matrix.rotateM(tempRM,0,90f,1,0,0);

    float[] invertedRM = new float[16];
    Matrix.invertM(invertedRM, 0, tempRM, 0);

    float[] orientation = new float[3];
    // Fills azimuth, pitch and roll, in radians, from the inverted 16-element matrix.
    SensorManager.getOrientation(invertedRM, orientation);

    return orientation;
  }

  public void setListener(RotationListener listener) {
    this.listener = listener;
  }

  // Magnetic field accuracy decides whether the rotation is reliable
  @Override
  public void onSensorChanged(SensorEvent event) {
    // Only a drop to medium or lower accuracy while still accurate is forwarded. For example,
    // accuracy LOW (1) with accurate true calls onUnreliable; later events are then ignored here
    // until the system reports a better accuracy through onAccuracyChanged.
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && event.accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && accurate) {
      onAccuracyChanged(event.sensor, event.accuracy);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      // MEDIUM and HIGH count as reliable, LOW and UNRELIABLE do not; the listener is called only
      // when the state changes, not on every report.
      if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
        if (!accurate && listener != null)
          listener.onReliable();

        accurate = true;
      } else {
        if (accurate && listener != null)
          listener.onUnreliable();

        accurate = false;
      }
    }
  }

  private boolean hasRotationVectorSensor() {
    // Scans every sensor rather than asking for a default one; the first TYPE_ROTATION_VECTOR
    // match is enough.
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor s : sensors) {
      switch (s.getType()) {
        case Sensor.TYPE_ROTATION_VECTOR:
          return true;
      }
    }
    return false;
  }

  public boolean isAccurate() {
    return accurate;
  }
}
