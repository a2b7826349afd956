/*
 * Reads a content path from the intent's "content" extra and puts it in a MatrixEngineSetting,
 * together with the sensor service and a LoggingCallback. It then shows that setting in a
 * MatrixEngineView. Key presses and pause and resume are handed to the view, and the callback
 * stays reachable so a caller can read what the engine reported.
 */
package com.syvito.android_jni.mx.example;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvito.android_jni.mx.LoggingCallback;
import com.syvito.android_jni.mx.MatrixEngineSetting;
import com.syvito.android_jni.mx.MatrixEngineView;

/**
 * Example app: shows the content named by the intent's "content" extra in a MatrixEngineView.
 */
public class ExampleActivity extends Activity {

	public static final String EXTRA_CONTENT = "content";

	/**
	 * Package-visible, so ExampleRun can read callback.calls after driving the activity.
	 */
	final LoggingCallback callback = new LoggingCallback();
	MatrixEngineView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MatrixEngineSetting setting = new MatrixEngineSetting();
		// Without the extra this is null, and the view gets no filename.
		setting.filename = getIntent().getStringExtra(EXTRA_CONTENT);
		setting.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setting.callback = callback;
		view = new MatrixEngineView(this, setting);
		setContentView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed by returning true, including keys the system would otherwise
		// handle.
		view.eventKeyDown(keyCode, event.getUnicodeChar());
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		view.eventKeyUp(keyCode, event.getUnicodeChar());
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The view is paused after the activity's own pause has run.
		view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}
}
