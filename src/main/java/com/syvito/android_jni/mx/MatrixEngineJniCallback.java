package com.syvito.android_jni.mx;

/**
 * APP側で使用するJNI用コールバックI/F
 * @ingroup JniI/F
 */
public interface MatrixEngineJniCallback {
	
	/**
	 * mxeAPI呼び出し：内部解像度が変化した場合に通知されます
	 * @ingroup mxeAPI
	 * 
	 * mxeのネイティブ関数の呼び出しにより、内部描画解像度が変更された場合に通知を受け取るコールバックです。<br/>
	 * @param scaleX 内部描画解像度、X軸方向の倍率。1=等倍
	 * @param scaleY 内部描画解像度、Y軸方向の倍率。1=等倍
	 */
	public void mxeScalingChanged(float scaleX,float scaleY);

	/**
	 * mxeAPI呼び出し：URLの実行
	 * @ingroup mxeAPI
	 * 
	 * URL文字列が指定された場合に通知されるコールバックです。<br/>
	 * @param url ASCIIで表現されたURL
	 */
	public void urlExecute(byte [] url);
	
	/**
	 * mxeAPI呼び出し：ウィンドウの表示
	 * @ingroup mxeAPI
	 * 
	 * ウィンドウ表示の要求が通知されるコールバックです。<br/>
	 * @param messageBoxData メッセージボックス表現構造体
	 */
	public void messageBox(byte [] messageBoxData);
	
	
	/**
	 * mxeAPI呼び出し：コンテンツロード状態の通知
	 * @ingroup mxeAPI
	 * 
	 * コンテンツのロードシーケンスの結果を通知するコールバックです。<br/>
	 * @param value 1=ロードシーケンス成功<br/>0=ロードシーケンスに失敗
	 * @param result JNIから実行時のエラー内容
	 */
	public void mxeContentLoaded(int value,int result);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの作成
	 * @ingroup mxeTextAPI
	 * テキストオブジェクトの作成要求があった場合に呼び出されます。<br/>
	 * @return テキスト表現用オブジェクトのインスタンス(Object型）
	 */
	public Object textCreate();
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの消去
	 * @ingroup mxeTextAPI
	 * テキストオブジェクトの消去要求があった場合に呼び出されます。<br/>
	 * @param textInstance テキスト表現用オブジェクトのインスタンス
	 */
	public void textDelete(Object textInstance);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの位置指定<br/>
	 * @ingroup mxeTextAPI
	 * テキストオブジェクトの位置を移動指定する場合に呼び出されます。<br/>
	 * @param textInstance テキスト表現用オブジェクトのインスタンス
	 * @param x 表示位置オフセット
	 * @param y 表示位置オフセット
	 */
	public void textSetPos(Object textInstance,int x,int y);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの表示・非表示指定
	 * @ingroup mxeTextAPI
	 * テキストオブジェクトの表示をオン・オフする場合に呼び出されます。<br/>
	 * @param textInstance テキスト表現用オブジェクトのインスタンス
	 * @param visible true=テキストを表示 false=非表示
	 */
	public void textSetVisible(Object textInstance,boolean visible);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの透過度指定<br/>
	 * @ingroup mxeTextAPI
	 * @param textInstance テキスト表現用オブジェクトのインスタンス
	 * @param alpha アルファ値
	 */
	public void textSetAlpha(Object textInstance,float alpha);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの状態設定<br/>
	 * @ingroup mxeTextAPI
	 * @param textInstance テキスト表現用オブジェクトのインスタンス
	 * @param textData 文字列のバイト列
	 * @param bUniFlag 文字列がUnicodeかを判定するためのフラグ　<br/>true:Unicode文字列<br/>false:シフトJIS文字列 
	 * @param w 幅
	 * @param h 高さ
	 * @param color 色
	 * @param size フォントサイズ
	 * @param align テキストアライメント
	 */
	public void textSetProperty(Object textInstance,byte [] textData ,boolean bUniFlag ,int w,int h,int color,int size,int align);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの幅の計算<br/>
	 * @ingroup mxeTextAPI
	 * @param size 文字サイズ
	 * @param bUniFlag Unicode文字列フラグ
	 * @param textData Unicode文字列または、シフトJIS文字列のバイト列
	 * @return テキストの幅
	 */
	public int textGetFontWidth(int size,boolean bUniFlag,byte [] textData);
	
	/**
	 * mxeText組み込みAPI呼び出し：配置テキストの高さの計算<br/>
	 * @ingroup mxeTextAPI
	 * @param size 文字サイズ
	 * @return フォントのサイズを計算し、高さを返す
	 */
	public int textGetFontHeight(int size);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:数値の取得<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * テキスト表現オブジェクトから指定された整数値を取得する場合に呼び出されます。<br/>
	 * @param option 実行オプション
	 * @param out 結果を格納するためのバッファ
	 */
	public boolean embeddedGetState(int option,int [] out);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:文字列の設定<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * テキスト表現オブジェクトに対して、文字を設定する場合に呼び出されます。<br/>
	 * @param option 指定オプション
	 * @param insertText 挿入テキスト
	 * @return 成功 true<br/>失敗 false
	 */
	public boolean embeddedSetString(int option,byte [] insertText);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:配置テキストの選択設定<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * テキスト表現オブジェクトに対して、選択状態、もしくはカーソル位置を設定する場合に呼び出されます。<br/>
	 * @param option 指定オプション
	 * @param start 開始位置バイト位置
	 * @return 成功 true<br/>失敗 false
	 */
	public boolean embeddedSetState(int option,int start);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:文字列の取得<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * テキスト表現オブジェクトに対して、文字列を取得する場合に呼び出されます。<br/>
	 * @param option 指定オプション
	 * @param out 出力バッファ
	 * @return 格納された文字列のバイト長
	 */
	public int embeddedGetByteString(int option,byte [] out);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:浮動小数点の取得<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * テキスト表現オブジェクトに対して、浮動小数の値を取得する必要があるときに呼び出されます。<br/>
	 * @param option 実行オプション
	 * @param out 取得した値を格納する値のバッファ
	 * @return 失敗 false<br/>成功 true 
	 */
	public boolean embeddedGetFloat(int option,float [] out);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:浮動小数点の設定<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * @param option 設定オプション
	 * @param value 設定値
	 * @return 失敗 false<br/>成功 true 
	 */
	public boolean embeddedSetFloat(int option,float value);
	
	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:配置テキストオプションの取得<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * @param option 取得オプション
	 * @param out Int値を格納する配列のバッファ
	 * @return 取得した数値の個数
	 */
	public int embeddedGetIntArray(int option,int [] out);
	

	/**
	 * mxeExTextInput/mxeExTextArea組み込みAPI呼び出し:配置テキストオプションの設定<br/>
	 * @ingroup mxeExTextInput
	 * @ingroup mxeExTextArea
	 * @param option 設定オプション
	 * @param value Int値を格納する配列のバッファ
	 * @return 設定した数値の個数
	 */
	public int embeddedSetIntArray(int option,int [] value);

	/**
	 * サウンドAPI呼び出し:サウンドファイルのオープン
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声ファイルを開く要求があった場合呼ばれます。
	 */
	public Object soundOpen(byte [] fileName);
	
	/**
	 * サウンドAPI呼び出し:サウンドファイルのクローズ
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声ファイルを閉じる要求があった場合呼ばれます。<br/>
	 */
	public void soundClose(Object sound);
	
	/**
	 * サウンドAPI呼び出し:サウンドファイルのシーク
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声ファイルをシークする要求があった場合呼ばれます。<br/>
	 */
	public void soundSeek(Object sound,int offset);
	
	/**
	 * サウンドAPI呼び出し:サウンドファイルの再生
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声プレイバックの要求があった場合呼ばれます。<br/>
	 */
	public void soundPlay(Object sound);

	
	/**
	 * サウンドAPI呼び出し:サウンドファイルの停止
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声プレイバックの停止の要求があった場合呼ばれます。<br/>
	 */
	public void soundStop(Object sound);

	
	/**
	 * サウンドAPI呼び出し:サウンドファイルの一時停止
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * 音声プレイバックの一時停止の要求があった場合呼ばれます。<br/>
	 */
	public void soundPause(Object sound);

	
	/**
	 * サウンドAPI呼び出し:サウンドファイルの一時停止のみ
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 */
	public void soundPauseOnly(Object sound);
	
	/**
	 * サウンドAPI呼び出し:サウンド再生状態の取得
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @return 真のとき再生中　偽のとき停止中
	 */
	public boolean soundGetPlaying(Object sound);

	
	/**
	 * サウンドAPI呼び出し:サウンド再生終了状態の取得
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @return 再生終了している場合 true
	 */
	public boolean soundGetPlayEnd(Object sound);

	
	/**
	 * サウンドAPI呼び出し:サウンド再生終了状態のクリア
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 */
	public void soundClearPlayEnd(Object sound);
	
	/**
	 * サウンドAPI呼び出し:サウンドループ状態の設定
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @param loop 真のときループ再生　偽のとき一回再生
	 */
	public void soundSetLoop(Object sound,boolean loop);

	/**
	 * API呼び出し:SoundPoolの作成
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @param maxStreams 一度に使用する最大ストリーム数
	 */
	public boolean soundCreateSoundPool(int maxStreams);

	/**
	 * API呼び出し:SoundPoolの削除
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 */
	public void soundDeleteSoundPool();

	/**
	 * API呼び出し:MediaPlayer->SoundPoolへの変更
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @param handle 変換元のインスタンス
	 */
	public Object soundChangeToSoundPool(Object handle);

	/**
	 * API呼び出し:ボリューム値変更
	 * @ingroup CIAPIEX
	 * @ingroup mxeExSound
	 * @param handle サウンドオブジェクトのインスタンス
	 * @param value 設定する音量値
	 */
	public void soundSetVolume(Object handle, float value);

}
