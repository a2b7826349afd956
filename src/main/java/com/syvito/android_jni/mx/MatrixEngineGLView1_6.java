package com.syvito.android_jni.mx;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Single-touch GL view: the first pointer goes to the engine as mouse 0.
 */
public class MatrixEngineGLView1_6 extends MatrixEngineGLView {

	public MatrixEngineGLView1_6(Context context, MatrixEngineView parent, MatrixEngineSetting setting, MatrixEngineJniLib jnilib) {
		super(context, parent, setting, jnilib);
	}

	@Override
	protected void sendTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			parent.eventMouseMove((int) event.getX(), (int) event.getY(), 0);
			parent.eventMouseDown(0);
			break;
		case MotionEvent.ACTION_MOVE:
			parent.eventMouseMove((int) event.getX(), (int) event.getY(), 0);
			break;
		case MotionEvent.ACTION_UP:
			parent.eventMouseUp(0);
			break;
		}
	}
}
