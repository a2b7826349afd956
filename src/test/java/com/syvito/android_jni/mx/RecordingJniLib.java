/*
 * Wraps each engine-facing call of MatrixEngineJniLib so that it appends one text line to calls
 * and then delegates to the superclass unchanged. A test can then compare calls with an expected
 * list, in order. install builds one for an existing MatrixEngineView and points both the view and
 * its GL child at it, so every later call goes through the recorder.
 */
package com.syvito.android_jni.mx;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A MatrixEngineJniLib that records what it forwards to the engine, as a line a call, then
 * forwards it. install() puts one in place of the one a MatrixEngineView built.
 */
public class RecordingJniLib extends MatrixEngineJniLib {

	/**
	 * A synchronized list, so appends made on a render thread and reads made by the test are not
	 * interleaved mid-operation.
	 */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public RecordingJniLib(Context context, Object owner, MatrixEngineSetting setting) {
		super(context, owner, setting);
	}

	/**
	 * Expects child 0 of the view to be a MatrixEngineGLView. When textMode is TEXTMODE_ROTATABLE
	 * it also expects child 1 to be a MatrixEngineTextLayer. Otherwise a fresh
	 * MatrixEngineTextLayerDefault is built for the view.
	 */
	public static RecordingJniLib install(MatrixEngineView view, MatrixEngineSetting setting) {
		RecordingJniLib jnilib = new RecordingJniLib(view.getContext(), view, setting);
		jnilib.setTextLayer(setting.textMode == MatrixEngineSetting.TEXTMODE_ROTATABLE
				? (MatrixEngineTextLayer) view.getChildAt(1) : new MatrixEngineTextLayerDefault(view));
		// Both references are replaced, so calls from the view and from the GL view are recorded
		// alike.
		view.jnilib = jnilib;
		((MatrixEngineGLView) view.getChildAt(0)).jnilib = jnilib;
		return jnilib;
	}

	@Override
	protected int mxeOpen(String fname, Object view) {
		calls.add("open");
		return super.mxeOpen(fname, view);
	}

	@Override
	protected void mxeClose() {
		calls.add("close");
		super.mxeClose();
	}

	@Override
	protected void mxeRestoreTexture() {
		calls.add("restoreTexture");
		super.mxeRestoreTexture();
	}

	@Override
	protected void mxeSetScalingParams(int mode, int screenWidth, int screenHeight) {
		// For example, mode 1 on a 480 by 320 screen is recorded as "scaling 1 480x320".
		calls.add("scaling " + mode + " " + screenWidth + "x" + screenHeight);
		super.mxeSetScalingParams(mode, screenWidth, screenHeight);
	}

	@Override
	protected void mxeEventMouseMove(int x, int y, int mouseID) {
		// The line has the form "move x,y id", so a move to 100,50 by mouse 0 reads "move 100,50
		// 0".
		calls.add("move " + x + "," + y + " " + mouseID);
		super.mxeEventMouseMove(x, y, mouseID);
	}

	@Override
	protected void mxeEventMouseDown(int mouseID) {
		calls.add("down " + mouseID);
		super.mxeEventMouseDown(mouseID);
	}

	@Override
	protected void mxeEventMouseUp(int mouseID) {
		calls.add("up " + mouseID);
		super.mxeEventMouseUp(mouseID);
	}

	@Override
	protected void mxeExEventGesture(int id, float v1, float v2, float v3, float v4, float v5, float v6) {
		calls.add("gesture " + id + " " + v1 + " " + v2 + " " + v3 + " " + v4 + " " + v5 + " " + v6);
		super.mxeExEventGesture(id, v1, v2, v3, v4, v5, v6);
	}

	@Override
	protected void resumeSounds() {
		calls.add("resumeSounds");
		super.resumeSounds();
	}

	@Override
	public void messageBoxClosed() {
		calls.add("messageBoxClosed");
		super.messageBoxClosed();
	}

	@Override
	protected void mxeExEventAccelerometerChange(int accuracy, float x, float y, float z) {
		calls.add("accelerometer " + accuracy + " " + x + " " + y + " " + z);
		super.mxeExEventAccelerometerChange(accuracy, x, y, z);
	}

	@Override
	protected void mxeExEventScreenOrientationChange(int orientation) {
		calls.add("screenOrientation " + orientation);
		super.mxeExEventScreenOrientationChange(orientation);
	}

	@Override
	protected void httpSetConnectionStatus(int handle, int status, int param, int value) {
		// The handle is not written, so calls on different connections give identical lines.
		calls.add("httpStatus " + status + " " + param + " " + value);
		super.httpSetConnectionStatus(handle, status, param, value);
	}

	@Override
	protected void httpSetResultStatus(int handle, int status) {
		calls.add("httpResult " + status);
		super.httpSetResultStatus(handle, status);
	}
}
