package com.syvito.android_jni.mx;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** MatrixEngineゲーム利用者に提供するコールバック関数のインタフェース
 */
public interface MatrixEngineCallback<T> {
	// MatrixEngineErrorCodeix定義
	public static final int ExCommand_AndroidCommand = 0x05000000;
	/**
	 * Has the same value as ExCommand_AndroidCommand, so both name one base code. Built-in
	 * commands start at 0x05800000.
	 */
	public static final int ExCommand_UserCommand = 0x05000000; 
	public static final int ExCommand_BuiltinCommand = 0x05800000; 

	/**
	 * Error codes run from 0 to 18. Only ERR_OK is zero.
	 */
	public static final int ERR_OK                = 0;
	public static final int ERR_SYSTEMERROR       = 1;
	public static final int ERR_GRAPHICSAPIINIT   = 2;
	public static final int ERR_DISPLAYSETTING    = 3;
	public static final int ERR_LIBRARYNOTFOUND   = 4;
	public static final int ERR_GRAPHICSAPI       = 5;
	public static final int ERR_FILENOTFOUND      = 6;
	public static final int ERR_FILETYPEERROR     = 7;
	public static final int ERR_FILEREAD          = 8;
	public static final int ERR_FILEREACHDEOF     = 9;
	public static final int ERR_FILEFORMAT        = 10;
	public static final int ERR_FILEID            = 11;
	public static final int ERR_NOENOUGHMEMORY    = 12;
	public static final int ERR_STAGE             = 13;
	public static final int ERR_RENDER            = 14;
	public static final int ERR_PROJECT           = 15;
	public static final int ERR_OBJECT            = 16;
	public static final int ERR_SCRIPT            = 17;
	public static final int ERR_REFUSETOCLOSE     = 18;
     
	/** onSurfaceCreated
	 * サーフェスが生成された時に呼び出されます
	 */
	void onSurfaceCreated(T target, GL10 gl, EGLConfig config);

	/** onSurfaceChanged
	 * サーフェスが変化した場合に呼び出されます。
	 * @param gl IN GLインタフェース
	 * @param w IN 変更後の幅
	 * @param h IN 変更後の高さ
	 */
	void onSurfaceChanged(T target, GL10 gl, int w, int h);

	/** onEnterDrawFrame
	 * 描画フレーム開始時に呼び出されます。尚、この処理内での描画は許可されません。
	 * ゲーム全体の状態更新などの処理を行います。
	 */
	void onEnterDrawFrame(T target, GL10 gl);

	/** onExitDrawFrame
	 * 貯まったGLのコマンドを吸き出し画面に反映を開始した直後に呼び出されます
	 * 尚、この処理内での描画は許可されません。
 	 */
	void onExitDrawFrame(T target, GL10 gl);

	/** 
	 * 値の取得を行います。
	 * @param id IN 拡張コマンドコード
	 * @param StateVal IN/OUT 値
	 * @return 成功時はtrue、失敗時はfalseを返します
	 */
	boolean embeddedGetState(T target, int id, int StateVal[]);
	/**
	 * Setter counterpart of embeddedGetState. It takes the value directly rather than in an array
	 * and returns true on success.
	 */
	boolean embeddedSetState(T target, int id, int StateVal);
	/** 
	 * 文字列を取得します。
	 * @param id IN 拡張コマンドコード
	 * @param strVal IN/OUT 文字列
	 * @return 値を返します。
	 *   strValがnullの場合、バッファ長を返します。
	 *   成功時は文字列の長さ、失敗時は0を返します。
	 */
	int embeddedGetByteString(T target, int id, byte strVal[]);
	/** 
	 * 文字列を設定します。
	 * @param id IN 拡張コマンドコード
	 * @param strVal IN 文字列
	 * @return 成功時はtrue、失敗時はfalseを返します
	 */
	boolean embeddedSetString(T target, int id, byte strVal[]);
	/**
	 * @param id IN 拡張コマンドコード
	 * @param fVal IN/OUT 値
	 * @return 成功時はtrue、失敗時はfalseを返します
	 */
	boolean embeddedGetFloat(T target, int id, float fVal[]);
	/**
	 * @param id IN 拡張コマンドコード
	 * @param fVal IN 値
	 * @return 成功時はtrue、失敗時はfalseを返します
	 */
	boolean embeddedSetFloat(T target, int id, float fVal);
	/**
	 * @param id IN 拡張コマンドコード
	 * @param intVal IN/OUT 値
	 * @return 値を返します。
	 *   intValがnullの場合、バッファ数を返します。
	 *   成功時は値の数、失敗時は-1を返します。
	 */
	int embeddedGetIntArray(T target, int id, int intVal[]);
	/**
	 * @param id IN 拡張コマンドコード
	 * @param intVal IN 値
	 * @return 値を返します。
	 *   成功時は値の数、失敗時は0未満を返します。
	 */
	int embeddedSetIntArray(T target, int id, int intVal[]);

	/** 
	 * ゲーム完了時に呼され、ゲームの終了したことを伝えます。
	 * このコールバック後、原則MatrixEngineの実行は終了し、トップメニューに遷移します。
	 * ※特定の状況ではfinish意外のコマンドが続く場合があります
	 */
	void contentsFinished(T target, int cmd);
}
