/*
 * Plain holder of public settings read when the engine starts, with defaults set in the field
 * initializers and named constants for the text, texture-restore and scaling modes.
 */
package com.syvito.android_jni.mx;

import android.hardware.SensorManager;

public class MatrixEngineSetting {

	/* 
	 * 基本 
	 */
	public String        filename            = null;              ///< コンテンツのファイル名を指定します
	public MatrixEngineCallback callback     = null;              ///< コンテンツからの通知を受け取るコールバック関数を指定します
	public String        tempPath            = null;
	public String        appDocumentsPath    = null;
	public boolean       translucent         = false;    ///< true だと透明な表示面を生成します。
	@Deprecated
	public int           textureDepth        = 16;
	public int           maxMultiTouch       = 1;
	/**
	 * Takes TEXTMODE_DEFAULT or TEXTMODE_ROTATABLE.
	 */
	public int           textMode            = TEXTMODE_DEFAULT;
	public static final int TEXTMODE_DEFAULT    = 0;
	public static final int TEXTMODE_ROTATABLE    = 1;
	public SensorManager sensorManager       = null;             ///< センサー関連を利用可能にします。

	/*
	 * テクスチャの取り扱い
	 */
	public static final int TRM_DO_NOTHING           = 0;     ///< 何もしない
	public static final int TRM_CONTENTS_RELOAD      = 1;     ///< コンテンツ内容を再度読み込む
	public static final int TRM_FROM_MEMORY      = 2;     ///< 有効なテクスチャバッファから復元する
	/**
	 * Takes one of the TRM_ values and defaults to reloading the contents.
	 */
	public int           textureRestoreMode  = TRM_CONTENTS_RELOAD;
	
	/**
	 * スケーリング設定
	 */
	public static final int SCALING_OFF    = 0;
	public static final int SCALING_FIXED_ASPECT_RATIO    = 1;
	public static final int SCALING_FIT_TO_SCREEN = 2;
	/**
	 * Takes one of the SCALING_ values, with scaling off by default.
	 */
	public int scalingMode = SCALING_OFF;


	public MatrixEngineSetting() {};
}
