/*
 * Drives ExampleActivity through Robolectric. It calls the GL renderer callbacks by hand with a
 * no-op GL, sends one tap, then pauses and resumes, and draws frames until the content reports it
 * has finished. It then does the same for ExampleWallpaperService's engine, covering creation,
 * surface setup, hiding and showing, and destroy. Each step is announced through
 * LoggingCallback.LOG.
 */
package com.syvito.android_jni.mx.example;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import com.syvito.android_jni.mx.LoggingCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubGL;

/**
 * Runs the example with Robolectric as the Android host, doing the host's part: the GL thread's
 * calls into the renderers (with the stand-in GL), one touch, pause and resume, and the
 * wallpaper engine's creation, surface and visibility.
 * mvn -B test -Dtest=ExampleRun [-Dcontent=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	private final GL10 gl = StubGL.create();

	private static void say(String line) {
		LoggingCallback.LOG.println("example: " + line);
	}

	@Test
	public void run() throws Exception {
		// Defaults to the sample.mxe resource that sits beside this class. The -Dcontent property
		// overrides it.
		String content = System.getProperty("content", ExampleRun.class.getResource("sample.mxe").getPath());
		say("starting the activity with " + content);
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class,
				new Intent().putExtra(ExampleActivity.EXTRA_CONTENT, content)).setup();
		// Child 0 of the MatrixEngineView is the GL view, and that view is itself the renderer.
		View glView = activity.get().view.getChildAt(0);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) glView;

		say("surface created and changed");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 320);
		renderer.onDrawFrame(gl);

		say("touch at 100,50");
		// A down and an up at the same point, with event times 0 and 50, so they form a tap rather
		// than a drag.
		glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		glView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 50, 0));

		say("pause");
		activity.pause();
		// This frame is drawn while paused, to exercise the paused path.
		renderer.onDrawFrame(gl);
		say("resume");
		activity.resume();

		// This is the callback's own list, read live, so each loop check sees the frames drawn so
		// far.
		List<String> calls = activity.get().callback.calls;
		// until the content ends; content that never opened has no frames to wait for
		for (int frame = 0; frame < 3000 && calls.contains("enterFrame") && !calls.get(calls.size() - 1).startsWith("finished"); frame++) {
			renderer.onDrawFrame(gl);
		}
		activity.pause().stop().destroy();

		say("starting the wallpaper service");
		ExampleWallpaperService service = Robolectric.setupService(ExampleWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		say("wallpaper engine created: " + engine);
		// getDeclaredField searches only the engine's own runtime class, so this works only while
		// renderer is declared there and not in a superclass.
		Field field = engine.getClass().getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(engine);
		say("wallpaper surface created and changed");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		say("wallpaper hidden and shown");
		engine.onVisibilityChanged(false);
		// Hidden and then shown again with no frame drawn in between.
		engine.onVisibilityChanged(true);
		renderer.onDrawFrame(gl);
		engine.onDestroy();
		service.onDestroy();
	}
}
