/*
 * Two error kinds passed to SixMediaPlayerListener.onError with a message: a player failure and an
 * unsupported operation.
 */
package com.obnonor.lib.player;

public enum SixMediaPlayerError {
	ERROR_MEDIA_PLAYER, ERROR_UNSUPPORT_OPERATION
}
