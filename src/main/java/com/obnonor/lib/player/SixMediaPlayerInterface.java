/*
 * Declares the controls of a player that holds one JSON item: setting the item or a URI, changing
 * play state and seeking, state queries matching SixMediaPlayerStatus, volume and looping. It also
 * keeps a queue of SixMediaPlayerListener objects that receive its events, and the listeners are
 * added and removed through it.
 */
package com.obnonor.lib.player;

import java.util.Queue;

import org.json.JSONObject;

/**
 * A player of one item at a time. getProgress reports through the listeners' onProgress.
 */
public interface SixMediaPlayerInterface {
	public void release();
	public void setItem(JSONObject item, boolean play);
	public JSONObject getItem();
	public void setUri(String uri);
	public void restart();
	public void resume();
	public void pause();
	public void stop();
	public void seekTo(int position);
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isPreparing();
	public boolean isCompleted();
	public SixMediaPlayerStatus getStatus();
	public void getProgress();
	public int getVolume();
	public void setVolume(int volume);
	public boolean isLooping();
	public void setLooping(boolean looping);
	public Queue<SixMediaPlayerListener> getListener();
	public void addListener(SixMediaPlayerListener listener);
	public void removeListener(SixMediaPlayerListener listener);
}
