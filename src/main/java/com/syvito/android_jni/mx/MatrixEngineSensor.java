/*
 * Bridges device sensors to the engine: each sensor type the engine asks for is registered with
 * SensorManager, and every reading is forwarded to a matching jnilib event. Three arrays, indexed
 * like the sensor list, record which sensors are registered, which were requested and at what
 * rate. This lets onPause drop listeners and onResume restore exactly the requested ones.
 * Orientation readings are also smoothed and classified into screen orientations 0 to 3, and a
 * change is reported only after it holds steady.
 */
package com.syvito.android_jni.mx;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import java.util.Arrays;
import java.util.List;

public class MatrixEngineSensor implements SensorEventListener {

	private SensorManager manager;
	private List<Sensor> sensors;
	/**
	 * registered means a listener is active now; requested means the engine asked for the sensor
	 * and it should come back on resume.
	 */
	private boolean[] registered;
	private boolean[] requested;
	private int[] rates;
	private MatrixEngineJniLib jnilib;


	public MatrixEngineSensor(SensorManager manager, MatrixEngineJniLib jnilib) {

		// With no manager, every field stays null, so each method returns early.
		if(manager == null)
			return;

		this.manager = manager;
		this.jnilib = jnilib;

		sensors = manager.getSensorList(Sensor.TYPE_ALL);

		if(sensors == null || sensors.size() <= 0) {
			sensors = null;
			return;
		}

		registered = new boolean[sensors.size()];
		Arrays.fill(registered, false);

		requested = new boolean[sensors.size()];
		Arrays.fill(requested, false);

		rates = new int[sensors.size()];
		Arrays.fill(rates, 0);
	}

	protected void unregist(int sensorID) {

		if(manager == null || sensors == null)
			return;

		Sensor sensor;

		// Only the first sensor of the matching type in the list is affected.
		for(int i = 0;i < sensors.size();i += 1) {

			sensor = sensors.get(i);
			if(sensor.getType() == sensorID) {
				if(registered[i])
					manager.unregisterListener(this, sensor);
				// Clearing requested as well keeps onResume from registering the sensor again.
				requested[i] = registered[i] = false;
				break;
			}
		}
	}

	protected void release() {

		if(manager == null || sensors == null)
			return;

		manager.unregisterListener(this);
		Arrays.fill(registered, false);
		Arrays.fill(requested, false);
	}

	protected void onPause() {

		if(manager == null || sensors == null)
			return;

		manager.unregisterListener(this);
		// requested is kept, unlike in release, so onResume can restore these sensors.
		Arrays.fill(registered, false);
	}

	protected boolean regist(int sensorID, int rate) {

		if(manager == null || sensors == null)
			return false;

		Sensor sensor;

		for(int i = 0;i < sensors.size();i += 1) {

			sensor = sensors.get(i);
			if(sensor.getType() == sensorID) {

				// An already registered sensor is not registered again, so a new rate is stored
				// but applied only after an onPause and onResume cycle.
				if(!registered[i])
					registered[i] = manager.registerListener(this, sensor, rate);
				requested[i] = true;
				rates[i] = rate;
				// Returns whether registerListener accepted the sensor; an unknown type returns
				// false.
				return registered[i];
			}
		}
		return false;
	}

	protected void onResume() {

		if(manager == null || sensors == null)
			return;

		Sensor sensor;

		for(int i = 0;i < sensors.size();i += 1) {

			sensor = sensors.get(i);
			if(requested[i] && !registered[i])
				registered[i] = manager.registerListener(this, sensor, rates[i]);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * orientationDeg holds smoothed angles, orientationCount is a warm-up counter, orientation is
	 * the last reported value, preOrientation is the current candidate and seqCount counts its
	 * repeats.
	 */
	private float[] orientationDeg = new float[3];
	private int orientationCount = 0;
	private float noiseFact = 0.2f;
	private int orientation = -1;
	private int preOrientation = -1;
	private int seqCount = 0;

	private float[] wm = new float[16];

	private final float[] y_axis = { 0f, -1f, 0f, 0f };
	private final float[] y_axis2 = new float[4];
	private final float[] x_axis = { -1f, 0f, 0f, 0f };
	private final float[] x_axis2 = new float[4];


	public void onSensorChanged(SensorEvent event) {

		switch(event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			jnilib.mxeExEventMagneticFieldChange(event.accuracy,
					event.values[0], event.values[1], event.values[2]);
			break;
		case Sensor.TYPE_LIGHT:
			jnilib.mxeExEventLightChange(event.accuracy,
					event.values[0]);
			break;
		case Sensor.TYPE_ACCELEROMETER:
			jnilib.mxeExEventAccelerometerChange(event.accuracy,
					event.values[0], event.values[1], event.values[2]);
			break;
		case Sensor.TYPE_TEMPERATURE:
			jnilib.mxeExEventTemperatureChange(event.accuracy,
					event.values[0]);
			break;
		case Sensor.TYPE_PROXIMITY:
			jnilib.mxeExEventProximityChange(event.accuracy,
					event.values[0]);
			break;
		case Sensor.TYPE_ORIENTATION:
			jnilib.mxeExEventDeviceOrientationChange(event.accuracy,
					event.values[0], event.values[1], event.values[2]);
			// The first reading only resets the state; its values are not blended in.
			if(orientationCount == 0) {
				orientationDeg[2] = orientationDeg[1] = orientationDeg[0] = 0f;
				seqCount = 0;
				orientation = -1;
				preOrientation = -1;
			} else {
				// Exponential smoothing with weight 0.2: an old value of 0 and a reading of 90
				// give 18.
				orientationDeg[0] = orientationDeg[0] * (1f - noiseFact) + event.values[0] * noiseFact;
				orientationDeg[1] = orientationDeg[1] * (1f - noiseFact) + event.values[1] * noiseFact;
				orientationDeg[2] = orientationDeg[2] * (1f - noiseFact) + event.values[2] * noiseFact;
			}
			// With noiseFact 0.2, counts 0 to 4 stop here, so classification starts at the sixth
			// reading and the count then stays at 5.
			if(orientationCount * noiseFact < 1.0f) {
				orientationCount += 1;
				break;
			}
			// Builds a rotation from the three smoothed angles about z, x and y, then rotates the
			// reference axes -Y and -X.
			Matrix.setIdentityM(wm, 0);
			Matrix.rotateM(wm, 0, orientationDeg[0], 0f, 0f, 1f);
			Matrix.rotateM(wm, 0, orientationDeg[1], 1f, 0f, 0f);
			Matrix.rotateM(wm, 0, orientationDeg[2], 0f, 1f, 0f);

			Matrix.multiplyMV(y_axis2, 0, wm, 0, y_axis, 0);
			Matrix.multiplyMV(x_axis2, 0, wm, 0, x_axis, 0);
			int orientationNew = 0;
			// The axis whose z component has the larger magnitude wins, and its sign picks between
			// 0 and 2 or between 3 and 1. Example: y 0.7 and x 0.2 give 0. A tie goes to 0 or 2.
			if(y_axis2[2] > 0f) {
				if(x_axis2[2] > 0f) {
					if(x_axis2[2] <= y_axis2[2])
						orientationNew = 0;
					else
						orientationNew = 3;
				} else {
					if(-x_axis2[2] <= y_axis2[2])
						orientationNew = 0;
					else
						orientationNew = 1;
				}
			} else {
				if(x_axis2[2] > 0f) {
					if(x_axis2[2] <= -y_axis2[2])
						orientationNew = 2;
					else
						orientationNew = 3;
				} else {
					if(-x_axis2[2] <= -y_axis2[2])
						orientationNew = 2;
					else
						orientationNew = 1;
				}
			}
			// A new candidate restarts the count, so it must repeat; it is reported on its seventh
			// consecutive reading, and only if it differs from the last report.
			if(preOrientation != orientationNew) {
				seqCount = 0;
				preOrientation = orientationNew;
				break;
			}
			seqCount += 1;
			if(seqCount <= 5)
				break;
			if(orientation != orientationNew) {
				orientation = orientationNew;
				jnilib.mxeExEventScreenOrientationChange(orientation);
			}
			break;
		}
	}
}
