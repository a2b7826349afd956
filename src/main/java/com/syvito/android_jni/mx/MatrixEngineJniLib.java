/*
 * Bridges a native engine library, loaded as "mxengine-jni", to Android services. Opening a file
 * yields an integer handle that every native wrapper passes back in, with 0 meaning nothing is
 * open. The engine calls back into this object through MatrixEngineJniCallback for URLs, alert
 * boxes, text drawing, render-to-texture, embedded commands, sound players and HTTP. Commands it
 * does not handle itself go to a user callback, but only when their IDs fall in the user range.
 * The text layer and GL object must be set before the text and texture callbacks run. Sound
 * players and the sensor are paused and rebuilt around the host's lifecycle.
 */
package com.syvito.android_jni.mx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.text.TextPaint;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the parent view only when the callback instance is a MatrixEngineView. Without it, alert
 * boxes and gesture toggling do nothing.
 */
public class MatrixEngineJniLib implements MatrixEngineJniCallback {
	
	// MxEngine API
	
	public static final int MXE_OPTID_TEXTUREDEPTH = 0x1001;
	
	/**
	 * Option IDs such as this one are passed as optID to mxeSetOptionInt and reach the native
	 * setOptionInt unchanged.
	 */
	public static final int MXE_OPTID_BGTRANSLUCENT = 0x1002;
	
	public static final int MXE_OPTID_DEBUGMODE = 0x1003;
	
	public static final int MXE_OPTID_TEXTURERESTOREMODE = 0x1004;
	
	
	// MxEngine API External
	
	public static final int ExCommand_StartActivity = 0x05800001;
	
	/**
	 * Answered by embeddedGetByteString with the bytes of appDocumentsPath.
	 */
	public static final int ExCommand_AppDocumentsPath = 0x05800002;
	
	/**
	 * This and the other sensor command IDs are handled in embeddedSetState, where a value of 0
	 * turns the sensor off and any other value turns it on.
	 */
	public static final int ExCommand_OrientationSensor = 0x05800003;
	
	public static final int ExCommand_ScreenOrientation = 0x05800004;
	
	/**
	 * Handled by embeddedSetIntArray, which passes two ints to the text layer's rotation setter.
	 */
	public static final int ExCommand_TextRotate = 0x05800005;
	
	public static final int ExCommand_SDeviceOrientation = 0x05800006;
	
	public static final int ExCommand_AccelerometerSensor = 0x05800007;
	
	public static final int ExCommand_GyroscopeSensor = 0x05800008;
	
	public static final int ExCommand_LightSensor = 0x05800009;
	
	public static final int ExCommand_MagneticFieldSensor = 0x0580000A;
	
	public static final int ExCommand_PressureSensor = 0x0580000B;
	
	public static final int ExCommand_ProximitySensor = 0x0580000C;
	
	public static final int ExCommand_TemperatureSensor = 0x0580000D;
	
	/**
	 * Handled by embeddedSetState, which posts a gesture on or off message to the parent view's
	 * handler.
	 */
	public static final int ExCommand_Gesture = 0x05800100;

	public static final int GestureID_LongPress         = 0;
	public static final int GestureID_DoubleTap         = 1;
	public static final int GestureID_DoubleTapEvent    = 2;
	public static final int GestureID_Down              = 3;
	public static final int GestureID_Fling             = 4;
	public static final int GestureID_Scroll            = 5;
	public static final int GestureID_ShowPress         = 6;
	public static final int GestureID_SingleTapUp       = 7;
	public static final int GestureID_SingleTapConfirmed= 8;

	// internal data
	
	private MatrixEngineView parentLayout;
	
	/**
	 * Used to start activities and to build the default paths from the package name.
	 */
	private Context context;
	
	private Activity activity;
	
	/**
	 * Taken from setting.callback. It may be null, in which case every forwarded embedded command
	 * fails with false or 0.
	 */
	private MatrixEngineCallback<Object> userCallback;
	
	/**
	 * Holds every open sound player so they can be paused and resumed with the app. Players are
	 * removed when closed.
	 */
	private List<MxSoundPlayer> mpList;
	
	private MatrixEngineSetting setting;
	
	/**
	 * Passed as the first argument on every call into userCallback.
	 */
	private Object callbackInstance;
	
	/**
	 * Nonzero only between a successful mxeOpen and mxeClose.
	 */
	private int mxeHandle;
	
	private String tempPath;
	
	private String appDocumentsPath;
	
	/**
	 * Exists only after a successful mxeOpen. It is cleared by mxeClose, and by onPause in
	 * contents-reload mode.
	 */
	private MatrixEngineSensor sensor;

	/**
	 * Must be set through setTextLayer before any text callback or ExCommand_TextRotate, because
	 * those dereference it directly.
	 */
	private MatrixEngineTextLayer textLayer;

	/**
	 * Must be set through setGL before textRenderToTexture or textReRenderToTexture, which bind
	 * and generate textures on it.
	 */
	private GL10 currentGL;

	
	// jni wrapper
	//   natives
	private native int open(String fname, Object view);
	
	private native int prepare(int handle);
	
	private native int update(int handle);
	
	private native void close(int handle);
	
	private native void restoreTexture(int handle);
	
	private native void setScalingParams(int handle, int mode, int screenWidth, int screenHeight);
	
	private native void setOptionInt(int handle, int optID, int optValue);
	
	private native void eventKeyDown(int handle, int keyCode, int reserved);
	
	private native void eventKeyUp(int handle, int keyCode, int reserved);
	
	private native void eventKeyTrigger(int handle, int keyCode, int reserved);
	
	private native void eventMouseMove(int handle, int x, int y, int mouseID);
	
	private native void eventMouseDown(int handle, int mouseID);
	
	private native void eventMouseUp(int handle, int mouseID);

	private native void exEventDeviceOrientationChange(int handle, int accuracy, float azimuth, float pitch, float roll);
	
	private native void exEventScreenOrientationChange(int handle, int orientation);
	
	private native void exEventAccelerometerChange(int handle, int accuracy, float x, float y, float z);
	
	private native void exEventMagneticFieldChange(int handle, int accuracy, float x, float y, float z);
	
	private native void exEventLightChange(int handle, int accuracy, float value);
	
	private native void exEventProximityChange(int handle, int accuracy, float value);
	
	private native void exEventTemperatureChange(int handle, int accuracy, float value);

	private native void exEventGesture(int handle, int id, float v1, float v2, float v3, float v4, float v5, float v6);

	private native int getTextureId(int handle, int type, int position);
	
	private native void setTextureId(int handle, int type, int position, int texId);

	protected native void httpSetConnectionStatus(int handle, int status, int param, int value);

	protected native void httpSetResultStatus(int handle, int status);

	protected native boolean checkStageSize(String fName,int [] sizeData);

	static {
		// Runs once when the class is initialised, so the native methods are bound before any
		// instance can call them.
		System.loadLibrary("mxengine-jni");
	}

	//   constructors
	public MatrixEngineJniLib(Context _context, Object _callbackInstance, MatrixEngineSetting _setting){
		
		context = _context;
		
		if (context instanceof Activity) {
			activity = (Activity)context; 
		}
		
		callbackInstance = _callbackInstance;

		if(callbackInstance instanceof MatrixEngineView){
			parentLayout = (MatrixEngineView)_callbackInstance;
		}
		
		
		setting = _setting;
		
		// setting is dereferenced at once, so it must not be null.
		userCallback = setting.callback;
		
		mpList = new ArrayList<MxSoundPlayer>();
		
		// temporary path
		tempPath = setting.tempPath;
		// With no configured path the default is under the app's data directory. For package
		// com.example.game it becomes /data/data/com.example.game/mxe_tmp.
		if (tempPath == null) {
			tempPath = "/data/data/" + context.getPackageName() + "/mxe_tmp";
		}
		File pathFile = new File(tempPath);
		if (!pathFile.isDirectory()) {
			// mkdir creates only the last directory level. An existing directory is left as it is.
			pathFile.mkdir();
		}

		// document path
		appDocumentsPath = setting.appDocumentsPath;
		if (appDocumentsPath == null) {
			appDocumentsPath = "/data/data/" + context.getPackageName() + "/mxe_data";
		}
		pathFile = new File(appDocumentsPath);
		if (!pathFile.isDirectory()) {
			pathFile.mkdir();
		}
	}
	
	protected void setGL(GL10 gl) {
		currentGL = gl;
	}
	
	
	// MxEngine API (wrappers)
	//   open
	protected boolean mxeIsOpened() {
		// The handle is the only open/closed flag, and 0 means closed.
		if (mxeHandle != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	protected int mxeOpen(String fname, Object view) {
		// open returns 0 on failure, in which case no sensor is created and the returned 0 tells
		// the caller.
		mxeHandle = open(fname, view);
		if (mxeHandle != 0) {
			sensor = new MatrixEngineSensor(setting.sensorManager, this);
		}
		return mxeHandle;
	}
	
	//   close
	protected void mxeClose() {
		// The sensor is released before the native close, so its listeners stop before the handle
		// goes away.
		if (sensor != null) {
			sensor.release();
			sensor = null;
		}
		
		close(mxeHandle);
		// Zeroing the handle makes mxeIsOpened report false. Later wrapper calls would pass 0 to
		// the natives.
		mxeHandle = 0;
	}
	
	//   prepare
	protected int mxePrepare() {
		// From here on, each wrapper just prepends the current mxeHandle to the native call and
		// returns what the native returns.
		return prepare(mxeHandle);
	}
	
	//   update
	protected int mxeUpdate() {
		return update(mxeHandle);
	}
	
	//   restoretexture
	protected void mxeRestoreTexture() {
		restoreTexture(mxeHandle);
	}
	
	//   setscalingparams
	protected void mxeSetScalingParams(int mode, int screenWidth, int screenHeight) {
		setScalingParams(mxeHandle, mode, screenWidth, screenHeight);
	}
	
	//   setoptionint
	protected void mxeSetOptionInt(int optID, int optValue) {
		setOptionInt(mxeHandle, optID, optValue);
	}
	
	//   eventkeydown (HAL)
	protected void mxeEventKeyDown(int keyCode, int reserved) {
		eventKeyDown(mxeHandle, keyCode, reserved);
	}
	
	//   eventkeyup (HAL)
	protected void mxeEventKeyUp(int keyCode, int reserved) {
		eventKeyUp(mxeHandle, keyCode, reserved);
	}
	
	//   eventkeytrigger (HAL)
	protected void mxeEventKeyTrigger(int keyCode, int reserved) {
		eventKeyTrigger(mxeHandle, keyCode, reserved);
	}
	
	//   eventmousemove (HAL)
	protected void mxeEventMouseMove(int x, int y, int mouseID) {
		eventMouseMove(mxeHandle, x, y, mouseID);
	}
	
	//   eventmousedown (HAL)
	protected void mxeEventMouseDown(int mouseID) {
		eventMouseDown(mxeHandle, mouseID);
	}
	
	//   eventmouseup (HAL)
	protected void mxeEventMouseUp(int mouseID) {
		eventMouseUp(mxeHandle, mouseID);
	}
	
	// MxEngine API External (wrappers)
	//   JNI-Ex eventDeviceOrientationChange
	protected void mxeExEventDeviceOrientationChange(int accuracy, float azimuth, float pitch, float roll) {
		exEventDeviceOrientationChange(mxeHandle, accuracy, azimuth, pitch, roll);
	}
	
	//   JNI-Ex eventScreenOrientationChange (HAL)
	protected void mxeExEventScreenOrientationChange(int orientation) {
		exEventScreenOrientationChange(mxeHandle, orientation);
	}
	
	//   JNI-Ex eventAccelerometerChange
	protected void mxeExEventAccelerometerChange(int accuracy, float x, float y, float z) {
		exEventAccelerometerChange(mxeHandle, accuracy, x, y, z);
	}
	
	//   JNI-Ex eventMagneticFieldChange
	protected void mxeExEventMagneticFieldChange(int accuracy, float x, float y, float z) {
		exEventMagneticFieldChange(mxeHandle, accuracy, x, y, z);
	}

	//   JNI-Ex eventLightChange
	protected void mxeExEventLightChange(int accuracy, float value) {
		exEventLightChange(mxeHandle, accuracy, value);
	}
	
	//   JNI-Ex eventProximityChange
	protected void mxeExEventProximityChange(int accuracy, float value) {
		exEventProximityChange(mxeHandle, accuracy, value);
	}
	
	//   JNI-Ex eventTemperatureChange
	protected void mxeExEventTemperatureChange(int accuracy, float value) {
		exEventTemperatureChange(mxeHandle, accuracy, value);
	}

	//   JNI-Ex eventGesture
	protected void mxeExEventGesture(int id, float v1, float v2, float v3, float v4, float v5, float v6) {
		exEventGesture(mxeHandle, id, v1, v2, v3, v4, v5, v6);
	}

	
	//   JNI-Ex getTextureId
	protected int mxeGetTextureId(int type, int position) {
		return getTextureId(mxeHandle, type, position);
	}
	
	//   JNI-Ex setTextureId
	protected void mxeSetTextureId(int type, int position, int texId) {
		setTextureId(mxeHandle, type, position, texId);
	}
	
	// MxEngine API Callback
	//   services
	@Override
	public void mxeContentLoaded(int width, int height) {
	}

	@Override
	public void mxeScalingChanged(float scaleX, float scaleY) {
		// The scale is stored here and also pushed to the text layer, so drawn text follows the
		// engine's scaling.
		this.scaleX = scaleX;
		this.scaleY = scaleY;

		textLayer.textSetScale(scaleX, scaleY);
	}

	/**
	 * Both scale factors stay 1.0 until the first mxeScalingChanged.
	 */
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private int transX = 0;
	private int transY = 0;

	@Override
	public void urlExecute(byte[] byteUrl) {
		
		Uri uri;
		try {
			// URL bytes from the engine are decoded as Shift_JIS. If that charset is unavailable
			// the request is silently dropped.
			uri = Uri.parse(new String(byteUrl, "Shift_JIS"));
		} catch (UnsupportedEncodingException ex) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// The flag is needed because context need not be an Activity, and Android requires a new
		// task when a non-Activity context starts an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			// When no app can view the URI, the failure is only printed and the callback returns
			// normally.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Holds the render mode from before the last alert so messageBoxClosed can restore it. Its
	 * initial 0 equals GLSurfaceView.RENDERMODE_WHEN_DIRTY.
	 */
	private int renderModeBak = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void messageBox(byte[] byteStr) {

		if ( parentLayout == null ) return;

		String str = null;

		try {
			// A leading zero byte marks an empty message, which is shown as a single space rather
			// than decoded.
			if (byteStr[0] == 0) {
				str = " ";
			} else {
				str = new String( byteStr, "Shift_JIS" );
			}
		} catch ( UnsupportedEncodingException ex ) {
			return;
		}

		// The alert is posted to the view's handler, which shows it. This method returns without
		// waiting for the user.
		parentLayout.handler.obtainMessage(MatrixEngineView.SHOW_ALERT, str).sendToTarget();

		renderModeBak = parentLayout.getRenderMode();
		// While the alert is up the view redraws only on request. messageBoxClosed puts the saved
		// mode back.
		parentLayout.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Must follow messageBox. Called alone, it applies whatever mode was last saved, or 0 if none
	 * was.
	 */
	public void messageBoxClosed() {

		if ( parentLayout == null ) return;

		parentLayout.setRenderMode( renderModeBak );
	}


	// text call back
	protected void setTextLayer(MatrixEngineTextLayer _textLayer){
		textLayer = _textLayer;
	}
	
	protected void textLayerUpdate(){
		textLayer.update();
	}

	/**
	 * The text callbacks delegate unchanged to textLayer. The Object that textCreate returns is
	 * the handle the other text calls take back.
	 */
	@Override
	public Object textCreate() {

		return textLayer.textCreate();
	}

	@Override
	public void textDelete(Object text) {

		textLayer.textDelete(text);
	}

	@Override
	public void textSetPos(Object text, int x, int y) {

		textLayer.textSetPos(text, x, y);
	}

	@Override
	public void textSetVisible(Object text, boolean visible) {

		textLayer.textSetVisible(text, visible);
	}

	@Override
	public void textSetAlpha(Object text, float alpha) {

		textLayer.textSetAlpha(text, alpha);
	}

	@Override
	public void textSetProperty(Object text, byte[] byteText, boolean isUnicode, int width, int height, int color,
			int size, int align) {

		textLayer.textSetProperty(text, byteText, isUnicode, width, height, color, size, align);
	}

	@Override
	public int textGetFontWidth(int size, boolean isUnicode, byte[] byteText) {

		return textLayer.textGetFontWidth(size, isUnicode, byteText);
	}

	@Override
	public int textGetFontHeight(int size) {

		return textLayer.textGetFontHeight(size);
	}

	// one cached bitmap per (width, height) pair of powers of two from 8 to 1024
	private Bitmap [] bmpTable = new Bitmap[8*8];

	/**
	 * Maps powers of two from 8 to 1024 to 0..7 and anything else to -1. For example, 256 is 2^8,
	 * giving 8 - 3 = 5.
	 */
	private int getLog2Minus3( final int value ){

		switch(value){
		case    8 : return 0;
		case   16 : return 1;
		case   32 : return 2;
		case   64 : return 3;
		case  128 : return 4;
		case  256 : return 5;
		case  512 : return 6;
		case 1024 : return 7;
		default : return -1;
		}
	}


	/**
	 * One record per position of the last text render parameters, so a texture can be redrawn
	 * later. It stays null until textCreateRenderToTextureBackup runs.
	 */
	private RenderToTextureData [] renderToTextureBackup;

	/**
	 * Allocates size empty slots and drops any records kept before.
	 */
	public void textCreateRenderToTextureBackup( int size ){
		renderToTextureBackup = new RenderToTextureData[size];

	}

	/**
	 * Records the request, draws the text lines into a cached bitmap of the texture size, then
	 * uploads that bitmap into textureId.
	 */
	public void textRenderToTexture(int position, int textureId, int width, int height, byte[][] texts, boolean isUnicode , int posX, int posY, int color, int size, int lineHeight ) {

		// The record is written before any size check, so even requests that are later rejected
		// are stored. Position -1 skips recording, which textReRenderToTexture relies on.
		if ( renderToTextureBackup != null) {

			if ( position > -1 ) {

				RenderToTextureData textureData = renderToTextureBackup[position];

				if ( textureData == null ) {

					textureData = new RenderToTextureData();
					renderToTextureBackup[position] = textureData;
				}

				textureData.set( width, height, texts, isUnicode, posX, posY, color, size, lineHeight);
			}
		}

		// Null texts leave the texture untouched, though a record may already have been stored
		// above.
		if ( texts == null ) return;

		if ( width < 8 || 1024 < width ) return;
		if ( height < 8 || 1024 < height ) return;

		// The table index is the width code plus 8 times the height code. A 256x64 texture gives 5
		// + 8*3 = 29, and a width of 100 gives -1 and returns.
		int bti = getLog2Minus3( width );
		if ( bti < 0 ) return;

		bti += 8 * getLog2Minus3( height );
		// A height that is not a power of two adds -8 to a width code of at most 7, so the sum is
		// negative and the call returns.
		if ( bti < 0 ) return;

		Bitmap bmp = bmpTable[bti];

		// Each size shares one bitmap across calls. A reused one is cleared to transparent so
		// earlier text does not show through.
		if ( bmp == null ) {	

			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			bmpTable[bti] = bmp;

		} else {	
			bmp.eraseColor( Color.TRANSPARENT );
		}

		Canvas canvas = new Canvas(bmp);
		TextPaint paint = new TextPaint();

		paint.setColor(color);
		paint.setTextSize(size);
		paint.setAntiAlias(true);

		for ( int i = 0; i < texts.length; i ++ ) {

			// Null or empty lines are skipped but still use up their slot, because the baseline is
			// computed from i.
			if (texts[i] == null) continue;
			if (texts[i].length == 0) continue;

			String str = null;

			try {
				if ( isUnicode ) {
					// isUnicode selects UTF-16LE; otherwise the bytes are taken as Shift_JIS.
					str = new String (texts[i],"UTF-16LE");
				} else {
					str = new String (texts[i],"Shift_JIS");
				}
			} catch (UnsupportedEncodingException e) {
				// If the charset is unavailable, a run of question marks is drawn instead so the
				// line still shows.
				str = "???????";
			}

			canvas.drawText(str, posX, posY + (i + 1) * lineHeight, paint);
		}

		// Binds the caller's texture and uploads the bitmap as level 0 RGBA, replacing the
		// texture's contents at the bitmap's size.
		currentGL.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bmp, 0);
	}

	/**
	 * A single-slot buffer reused for each glGenTextures call.
	 */
	private int [] texIds = new int [1];

	/**
	 * Returns 0 when no record exists for the position. Otherwise it returns a newly generated
	 * texture name, which the caller must use instead of the old one.
	 */
	public int textReRenderToTexture( int position ) {

		if (renderToTextureBackup == null) return 0;

		RenderToTextureData textureData = renderToTextureBackup[position];
		
		if (textureData == null ) return 0;


		if (textureData.text == null ) return 0;

		currentGL.glGenTextures(1, texIds, 0);

		// Position -1 replays the stored parameters without writing over the record being
		// replayed.
		textRenderToTexture(-1,
				texIds[0], textureData.texWidth, textureData.texHeight,
				textureData.text, textureData.isUnicode, textureData.posX,
				textureData.posY,textureData.color, textureData.size,textureData.itemHeight);
		
		return texIds[0];
	}
	

	// Embedded API
	@Override
	public boolean embeddedGetState(int commandId, int[] nums) {
		// Only command IDs inside the user range, both ends inclusive, are forwarded. Anything
		// else returns false.
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedGetState(callbackInstance, commandId, nums);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean embeddedSetState(int commandId, int value) {
		switch (commandId) {
			case ExCommand_OrientationSensor:
				// For this and each sensor case below, 0 unregisters the sensor and returns true.
				// Any other value registers it with rate value >> 1, so 5 gives 2 and 1 gives 0.
				// These cases need the sensor to exist, that is, a successful mxeOpen not undone
				// by mxeClose or a reload-mode onPause.
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_ORIENTATION);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_ORIENTATION, rate);
				}

			case ExCommand_AccelerometerSensor:
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_ACCELEROMETER);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_ACCELEROMETER, rate);
				}
				
			case ExCommand_LightSensor:
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_LIGHT);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_LIGHT, rate);
				}
				
			case ExCommand_MagneticFieldSensor:
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_MAGNETIC_FIELD);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_MAGNETIC_FIELD, rate);
				}
				
			case ExCommand_ProximitySensor:
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_PROXIMITY);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_PROXIMITY, rate);
				}
				
			case ExCommand_TemperatureSensor:
				if (value == 0) {
					// disable
					sensor.unregist(Sensor.TYPE_TEMPERATURE);
					return true;
				} else {
					// enable
					int rate = value >> 1;
					return sensor.regist(Sensor.TYPE_TEMPERATURE, rate);
				}

			// Unlike the sensor cases, gesture toggling does not return its own result. It breaks
			// out and falls through to the user-range check below.
			case ExCommand_Gesture:
				if (parentLayout == null) return false;
				
				if (value == 0) {
					// disable
					parentLayout.handler.sendEmptyMessage( MatrixEngineView.GESTURE_OFF );
				} else {
					// enable
					parentLayout.handler.sendEmptyMessage( MatrixEngineView.GESTURE_ON );
				}
				break;
		}

		// The built-in sensor cases have already returned, so only gesture and unknown IDs reach
		// this forwarding step.
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedSetState(callbackInstance, commandId, value);
		} else {
			return false;
		}
	}

	@Override
	public int embeddedGetByteString(int commandId, byte[] byteStr) {
		
		{
			byte[] exByteStr = null;
			
			switch (commandId) {
				case ExCommand_AppDocumentsPath:
					// The path is encoded in the platform default charset and copied without a
					// terminator. It returns the byte count, for example 30 for a 30-byte path in
					// a 64-byte buffer, or 0 when the buffer is too small.
					exByteStr = appDocumentsPath.getBytes();
					if (byteStr.length < exByteStr.length) {
						return 0;
					}
					System.arraycopy(exByteStr, 0, byteStr, 0, exByteStr.length);
					return exByteStr.length;
			}
		}
		
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedGetByteString(callbackInstance, commandId, byteStr);
		} else {
			return 0;
		}
	}
	
	@Override
	public boolean embeddedSetString(int commandId, byte[] byteStr) {
		switch (commandId) {
			case ExCommand_StartActivity:
			{
				try {
					// The command string is decoded as Shift_JIS and handed to startIntent. Its
					// boolean result is returned as-is.
					String str = new String(byteStr, "Shift_JIS");
					return startIntent(str);
				} catch ( UnsupportedEncodingException ex ) {
					return false;
				}
			}
		}

		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedSetString(callbackInstance, commandId, byteStr);
		} else {
			return false;
		}
	}

	/**
	 * No built-in float commands exist, so only user-range IDs get a result.
	 */
	@Override
	public boolean embeddedGetFloat(int commandId, float[] values) {
		
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedGetFloat(callbackInstance, commandId, values);
		} else {
			return false;
		}
	}

	@Override
	public boolean embeddedSetFloat(int commandId, float value) {
		
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedSetFloat(callbackInstance, commandId, value);
		} else {
			return false;
		}
	}

	@Override
	public int embeddedGetIntArray(int commandId, int[] values) {
		
		if (userCallback != null &&
		    MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
		    commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedGetIntArray(callbackInstance, commandId, values);
		} else {
			return 0;
		}
	}

	@Override
	public int embeddedSetIntArray(int commandId, int[] values) {

		switch (commandId) {

			// values[0] is a fixed-point value scaled by 10000, so 15000 becomes 1.5f. values[1]
			// is passed through. This command always returns 0 and is never forwarded.
			case ExCommand_TextRotate:
				textLayer.textSetRotate(values[0] / 10000.0f, values[1]);
				return 0;
		}

		if (userCallback != null &&
			MatrixEngineCallback.ExCommand_UserCommand <= commandId &&
			commandId <= MatrixEngineCallback.ExCommand_BuiltinCommand) {
			return userCallback.embeddedSetIntArray(callbackInstance, commandId, values);
		} else {
			return 0;
		}
	}


	// --------------------------------------------------------------------------------
	// external executes
	
	private boolean startIntent(String commandStr) {
		// Expects exactly three parts, split on single spaces: an intent action, a package and a
		// class name. Doubled spaces produce empty parts, so the count is wrong and the call
		// returns false.
		String[] commands = commandStr.split(" ");
		if (commands == null) {
			return false;
		}
		if (commands.length != 3) {
			return false;
		}

		Intent intent = new Intent(commands[0]);
		intent.setClassName(commands[1], commands[2]);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			return false;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	// --------------------------------------------------------------------------------
	// sound
	
	public byte[] getTemporaryPath() {
		// Encoded in the platform default charset, the same as the path reported for documents.
		return tempPath.getBytes();
	}
	
	/**
	 * Deletes only plain files at the top level of the temporary directory. Subdirectories and
	 * their contents remain.
	 */
	public void deleteTemporaryAll() {
		
		File pathFile = new File(tempPath);
		if (!pathFile.isDirectory()) {
			return;  // invalid temporary path
		}

		File[] files = pathFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				files[i].delete();
			}
		}
	}
	
	//  open
	public Object soundOpen(byte[] fnameByteStr) {
		// Only a successfully opened player is kept in mpList. On failure the engine receives
		// null.
		MxSoundPlayer mp = new CustomMediaPlayer();
		if (mp.open(fnameByteStr)) {
			mpList.add(mp);
		} else {
			mp = null;
		}
		return mp;
	}
	
	//  release
	public void soundClose(Object player) { 
		((MxSoundPlayer)player).release();
		// Removing the player after release keeps pauseSounds and resumeSounds from touching a
		// released player.
		mpList.remove(player);
	}
	
	//  seek
	public void soundSeek(Object player, int time) { 
		((MxSoundPlayer)player).seekTo(time);
	}
	
	//  start
	public void soundPlay(Object player) { 
		((MxSoundPlayer)player).start();
	}
	
	//  stop
	public void soundStop(Object player) { 
		((MxSoundPlayer)player).stop();
	}
	
	//  pause
	public void soundPause(Object player) { 
		((MxSoundPlayer)player).pause();
	}
	
	//  pauseonly
	public void soundPauseOnly(Object player) { 
		((MxSoundPlayer)player).pauseOnly();
	}
	
	//  isplaying
	public boolean soundGetPlaying(Object player) { 
		// Like the other sound calls, player must be an object returned by soundOpen or
		// soundChangeToSoundPool, or the cast fails.
		return ((MxSoundPlayer)player).isPlaying();
	}
	
	//  isplayend
	public boolean soundGetPlayEnd(Object player) { 
		return ((MxSoundPlayer)player).isPlayEnd();
	}
	
	//  clearplayend
	public void soundClearPlayEnd(Object player) { 
		((MxSoundPlayer)player).clearPlayEnd();
	}
	
	//  setloopmode
	public void soundSetLoop(Object player, boolean looping) { 
		((MxSoundPlayer)player).setLooping(looping);
	}
	
	//  setvolume
	public void soundSetVolume(Object player, float volume) { 
		((MxSoundPlayer)player).setVolume(volume);
	}
	
	//  createsoundpool
	private SoundPool spool = null;
	/**
	 * Remembers the requested stream count so resumeSounds can rebuild the pool that pauseSounds
	 * released. A value of 0 means no pool was requested.
	 */
	private int spoolMaxStreams = 0;
	
	public boolean soundCreateSoundPool(int maxStreams) {
		
		// Only one pool can exist at a time. A second create returns false and leaves the stored
		// stream count unchanged.
		if (spool != null) return false;

		spool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		spoolMaxStreams = maxStreams;
		return true;
	}
	
	//  deletesoundpool
	public void soundDeleteSoundPool() {
		
		// Deleting also resets spoolMaxStreams, so a later resume does not rebuild the pool.
		if (spool == null) return;
		
		spool.release();
		spool = null;
		spoolMaxStreams = 0;
	}
	
	//  changetosoundpool
	public Object soundChangeToSoundPool(Object player) {
		
		// A media player is converted by saving its file name, closing it, and reopening the same
		// file on the shared pool. If reopening fails the result is null, and the original player
		// is already closed. Without a pool the player comes back unchanged.
		if (player instanceof CustomMediaPlayer) {
			if (spool == null) return player;  // SoundPool is not created
			
			CustomMediaPlayer mp = (CustomMediaPlayer)player;
			String fname = mp.getFilename();
			soundClose(player);
			mp = null;
			CustomSoundPool sp = new CustomSoundPool(spool);
			if (sp.open(fname)) {
				mpList.add(sp);
				return sp;
				
			} else {
				return null;
			}

		} else if (player instanceof CustomSoundPool) {
			return player;  // already changed
			
		} else {
			return null;
		}
	}
	
	// http
	public Object httpOpen( final int handle, final byte[] url, final byte[] fName, final byte[] userName, final byte[] password, final byte [] postData , final int method, final boolean useCache) {
		// Byte arrays become Strings in the platform default charset, with null kept as null,
		// while postData passes through raw. The engine receives null when init fails.
		MatrixEngineHttp http = new MatrixEngineHttp();
		if (!http.init(this, handle,
				url == null? null : new String( url ),
				fName == null? null : new String( fName ),
				userName == null? null : new String( userName ),
				password == null? null : new String( password ),
				postData, method, useCache )) {
			http = null;
		}
		return http;
	}

	/**
	 * Does nothing, because HTTP objects are not tracked in this class.
	 */
	public void httpClose(Object http) {
	}

	public boolean httpConnect(Object http) {
		return ((MatrixEngineHttp) http).connect();
	}

	public void httpDisconnect(Object http) {
		((MatrixEngineHttp) http).disconnect();
	}

	/**
	 * baseUrl may be null, but url is always decoded, so it must not be null.
	 */
	public byte [] httpCombineUrl( final byte [] baseUrl, final byte [] url ) {

		if ( baseUrl == null ) {
			return MatrixEngineHttp.combineUrl( null, new String(url)).getBytes();
		} else {
			return MatrixEngineHttp.combineUrl( new String( baseUrl ), new String(url)).getBytes();
		}
	}

	// pause, resume

	private void pauseSounds() {

		// The pool is released, but spoolMaxStreams is kept so resumeSounds can create a fresh
		// pool. Every tracked player is then told the app paused.
		Iterator<MxSoundPlayer> itr;
		
		if (spool != null) {
			spool.release();
			spool = null;
		}
		
		MxSoundPlayer mp;
		
		itr = mpList.iterator();
		while (itr.hasNext()) {
			mp = itr.next();
			
			mp.onAppPause();
		}
	}
	
	protected void resumeSounds() {
		Iterator<MxSoundPlayer> itr;
		
		// spool is null after pauseSounds, so this create succeeds whenever a pool existed before
		// the pause.
		if (spoolMaxStreams > 0) {
			soundCreateSoundPool(spoolMaxStreams);
		}
		
		MxSoundPlayer mp;
		
		itr = mpList.iterator();
		while (itr.hasNext()) {
			mp = itr.next();
			
			// Each pool-backed player must receive the new pool before onAppResume, because the
			// one it held was released during the pause.
			if (mp instanceof CustomSoundPool) {
				((CustomSoundPool)mp).setSoundPool(spool);
			}
			
			mp.onAppResume();
		}
	}
	
	protected void onPause() {
		if (sensor != null) {
			// With TRM_CONTENTS_RELOAD the sensor is dropped on pause and not rebuilt by
			// onResume.
			if (setting.textureRestoreMode == MatrixEngineSetting.TRM_CONTENTS_RELOAD) {
				sensor.release();
				sensor = null;
				
			} else {
				sensor.onPause();
			}
		}

		// Sounds are paused in every texture restore mode, independently of the sensor handling
		// above.
		pauseSounds();
	}

	/**
	 * Only the sensor is resumed here. resumeSounds is a separate call that the owner must make to
	 * bring sound back.
	 */
	protected void onResume() {
		if (sensor != null) {
			sensor.onResume();
		}
	}

	
}
