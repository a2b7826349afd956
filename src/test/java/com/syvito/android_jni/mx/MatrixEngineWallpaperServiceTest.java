/*
 * Tests two things about MatrixEngineWallpaperService. It hands out no engine until it has been
 * given a setting. Its engine's renderer runs the content, but frames drawn while the engine is
 * hidden reach nothing.
 */
package com.syvito.android_jni.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.opengl.GLSurfaceView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MatrixEngineWallpaperServiceTest extends EngineTestBase {

	@Test
	public void anEngineNeedsTheSettingFirst() throws Exception {
		MatrixEngineWallpaperService service = Robolectric.setupService(MatrixEngineWallpaperService.class);
		// Without a setting, onCreateEngine answers null rather than an engine.
		assertNull(service.onCreateEngine());

		service.setMatrixEngineSetting(setting("480 320 3"));
		assertNotNull(service.onCreateEngine());
	}

	@Test
	public void theEnginesRendererRunsTheContentAndVisibilityPausesIt() throws Exception {
		MatrixEngineWallpaperService service = Robolectric.setupService(MatrixEngineWallpaperService.class);
		MatrixEngineSetting setting = setting("480 320 3");
		service.setMatrixEngineSetting(setting);
		MatrixEngineWallpaperService.MyEngine engine = (MatrixEngineWallpaperService.MyEngine) service.onCreateEngine();
		RecordingJniLib jnilib = new RecordingJniLib(service, service, setting);
		// The recording lib must be swapped in before the renderer callbacks run, so that "open"
		// and everything after it are recorded.
		engine.jnilib = jnilib;
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(engine, "renderer");

		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		engine.onVisibilityChanged(false);
		renderer.onDrawFrame(gl);
		// There are four calls and not six: the frame drawn while hidden added neither enterFrame
		// nor exitFrame.
		assertEquals(4, callback.calls.size());
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(gl);
		}
		engine.onDestroy();

		// The last of the three visible frames shows enterFrame followed by "finished 0" with no
		// exitFrame. By the time onDestroy returns, "close" has been recorded twice.
		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 800x480",
				"enterFrame", "exitFrame", "enterFrame", "exitFrame", "enterFrame", "exitFrame",
				"enterFrame", "finished 0"), callback.calls);
		assertEquals("[open, resumeSounds, close, close]", jnilib.calls.toString());
	}
}
