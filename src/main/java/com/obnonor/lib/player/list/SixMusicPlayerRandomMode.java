/*
 * Two play orders; adding or reordering constants changes what saved ordinals mean.
 */
package com.obnonor.lib.player.list;

/**
 * Ordinals are saved and restored by position, as SixMusicPlayerLoopMode's.
 */
public enum SixMusicPlayerRandomMode {
    SEQUENTIAL, RANDOM
}
