/*
 * Contract for creating and driving text objects for the engine: textCreate returns an opaque
 * handle that the other calls take back, alongside font measuring, scale, rotation and update
 * hooks.
 */
package com.syvito.android_jni.mx;

public interface MatrixEngineTextLayer {
	public Object textCreate();
	public void textDelete(Object instance);
	public void textSetPos(Object instance, int x, int y);
	public void textSetVisible(Object instance, boolean vis);
	public void textSetAlpha(Object instance, float alpha );
	public void textSetProperty(
			Object instance,
			byte[] text,
			boolean isUnicode,
			int width,
			int height,
			int color,
			int size,
			int align
	);
	public int textGetFontWidth(int size, boolean isUnicode, byte[] textData );
	public int textGetFontHeight(int size);
	public void textSetRotate( final float angle , final int centerMode );
	public void update();
	public void textSetScale(float scaleX,float scaleY);
}
