package com.syvito.android_jni.mx;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An app's callback for the tests and the example: prints each call as a line and keeps the
 * lines, and answers the embedded commands that reach it with true or 1.
 */
public class LoggingCallback implements MatrixEngineCallback<Object> {

	/** Standard error itself, where the engine stand-in writes too, so the lines keep their order. */
	public static final PrintStream LOG = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

	public final List<String> calls = new ArrayList<String>();

	public void onSurfaceCreated(Object target, GL10 gl, EGLConfig config) {
		told("surfaceCreated");
	}

	public void onSurfaceChanged(Object target, GL10 gl, int w, int h) {
		told("surfaceChanged " + w + "x" + h);
	}

	public void onEnterDrawFrame(Object target, GL10 gl) {
		told("enterFrame");
	}

	public void onExitDrawFrame(Object target, GL10 gl) {
		told("exitFrame");
	}

	public boolean embeddedGetState(Object target, int id, int[] stateVal) {
		return command("getState", id);
	}

	public boolean embeddedSetState(Object target, int id, int stateVal) {
		return command("setState", id);
	}

	public int embeddedGetByteString(Object target, int id, byte[] strVal) {
		return command("getByteString", id) ? 1 : 0;
	}

	public boolean embeddedSetString(Object target, int id, byte[] strVal) {
		return command("setString", id);
	}

	public boolean embeddedGetFloat(Object target, int id, float[] fVal) {
		return command("getFloat", id);
	}

	public boolean embeddedSetFloat(Object target, int id, float fVal) {
		return command("setFloat", id);
	}

	public int embeddedGetIntArray(Object target, int id, int[] intVal) {
		return command("getIntArray", id) ? 1 : 0;
	}

	public int embeddedSetIntArray(Object target, int id, int[] intVal) {
		return command("setIntArray", id) ? 1 : 0;
	}

	public void contentsFinished(Object target, int cmd) {
		told("finished " + cmd);
	}

	private void told(String line) {
		LOG.println("callback: " + line);
		calls.add(line);
	}

	private boolean command(String name, int id) {
		told(name + " 0x" + Integer.toHexString(id));
		return true;
	}
}
