/*
 * Wraps one MediaPlayer in a state machine that tracks its lifecycle in an int status and checks
 * that status before most calls to the player. Calls made while an asynchronous prepare is pending
 * are recorded in asyncReq and requestSeek, and onPrepared applies them when preparation ends.
 * open must run first, from the idle state, and start then prepares on demand. onAppPause releases
 * the player and saves the prior status and position. onAppResume builds a new player, reopens the
 * same file and prepares it again to restore that status.
 */
package com.syvito.android_jni.mx;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CustomMediaPlayer implements MxSoundPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private MediaPlayer mp;
	/**
	 * One of the ST_ constants. ST_APPPAUSED and ST_END mean the player has been released and mp
	 * is null.
	 */
	private int status;
	private String fname;
	/**
	 * Set by onCompletion when non-looping playback finishes, and read through isPlayEnd. Cleared
	 * by start, reset, release and clearPlayEnd.
	 */
	private boolean playEnd;
	/**
	 * Status saved by onAppPause so that onAppResume can restore it; otherwise ST_IDOL.
	 */
	private int statusBack;
	/**
	 * REQ_ constant to apply when the pending prepareAsync finishes. The latest call overwrites
	 * any earlier request.
	 */
	private int asyncReq;
	/**
	 * Position in milliseconds for onPrepared to seek to, or -1 for none.
	 */
	private int requestSeek;

	public static final int ST_END = 0;
	public static final int ST_IDOL = 1;
	public static final int ST_INITIALIZED = 2;
	public static final int ST_PREPARING = 3;
	public static final int ST_PREPARED = 4;
	public static final int ST_STARTED = 5;
	public static final int ST_PAUSED = 6;
	public static final int ST_STOPPED = 7;
	public static final int ST_PLAYBACKCOMPLETED = 8;
	public static final int ST_APPPAUSED = 9;
	public static final int ST_ERROR = -1;

	public static final int REQ_NONE = 0;
	public static final int REQ_START = 1;
	public static final int REQ_PAUSE = 2;
	public static final int REQ_STOP = 3;


	public CustomMediaPlayer() {
		mp = new MediaPlayer();
		init();
	}

	private void init() {
		fname = null;
		status = ST_IDOL;
		statusBack = ST_IDOL;
		asyncReq = REQ_NONE;
		playEnd = false;
		requestSeek = -1;
		
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
	}
	
	/**
	 * Applies the deferred request once prepareAsync finishes. For START or PAUSE it first
	 * performs any pending seek; START then plays, and PAUSE leaves the player in ST_PREPARED at
	 * that position, so a later pause() call starts it. STOP stops the player, and NONE leaves it
	 * prepared.
	 */
	public void onPrepared(MediaPlayer player) {
		// Ignores the callback once the player has been released.
		if (null == mp) return;
		status = ST_PREPARED;
		if (asyncReq == REQ_START || asyncReq == REQ_PAUSE) {
			if (requestSeek >= 0) {
				mp.seekTo(requestSeek);
				requestSeek = -1;
			}
			if (asyncReq == REQ_START) {
				mp.start();
				status = ST_STARTED;
			}
		} else if (asyncReq == REQ_STOP) {
			mp.stop();
			status = ST_STOPPED;
		}
		// Cleared after every branch, so a request is applied at most once.
		asyncReq = REQ_NONE;
	}

	/**
	 * The parameter shadows the field, so the checks here use the player that finished. If it is
	 * looping, nothing changes.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (null == mp) return;
		if (!mp.isLooping()) {
			if (status == ST_STARTED) {
				status = ST_PLAYBACKCOMPLETED;
			}
			playEnd = true;
		}
	}
	/**
	 * Returns false, which MediaPlayer treats as an error that was not handled.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Decodes the path from Shift_JIS bytes and opens it without preparing; preparation waits
	 * until start. Returns false with ST_ERROR if the charset is missing.
	 */
	public boolean open(byte[] fnameByteStr) {
		try {
			return this.open(new String(fnameByteStr, "Shift_JIS"), false);
		} catch (UnsupportedEncodingException ex) {
			status = ST_ERROR;
		}
		return false;
	}
	
	/**
	 * Succeeds only with a live player in ST_IDOL and a non-null path. It sets the data source
	 * from the file descriptor, moves to ST_INITIALIZED, and with doPrepare also starts an
	 * asynchronous prepare. A file that cannot be opened gives ST_ERROR; an IllegalStateException
	 * is logged and returns false.
	 */
	private boolean open(String fname, boolean doPrepare) {
		if (null == mp) { return false; }
		if (status != ST_IDOL) { return false; }
		if (null == fname) { return false; }
		// Stored before the open attempt, so getFilename and onAppResume still see the path if
		// opening fails.
		this.fname = fname;

		try {
	    	// MediaPlayer keeps its own copy of the descriptor, so the stream is closed at once.
	    	try (FileInputStream in = new FileInputStream(fname)) {
		    	mp.setDataSource(in.getFD());
		    	status = ST_INITIALIZED;
			} catch (IOException ex) {
		    	status = ST_ERROR;
				return false;
			}
	    	if (doPrepare) {
		    	status = ST_PREPARING;
		    	mp.prepareAsync();
			}
			
			return true;
		} catch (IllegalStateException ex) {
			Log.w("MatrixEngine", "sound error:" + ex);
			return false;
		}
	}

	/**
	 * Toggles playback. From paused or prepared it starts, from started it pauses, and while
	 * preparing it defers a pause; other states are ignored. Status changes only after the player
	 * call succeeds.
	 */
	public void pause() {
		if (null == mp) { return; }
		if (status == ST_PAUSED || status == ST_PREPARED) {
			try {
				mp.start();
			} catch (IllegalStateException ex) {
				Log.w("MatrixEngine", "sound error:" + ex);
				return;
			}
			status = ST_STARTED;
		} else if (status == ST_STARTED) {
			try {
				mp.pause();
			} catch (IllegalStateException ex) {
				Log.w("MatrixEngine", "sound error:" + ex);
				return;
			}
			status = ST_PAUSED;
		} else if (status == ST_PREPARING) {
			asyncReq = REQ_PAUSE;
		}
	}
	/**
	 * Unlike pause, this never resumes playback. It only pauses a started player, or defers a
	 * pause while preparing.
	 */
	public void pauseOnly() {
		if (null == mp) { return; }
		if (status == ST_STARTED) {
			try {
				mp.pause();
			} catch (IllegalStateException ex) {
				Log.w("MatrixEngine", "sound error:" + ex);
				return;
			}
			status = ST_PAUSED;
		} else if (status == ST_PREPARING) {
			asyncReq = REQ_PAUSE;
		}
	}
	public void stop() {
		if (null == mp) { return; }
		if (status == ST_PREPARED || status == ST_STARTED || status == ST_PAUSED || status == ST_PLAYBACKCOMPLETED) {
			// Set before the player call, so status stays ST_STOPPED even if stop throws. From
			// there a later start prepares again.
			status = ST_STOPPED;
			try {
				mp.stop();
			} catch (IllegalStateException ex) {
				Log.w("MatrixEngine", "sound error:" + ex);
				return;
			}
			asyncReq = REQ_NONE;
		} else if (status == ST_PREPARING) {
			asyncReq = REQ_STOP;
		}
	}
	public void start() {
		this.start(0);
	}
	/**
	 * From a prepared, started, paused or completed state it plays at once. From initialized or
	 * stopped it must prepare first, so it records REQ_START and the seek for onPrepared. While
	 * preparing, it only replaces the pending request.
	 */
	public void start(int seek) {
		if (null == mp) { return; }
		if (status == ST_PREPARED || status == ST_STARTED || status == ST_PLAYBACKCOMPLETED || status == ST_PAUSED) {
			// Seeks only while playing. start() passes 0, so a paused track resumes where it was,
			// while a playing track restarts from 0.
			if (mp.isPlaying() && seek >= 0) {
				mp.seekTo(seek);
			}
			mp.start();
			status = ST_STARTED;
		} else if (status == ST_INITIALIZED || status == ST_STOPPED) {
			asyncReq = REQ_START;
			requestSeek = seek;
			status = ST_PREPARING;
			try {
				mp.prepareAsync();
			} catch (IllegalStateException ex) {
				// reopen the same file and retry once
				String fb = fname;
				reset();
				if (open(fb, false)) {
					asyncReq = REQ_START;
					requestSeek = seek;
					status = ST_PREPARING;
					try {
						mp.prepareAsync();
					} catch (IllegalStateException ex1) {
				    	Log.w("MatrixEngine", "sound error:" + ex1);
						return;
					}
				}
			}
		} else if (status == ST_PREPARING) {
			asyncReq = REQ_START;
			requestSeek = seek;
		}
		playEnd = false;
	}
	/**
	 * Seeks at once when prepared, started or paused. While preparing, the position replaces the
	 * pending seek, which onPrepared applies only if a start or pause is pending.
	 */
	public void seekTo(int seek) {
		if (null == mp) { return; }
		if (status == ST_PREPARED || status == ST_STARTED || status == ST_PAUSED) {
	    	try {
	    		mp.seekTo(seek);
			} catch (IllegalStateException ex) {
				Log.w("MatrixEngine", "sound error:" + ex);
				return;
			}
		} else if (status == ST_PREPARING) {
			requestSeek = seek;
		}
	}

	/**
	 * Returns the same player to ST_IDOL so open can be called again, dropping any pending request
	 * and the file name.
	 */
	public void reset() {
		if (null == mp) { return; }

		mp.reset();
		
		status = ST_IDOL;
		statusBack = ST_IDOL;
		asyncReq = REQ_NONE;
		playEnd = false;
		requestSeek = -1;
		fname = null;
	}
	public void release() {
		// After ST_END, repeat calls do nothing, and the null checks on mp make the other methods
		// return early.
		if (status == ST_END) { return; }
		if (null != mp) {
			mp.release();
			mp = null;
		}
		fname = null;
		status = ST_END;
		statusBack = ST_IDOL;
		asyncReq = REQ_NONE;
		playEnd = false;
		requestSeek = -1;
	}
	
	/**
	 * Releases the player and keeps fname and the old status, so onAppResume can reopen the file.
	 */
	public void onAppPause() {
		if (status == ST_END || status == ST_APPPAUSED) { return; }
		
		if ((status == ST_PAUSED || status == ST_STARTED) && mp != null) {
			// For example, a track paused at 12000 ms stores requestSeek = 12000, and onPrepared
			// seeks there after resume.
			requestSeek = mp.getCurrentPosition();
		}

		if (mp != null) {
			mp.release();
			mp = null;
		}
		statusBack = status;
		status = ST_APPPAUSED;
	}
	
	/**
	 * Acts only after onAppPause. A saved started state resumes playback, saved paused, prepared
	 * and completed states end in ST_PREPARED, and a saved preparing state keeps its pending
	 * request. A saved initialized or stopped state stays initialized. If reopening fails,
	 * statusBack is not cleared.
	 */
	public void onAppResume() {
		if (status != ST_APPPAUSED) { return; }

		mp = new MediaPlayer();
		status = ST_IDOL;
		// Listeners are registered again because this is a new player.
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		
		if (!this.open(fname, false)) {
			return;
		}
		// restore the state held before the app was paused
		switch (statusBack) {
		case ST_PREPARING:
			status = ST_PREPARING;
			mp.prepareAsync();
			break;
		case ST_PAUSED:
			asyncReq = REQ_PAUSE;
			status = ST_PREPARING;
			mp.prepareAsync();
			break;
		case ST_PLAYBACKCOMPLETED:
			asyncReq = REQ_NONE;
			status = ST_PREPARING;
			mp.prepareAsync();
			break;
		case ST_PREPARED:
			status = ST_PREPARING;
			asyncReq = REQ_NONE;
			mp.prepareAsync();
			break;
		case ST_STARTED:
			asyncReq = REQ_START;
			status = ST_PREPARING;
			mp.prepareAsync();
			break;
		}
	
		statusBack = ST_IDOL;
	}
	
	/**
	 * Returns false when the player has been released. An IllegalStateException is logged and also
	 * reported as false.
	 */
	public boolean isPlaying() {
		if (null == mp) { return false; }
    	try {
    		return mp.isPlaying();
		} catch (IllegalStateException ex) {
			Log.w("MatrixEngine", "sound error:" + ex);
		}
		return false;
	}
	/**
	 * Applies to the current player only; a player rebuilt by onAppResume starts with the player's
	 * default.
	 */
	public void setLooping(boolean loop) {
		if (null == mp) { return; }
		mp.setLooping(loop);
	}
	public boolean isPlayEnd() {
		return playEnd;
	}
	public void clearPlayEnd() {
		playEnd = false;
	}
	public String getFilename() {
		return fname;
	}
	/**
	 * Sets the same gain on the left and right channels.
	 */
	public void setVolume(float gain) {
		if (null == mp) { return; }
		mp.setVolume(gain, gain);
	}
}
