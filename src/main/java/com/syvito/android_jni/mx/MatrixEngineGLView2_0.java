package com.syvito.android_jni.mx;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Multi-touch GL view: each pointer goes to the engine as the mouse of its pointer id, for ids
 * below setting.maxMultiTouch.
 */
public class MatrixEngineGLView2_0 extends MatrixEngineGLView {

	public MatrixEngineGLView2_0(Context context, MatrixEngineView parent, MatrixEngineSetting setting, MatrixEngineJniLib jnilib) {
		super(context, parent, setting, jnilib);
	}

	@Override
	protected void sendTouch(MotionEvent event) {
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (id < setting.maxMultiTouch) {
				parent.eventMouseMove((int) event.getX(index), (int) event.getY(index), id);
				parent.eventMouseDown(id);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (event.getPointerId(i) < setting.maxMultiTouch) {
					parent.eventMouseMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (id < setting.maxMultiTouch) {
				parent.eventMouseUp(id);
			}
			break;
		}
	}
}
