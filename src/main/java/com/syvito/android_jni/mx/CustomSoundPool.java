/*
 * Plays a short clip through a shared SoundPool behind the same sound-player interface. open loads
 * the file and keeps the sample id, and start plays it and keeps the returned stream id, which
 * stop, looping and volume then act on. Pause, seek and end-of-play reporting do nothing here.
 * onAppPause forgets the stream, and onAppResume loads the file again under a new sample id.
 */
package com.syvito.android_jni.mx;

import android.media.SoundPool;

import java.io.UnsupportedEncodingException;

public class CustomSoundPool implements MxSoundPlayer {
	private String fname;
	/**
	 * Sample id returned by load. Methods check for 0 before using the pool.
	 */
	private int id = 0;
	// The stream that play() returned; stop, loop and volume act on it, not on the sample id.
	private int streamId = 0;
	private boolean playing = false;
	private boolean looping = false;
    private SoundPool spool;
    
    public CustomSoundPool(SoundPool spool) {
    	this.spool = spool;
    }
	
	public boolean open(byte[] fnameByteStr) {
		try {
			this.fname = new String(fnameByteStr, "Shift_JIS");
		} catch (UnsupportedEncodingException ex) {
			return false;
		}
		return this.open(fname);
	}
	
	/**
	 * The second argument to load is the priority. A non-negative id counts as success, and
	 * looping is then turned off.
	 */
	protected boolean open(String pathName) {
		fname = pathName;
		id = spool.load(fname, 0);
		if (id >= 0) {
			setLooping(false);
			return true;
		} else {
			return false;
		}
	}
	
	public void pause() {}
	public void pauseOnly() {}
	public void stop() {
		if (id == 0) { return; }
		spool.stop(streamId);
		playing = false;
	}
	public void start() {
		if (id == 0) { return; }
		// Stops a stream still marked as playing, so a restart does not overlap two copies.
		if (playing) { spool.stop(streamId); }
    	// Full volume on both channels, priority 1, the loop count setLooping chose, normal rate.
    	streamId = spool.play(id, 1.0f, 1.0f, 1, looping ? -1 : 0, 1.0f);
    	playing = true;
	}
	/**
	 * The seek position is ignored, and the clip plays from its beginning.
	 */
	public void start(int seek) {
		this.start();
	}
	
	public void seekTo(int seek) {}
	public boolean isPlaying() { return playing; }

	/**
	 * Like release, but it also forgets the file name.
	 */
	public void reset() {
		if (id > 0) {
			spool.stop(streamId);
			spool.unload(id);
		}
		id = 0;
		playing = false;
		looping = false;
		fname = null;
	}
	public void release() {
		if (id > 0) {
			spool.stop(streamId);
			spool.unload(id);
		}
		id = 0;
		playing = false;
		looping = false;
	}

	public void onAppPause() {
		playing = false;
		streamId = 0;
	}
	
	/**
	 * Reloads only if a sample was loaded before, and replaces the old id. The looping flag is
	 * kept for the next start.
	 */
	public void onAppResume() {
		if (id > 0) {
			id = spool.load(fname, 0);
			if (looping) {
				this.setLooping(looping);
			}
		}
	}

	public boolean isPlayEnd() { return false; }
	public void clearPlayEnd() {}

	/**
	 * Stores the flag for the next start and also applies it to the current stream. Ignored until
	 * a sample is loaded.
	 */
	public void setLooping(boolean loop) {
		if (id == 0) { return; }
		looping  = loop;
		spool.setLoop(streamId, loop ? -1 : 0);
	}

	public String getFilename() { return fname; }

	public void setSoundPool(SoundPool pool) {
		spool = pool;		
	}

	public void setVolume(float gain) {
		if (id == 0) { return; }
		spool.setVolume(streamId, gain, gain);
	}
}
