/*
 * Declares what a sound player offers: opening a file named by a byte string, playing, pausing,
 * stopping and seeking by sample time, volume, looping, end-of-play tracking and app pause and
 * resume hooks.
 */
package com.syvito.android_jni.mx;

public interface MxSoundPlayer {
	public boolean open(byte[] fnameByteStr);
	public void pause();
	public void pauseOnly();
	public void stop();
	public void start();
	public void start(int sampleTime);
	public void seekTo(int sampleTime);
	public void reset();
	public void release();
	public void setVolume(float volume);
	public void onAppPause();
	public void onAppResume();
	public boolean isPlaying();
	public void setLooping(boolean looping);
	public boolean isPlayEnd();
	public void clearPlayEnd();
	public String getFilename();
}
