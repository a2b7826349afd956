/*
 * Sets up a live wallpaper that plays the sample.mxe resource beside this class. It builds the
 * setting in onCreate, with the sensor service and a LoggingCallback, and passes it to the base
 * service.
 */
package com.syvito.android_jni.mx.example;

import android.hardware.SensorManager;

import com.syvito.android_jni.mx.LoggingCallback;
import com.syvito.android_jni.mx.MatrixEngineSetting;
import com.syvito.android_jni.mx.MatrixEngineWallpaperService;

/**
 * Example live wallpaper: plays the sample content shipped beside it.
 */
public class ExampleWallpaperService extends MatrixEngineWallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		MatrixEngineSetting setting = new MatrixEngineSetting();
		setting.filename = ExampleWallpaperService.class.getResource("sample.mxe").getPath();
		setting.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setting.callback = new LoggingCallback();
		// The setting must be in place before onCreateEngine is called, because without it the
		// base service returns no engine.
		setMatrixEngineSetting(setting);
	}
}
