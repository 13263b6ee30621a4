/*
 * The states a SixMediaPlayerInterface reports through getStatus, from INIT through playback to
 * ERROR.
 */
package com.obnonor.lib.player;

public enum SixMediaPlayerStatus {
	INIT, PREPARING, PLAYING, PAUSED, COMPLETED, ERROR
}
