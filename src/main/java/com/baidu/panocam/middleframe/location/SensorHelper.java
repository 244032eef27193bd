/*
 * Wraps a rotation-vector sensor so callers can start and stop it and read its rotation matrix,
 * orientation angles and accuracy flag. When the device does not support the sensor, start posts a
 * BlankHolder on the default EventBus and returns false instead of throwing.
 */
package com.baidu.panocam.middleframe.location;

import de.greenrobot.event.EventBus;

import android.hardware.SensorManager;

import com.baidu.NativeSensorLib.RotationVectorSensor;
import com.baidu.NativeSensorLib.UnsupportedDeviceException;
import com.baidu.panocam.app.event.BlankHolder;

public class SensorHelper {
	private RotationVectorSensor sensor;

	public SensorHelper(SensorManager sm, int delayUs) {
		sensor = new RotationVectorSensor(sm, delayUs);
	}
	
	/**
	 * Same as the two-argument form, then attaches the listener that the sensor reports to.
	 */
	public SensorHelper(SensorManager sm, int delayUs, RotationVectorSensor.RotationListener listener) {
		this(sm, delayUs);
		sensor.setListener(listener);
	}
	
	public boolean start() {
		boolean result = true;
		
		try {
			sensor.start();
		} catch (UnsupportedDeviceException e) {
			EventBus.getDefault().post(new BlankHolder());
			result = false;
		}
		
		return result;
	}
	
	public void stop() {
		sensor.stop();
	}
	
	public float[] getMatrix() {
		return this.sensor.getRotationMatrix();
	}
	
	public float[] getAngles() {
		return sensor.getOrientation();
	}
	
	/**
	 * True once the sensor reports that its readings are accurate.
	 */
	public boolean isReady() {
		boolean result = false;
		result = sensor.isAccurate();
		
		return result;
	}
}
