/*
 * Runs one HTTP request per instance and saves the response body to a file, reporting progress and
 * the outcome to native code through jnilib under nativeHandle. The caller must call init first,
 * then setParam for each header, then connect, which starts a thread that executes run. run steps
 * status through ST_SETCON, ST_CONNECT, ST_SEND, ST_RECEIVED and ST_WRITE, reporting byte counts
 * as it goes. It ends with an error code followed by a final ST_END status.
 */
package com.syvito.android_jni.mx;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

public class MatrixEngineHttp implements Runnable {

	/**
	 * Opaque handle passed back unchanged in every jnilib callback so native code can match
	 * reports to its request.
	 */
	private int nativeHandle;
	MatrixEngineJniLib jnilib;

	private HttpURLConnection con;
	private String outFileStr;
	private String userStr;
	private String passwordStr;
	/**
	 * Written as the request body only when non-null and non-empty, whatever the method.
	 */
	private byte[] requestBody;

	private static final int ET_METHOD_POST = 0;
	private static final int ET_METHOD_GET = 1;
	private static final int ET_METHOD_HEAD = 2;

	private static final int ST_INIT = 0;
	private static final int ST_SETCON = 3;
	private static final int ST_CONNECT = 4;
	private static final int ST_SEND = 5;
	private static final int ST_RECEIVED = 6;
	private static final int ST_WRITE = 7;
	private static final int ST_COMPLETE = 8;
	private static final int ST_END = 9;

	/**
	 * status is the step run has reached; errorCode is 0 on success, 1, 3, 4 or 5 for the failing
	 * step, or the HTTP code when it is 400 or higher.
	 */
	private int status, errorCode;

	private Thread thread;

	/**
	 * コンストラクタ
	 */
	public MatrixEngineHttp() {
		con = null;
		thread = null;
	}

	/**
	 * 初期化
	 * 
	 * @param jnilib
	 * @param objectHandle
	 * @param urlStr
	 * @param outFileStr
	 * @param userStr
	 * @param passwordStr
	 * @param requestBody
	 * @param et_method
	 * @param useCache
	 * @return 初期化に成功した場合 true
	 */
	public boolean init(MatrixEngineJniLib jnilib, int objectHandle, String urlStr, String outFileStr,
			String userStr,
			String passwordStr, byte[] requestBody, int et_method, boolean useCache) {

		// バグチェック
		if (this.con != null) {
			// con is cleared only when init fails, so once an init succeeds, every later init on
			// the same object returns false.
			return false;
		}

		this.jnilib = jnilib;
		this.nativeHandle = objectHandle;
		this.userStr = userStr;
		// A user without a password gets an empty one because MyAuthenticator calls toCharArray on
		// it.
		if (userStr != null && passwordStr == null) {
			this.passwordStr = "";
		} else {
			this.passwordStr = passwordStr;
		}
		this.requestBody = requestBody;

		status = ST_INIT;

		errorCode = 0;

		try {
			URL url = new URL(urlStr);

			// With no explicit user, credentials come from the URL's user info: "u:p" gives user
			// "u" and password "p", and "u" alone gives password "".
			if (this.userStr == null) {
				String u = url.getUserInfo();
				if (u != null) {
					String[] ups = u.split(":");
					if (ups != null) {
						if (ups.length > 0) {
							this.userStr = ups[0];
						}
						if (ups.length > 1) {
							this.passwordStr = ups[1];
						}
						if (this.userStr != null && this.passwordStr == null) {
							this.passwordStr = "";
						}
					}
				}
			}

			// openConnection does not contact the server yet, so headers can still be added
			// through setParam before connect.
			con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(useCache);
			con.setAllowUserInteraction(true);
			con.setInstanceFollowRedirects(true);
			con.setDoInput(true);
			// Any unknown method value falls back to GET.
			switch (et_method) {
			case ET_METHOD_GET:
				con.setRequestMethod("GET");
				break;
			case ET_METHOD_POST:
				con.setRequestMethod("POST");
				break;
			case ET_METHOD_HEAD:
				con.setRequestMethod("HEAD");
				break;
			default:
				con.setRequestMethod("GET");
				break;
			}

			this.outFileStr = outFileStr;

			return true;

		} catch (IOException e) {

			// A malformed URL is an IOException too, and leaving con null makes setParam, connect
			// and run do nothing.
			con = null;
			return false;
		}
	}

	/**
	 * HTTPパラメータの設定
	 * 
	 * @param name
	 * @param value
	 */
	public void setParam(String name, String value) {

		// バグチェック
		if (con == null) {
			return;
		}

		// Must be called before connect, because HttpURLConnection rejects new request properties
		// once connected.
		con.addRequestProperty(name, value);
	}

	/**
	 * HTTP接続
	 * 
	 * @return 接続スレッドを開始した場合 true
	 */
	public boolean connect() {

		// バグチェック
		if (con == null) {
			return false;
		}
		// At most one thread is ever started per instance.
		if (thread != null) {
			return false;
		}

		thread = new Thread(this);
		thread.start();

		return true;
	}

	/**
	 * 接続の解除
	 */
	public void disconnect() {

		// バグチェック
		if (con == null) {
			return;
		}

		con.disconnect();
		if (thread != null) {
			thread = null;
		}

		// run also sets ST_END when it finishes.
		this.status = ST_END;
	}

	/**
	 * URLの連結
	 * 
	 * @param baseUrlStr
	 * @param urlStr
	 * @return 連結したURL。不正なURLの場合は空文字列
	 */
	public static String combineUrl(String baseUrlStr, String urlStr) {

		try {
			if (baseUrlStr == null) {

				URL url = new URL(urlStr);
				return url.toExternalForm();

			}

			URL baseUrl = new URL(baseUrlStr);

			URL url = new URL(baseUrl, urlStr);
			return url.toExternalForm();

		} catch (MalformedURLException e) {

			return "";
		}
	}

	// //////////////////////////////////////////////////
	// インナークラス
	// //////////////////////////////////////////////////

	/**
	 * 認証用クラス
	 */
	private class MyAuthenticator extends java.net.Authenticator {

		private String userStr;
		private String passwordStr;

		/**
		 * コンストラクタ
		 */
		MyAuthenticator(String userStr, String passwordStr) {
			this.userStr = userStr;
			this.passwordStr = passwordStr;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Every authentication challenge gets the same stored credentials.
			return new PasswordAuthentication(userStr, passwordStr.toCharArray());
		}
	};

	// //////////////////////////////////////////////////
	// スレッド
	// //////////////////////////////////////////////////

	public void run() {

		// バグチェック
		if (con == null) {
			return;
		}

		int partialSize = 0;
		int contentLength = 0;

		BufferedOutputStream bos = null;

		try {

			status = ST_SETCON;
			jnilib.httpSetConnectionStatus(nativeHandle, status, partialSize, contentLength);

			// While status is ST_CONNECT or ST_SEND, any IOException maps to error code 1.
			status = ST_CONNECT;

			if (requestBody != null && requestBody.length > 0) {

				status = ST_SEND;

				con.setDoOutput(true);

				// getOutputStream opens the connection implicitly, so the body is sent before the
				// later connect call.
				OutputStream os = con.getOutputStream();
				os.write(requestBody);
				os.close();

			}

			if (userStr != null) {
				// Authenticator.setDefault is process-wide, so it affects every connection in the
				// app.
				Authenticator.setDefault(new MyAuthenticator(userStr, passwordStr));
			} else {
				Authenticator.setDefault(null);
			}

			con.connect();

			// getContentLength returns -1 when the server gives no length, and that -1 is what is
			// reported.
			contentLength = con.getContentLength();
			jnilib.httpSetConnectionStatus(nativeHandle, status, partialSize, contentLength);

			// For a response of 400 or higher this throws while status is still ST_CONNECT.
			// Example: a 404 first sets errorCode 1, and the response-code check below then
			// replaces it with 404.
			InputStream is = con.getInputStream();

			status = ST_RECEIVED;
			jnilib.httpSetConnectionStatus(nativeHandle, status, partialSize, contentLength);

			// The output file is opened only after the response stream is available. Failing to
			// open it maps to error code 3.
			bos = new BufferedOutputStream(new FileOutputStream(outFileStr));

			status = ST_WRITE;
			jnilib.httpSetConnectionStatus(nativeHandle, status, partialSize, contentLength);

			byte[] buffer = new byte[4096];
			int readLength;

			// Progress is reported after each chunk of up to 4096 bytes, with partialSize holding
			// the running total.
			while ((readLength = is.read(buffer)) != -1) {
				bos.write(buffer, 0, readLength);
				partialSize += readLength;
				jnilib.httpSetConnectionStatus(nativeHandle, status, partialSize, contentLength);
			}
			bos.close();

			is.close();
			con.disconnect();

			status = ST_COMPLETE;

		} catch (IOException e) {

			switch (status) {
			case ST_SETCON:
				errorCode = 1;
				break;
			case ST_CONNECT:
				errorCode = 1;
				break;
			case ST_SEND:
				errorCode = 1;
				break;
			case ST_RECEIVED:
				errorCode = 3;
				break;
			case ST_WRITE:
				errorCode = 4;
				break;
			default:
				errorCode = 5;
				break;
			}
		}

		// The HTTP response code; it stays -1 if reading it fails.
		int responseCode = -1;

		try {

			// On error paths bos may still be open, so it is closed here.
			responseCode = con.getResponseCode();

			if (bos != null) {
				bos.close();
			}
		} catch (IOException e2) {

		}
		// The error paths skip the disconnect above, so it is done here once the code is read.
		con.disconnect();

		// ステータスは最終的に400エラーなどもエラーで通知する
		if (responseCode >= 400) {
			errorCode = responseCode;
		}

		this.status = ST_END;

		// The result code is sent before the final ST_END status report.
		jnilib.httpSetResultStatus(nativeHandle, this.errorCode);
		jnilib.httpSetConnectionStatus(nativeHandle, this.status, partialSize, contentLength);
	}

}
