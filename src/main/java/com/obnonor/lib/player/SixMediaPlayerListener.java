/*
 * Receives a player's events: updates, completion, progress, volume as a level out of a maximum,
 * errors with a SixMediaPlayerError, and destruction.
 */
package com.obnonor.lib.player;

/**
 * Player events. They may arrive on any thread; progress values are in seconds.
 */
public interface SixMediaPlayerListener {
	public void onPlayerUpdate();
	public void onPlayerComplete();
	public void onProgress(int current, int buffer, int total);
	public void onVolume(int level, int max);
	public void onError(SixMediaPlayerError code, String message);
	public void onPlayerDestroy();
}
