package com.syvito.android_jni.mx;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubGL;

@RunWith(RobolectricTestRunner.class)
public class MatrixEngineViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final LoggingCallback callback = new LoggingCallback();
	private final GL10 gl = StubGL.create();

	private MatrixEngineSetting setting(String content) throws IOException {
		File file = folder.newFile();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
		MatrixEngineSetting setting = new MatrixEngineSetting();
		setting.filename = file.getPath();
		setting.callback = callback;
		setting.tempPath = folder.newFolder().getPath();
		setting.appDocumentsPath = folder.newFolder().getPath();
		return setting;
	}

	private MatrixEngineView show(MatrixEngineSetting setting) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixEngineView view = new MatrixEngineView(activity, setting);
		activity.setContentView(view);
		return view;
	}

	@Test
	public void runsTheContentUntilItFinishes() throws IOException {
		MatrixEngineView view = show(setting("480 320 3"));
		MatrixEngineGLView glView = (MatrixEngineGLView) view.getChildAt(0);

		glView.onSurfaceCreated(gl, null);
		glView.onSurfaceChanged(gl, 480, 320);
		for (int i = 0; i < 5; i++) {
			glView.onDrawFrame(gl);
		}

		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 480x320",
				"enterFrame", "exitFrame", "enterFrame", "exitFrame", "enterFrame", "exitFrame",
				"enterFrame", "finished 0"), callback.calls);
	}
}
