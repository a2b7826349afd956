package com.syvito.android_jni.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MatrixEngineViewTest extends EngineTestBase {

	private MatrixEngineView show(MatrixEngineSetting setting) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixEngineView view = new MatrixEngineView(activity, setting);
		activity.setContentView(view);
		return view;
	}

	private static MatrixEngineGLView glView(MatrixEngineView view) {
		return (MatrixEngineGLView) view.getChildAt(0);
	}

	private void newSurface(MatrixEngineView view, int width, int height) {
		glView(view).onSurfaceCreated(gl, null);
		glView(view).onSurfaceChanged(gl, width, height);
	}

	/** A touch event with pointers given as id, x, y. */
	private static MotionEvent touch(long time, int action, int... pointers) {
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointers[i * 3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i * 3 + 1];
			coords[i].y = pointers[i * 3 + 2];
		}
		return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static int pointer(int action, int index) {
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void runsTheContentUntilItFinishes() throws IOException {
		MatrixEngineView view = show(setting("480 320 3"));

		newSurface(view, 480, 320);
		for (int i = 0; i < 5; i++) {
			glView(view).onDrawFrame(gl);
		}

		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 480x320",
				"enterFrame", "exitFrame", "enterFrame", "exitFrame", "enterFrame", "exitFrame",
				"enterFrame", "finished 0"), callback.calls);
	}

	@Test
	public void missingContentOpensNothingAndFramesWait() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		setting.filename = folder.getRoot() + "/missing";
		MatrixEngineView view = show(setting);

		newSurface(view, 480, 320);
		glView(view).onDrawFrame(gl);
		glView(view).onDrawFrame(gl);

		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 480x320"), callback.calls);
	}

	@Test
	public void aNewSurfaceReloadsOrRestoresAsTextureRestoreModeSays() throws IOException {
		int[] modes = { MatrixEngineSetting.TRM_CONTENTS_RELOAD, MatrixEngineSetting.TRM_FROM_MEMORY,
				MatrixEngineSetting.TRM_DO_NOTHING };
		String[] expected = { "[open, close, open]", "[open, restoreTexture]", "[open]" };
		for (int i = 0; i < modes.length; i++) {
			MatrixEngineSetting setting = setting("480 320 3");
			setting.textureRestoreMode = modes[i];
			MatrixEngineView view = show(setting);
			RecordingJniLib engine = RecordingJniLib.install(view, setting);

			newSurface(view, 480, 320);
			newSurface(view, 480, 320);

			assertEquals(expected[i], engine.calls.toString());
		}
	}

	@Test
	public void scalingOffPinsBothLayersAtTheContentSize() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		setting.textMode = MatrixEngineSetting.TEXTMODE_ROTATABLE;
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);

		for (int i = 0; i < 2; i++) {
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) view.getChildAt(i).getLayoutParams();
			assertEquals("480x320 at 0,0", layout.width + "x" + layout.height + " at " + layout.x + "," + layout.y);
		}
		assertTrue(view.getChildAt(1) instanceof MatrixEngine2DView);
		newSurface(view, 480, 320);
		assertEquals("[open]", engine.calls.toString());
	}

	@Test
	public void fixedAspectRatioFitsTheContentAndTellsTheEngine() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		setting.scalingMode = MatrixEngineSetting.SCALING_FIXED_ASPECT_RATIO;
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);

		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 600);
		newSurface(view, 800, 600);

		AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) glView(view).getLayoutParams();
		assertEquals("800x533 at 0,0", layout.width + "x" + layout.height + " at " + layout.x + "," + layout.y);
		assertEquals("[open, scaling 1 800x600]", engine.calls.toString());
	}

	@Test
	public void maxMultiTouchPicksTheGLView() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		assertTrue(glView(show(setting)) instanceof MatrixEngineGLView1_6);
		setting.maxMultiTouch = 2;
		assertTrue(glView(show(setting)) instanceof MatrixEngineGLView2_0);
	}

	@Test
	public void onePointerReachesTheEngineAsMouseZero() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);

		glView(view).dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0, 10, 20));
		glView(view).dispatchTouchEvent(touch(10, MotionEvent.ACTION_MOVE, 0, 15, 25));
		glView(view).dispatchTouchEvent(touch(20, MotionEvent.ACTION_UP, 0, 15, 25));

		assertEquals("[move 10,20 0, down 0, move 15,25 0, up 0]", engine.calls.toString());
	}

	@Test
	public void eachPointerBelowMaxMultiTouchReachesTheEngineUnderItsId() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		setting.maxMultiTouch = 2;
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);
		MatrixEngineGLView glView = glView(view);

		glView.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0, 10, 10));
		glView.dispatchTouchEvent(touch(1, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 10, 10, 1, 30, 30));
		glView.dispatchTouchEvent(touch(2, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 0, 10, 10, 1, 30, 30, 2, 50, 50));
		glView.dispatchTouchEvent(touch(3, MotionEvent.ACTION_MOVE, 0, 11, 11, 1, 31, 31, 2, 51, 51));
		glView.dispatchTouchEvent(touch(4, pointer(MotionEvent.ACTION_POINTER_UP, 2), 0, 11, 11, 1, 31, 31, 2, 51, 51));
		glView.dispatchTouchEvent(touch(5, pointer(MotionEvent.ACTION_POINTER_UP, 1), 0, 11, 11, 1, 31, 31));
		glView.dispatchTouchEvent(touch(6, MotionEvent.ACTION_UP, 0, 11, 11));

		assertEquals("[move 10,10 0, down 0, move 30,30 1, down 1, move 11,11 0, move 31,31 1, up 1, up 0]",
				engine.calls.toString());
	}

	@Test
	public void gestureCommandTurnsFlingsAndTapsIntoGestureEvents() throws IOException {
		MatrixEngineSetting setting = setting("480 320 3");
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);
		MatrixEngineGLView glView = glView(view);

		assertFalse(engine.embeddedSetState(MatrixEngineJniLib.ExCommand_Gesture, 1));
		idle();
		glView.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0, 10, 20));
		glView.dispatchTouchEvent(touch(10, MotionEvent.ACTION_MOVE, 0, 110, 20));
		glView.dispatchTouchEvent(touch(20, MotionEvent.ACTION_UP, 0, 210, 20));
		glView.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 0, 40, 50));
		glView.dispatchTouchEvent(touch(1010, MotionEvent.ACTION_UP, 0, 40, 50));
		List<String> gestures = new ArrayList<String>();
		for (String call : engine.calls) {
			if (call.startsWith("gesture")) {
				gestures.add(call.replaceAll("^(gesture \\d+ \\S+ \\S+ \\S+ \\S+) .*$", "$1"));
			}
		}
		assertTrue(gestures.toString(), gestures.contains("gesture " + MatrixEngineJniLib.GestureID_Fling + " 10.0 20.0 210.0 20.0"));
		assertTrue(gestures.toString(), gestures.contains("gesture " + MatrixEngineJniLib.GestureID_SingleTapUp + " 40.0 50.0 0.0 0.0"));

		engine.embeddedSetState(MatrixEngineJniLib.ExCommand_Gesture, 0);
		idle();
		engine.calls.clear();
		glView.dispatchTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 0, 40, 50));
		glView.dispatchTouchEvent(touch(2010, MotionEvent.ACTION_UP, 0, 40, 50));
		assertEquals("[move 40,50 0, down 0, up 0]", engine.calls.toString());
	}

	@Test
	public void pauseClosesTheMessageBoxAndSoundsWaitForTheFirstFrameAfterResume() throws Exception {
		MatrixEngineSetting setting = setting("480 320 3");
		MatrixEngineView view = show(setting);
		RecordingJniLib engine = RecordingJniLib.install(view, setting);
		newSurface(view, 480, 320);
		engine.soundCreateSoundPool(4);
		engine.messageBox("Paused?".getBytes());
		idle();

		view.onPause();
		glView(view).onDrawFrame(gl);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(engine.calls.contains("messageBoxClosed"));
		assertNull(field(engine, "spool"));
		assertFalse(callback.calls.contains("enterFrame"));

		view.onResume();
		assertFalse(engine.calls.contains("resumeSounds"));
		glView(view).onDrawFrame(gl);
		assertTrue(engine.calls.contains("resumeSounds"));
		assertNotNull(field(engine, "spool"));
		assertTrue(callback.calls.contains("enterFrame"));
	}

	@Test
	public void messageBoxShowsTheTextAndOkRestoresTheRenderMode() throws IOException {
		MatrixEngineView view = show(setting("480 320 3"));

		view.jnilib.messageBox("Game over".getBytes(Charset.forName("Shift_JIS")));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game over", shadowOf(dialog).getMessage().toString());
		assertEquals(MatrixEngineView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(MatrixEngineView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

		view.jnilib.messageBox(new byte[] { 0, 'x' });
		idle();
		assertEquals(" ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void textCallsMakeChangeAndRemoveTextViews() throws IOException {
		MatrixEngineView view = show(setting("480 320 3"));
		MatrixEngineJniLib engine = view.jnilib;
		int children = view.getChildCount();

		Object text = engine.textCreate();
		engine.textSetProperty(text, "Score".getBytes(Charset.forName("Shift_JIS")), false, 100, 30, Color.RED, 20, Gravity.LEFT);
		engine.textSetVisible(text, false);
		idle();
		engine.textSetPos(text, 5, 6);
		engine.textSetAlpha(text, 0.2f);
		idle();
		TextView view0 = (TextView) view.getChildAt(children);
		AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) view0.getLayoutParams();
		assertEquals("Score", view0.getText().toString());
		assertEquals(Color.RED, view0.getCurrentTextColor());
		assertEquals("100x30 at 5,6", layout.width + "x" + layout.height + " at " + layout.x + "," + layout.y);
		assertEquals(View.INVISIBLE, view0.getVisibility());
		assertEquals(0.2f, view0.getAlpha(), 0.001f);

		// Changes made and undone before the handler runs end where the engine left them.
		engine.textSetPos(text, 50, 60);
		engine.textSetPos(text, 5, 6);
		engine.textSetVisible(text, true);
		engine.textSetVisible(text, false);
		idle();
		assertEquals("5,6", layout.x + "," + layout.y);
		assertEquals(View.INVISIBLE, view0.getVisibility());

		engine.textDelete(text);
		idle();
		assertEquals(children, view.getChildCount());

		assertEquals(4, engine.textGetFontWidth(20, false, new byte[0]));
		assertTrue(engine.textGetFontWidth(20, false, "WWWW".getBytes()) > engine.textGetFontWidth(20, false, "W".getBytes()));
	}

	@Test
	public void rotatableTextIsDrawnByThe2DViewThatRotatesAndScales() throws Exception {
		MatrixEngineSetting setting = setting("480 320 3");
		setting.textMode = MatrixEngineSetting.TEXTMODE_ROTATABLE;
		MatrixEngineView view = show(setting);
		MatrixEngineJniLib engine = view.jnilib;
		MatrixEngine2DView layer = (MatrixEngine2DView) view.getChildAt(1);

		MatrixEngine2DView.TextData text = (MatrixEngine2DView.TextData) engine.textCreate();
		engine.textSetProperty(text, "Hi".getBytes(Charset.forName("UTF-16LE")), true, 100, 30, 0x80ff0000, 20, 1);
		engine.textSetPos(text, 5, 6);
		engine.textSetVisible(text, true);
		assertEquals("Hi", text.text);
		assertEquals(Paint.Align.CENTER, text.paint.getTextAlign());
		assertEquals(6 - (int) text.paint.getFontMetrics().ascent, text.posY);
		assertTrue(text.visible);
		engine.textSetAlpha(text, 0.2f);
		List<Integer> drawnAlpha = new ArrayList<>();
		layer.onDraw(new Canvas() {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				drawnAlpha.add(paint.getAlpha());
			}
		});
		assertEquals(Arrays.asList(0x80 * 51 / 255), drawnAlpha);
		assertEquals(0x80ff0000, text.paint.getColor());

		engine.embeddedSetIntArray(MatrixEngineJniLib.ExCommand_TextRotate, new int[] { 900000, 0 });
		assertEquals(90f, field(layer, "deg"));
		engine.mxeScalingChanged(1.5f, 2f);
		assertEquals("1.5 2.0", field(layer, "scaleX") + " " + field(layer, "scaleY"));

		engine.textDelete(text);
		assertFalse(((List<?>) field(layer, "textList")).contains(text));
	}

	@Test
	public void textureIdsSetThroughTheViewComeBackFromTheEngine() throws IOException {
		MatrixEngineView view = show(setting("480 320 3"));
		newSurface(view, 480, 320);

		view.setTextureId(MatrixEngineView.CASTTYPE_TEXTURE, 3, 42);

		assertEquals(42, view.getTextureId(MatrixEngineView.CASTTYPE_TEXTURE, 3));
		assertEquals(0, view.getTextureId(MatrixEngineView.CASTTYPE_BITMAP, 3));
	}
}
