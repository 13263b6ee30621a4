/*
 * Four loop modes; their declaration order matters because list-player content saves them as
 * ordinals.
 */
package com.obnonor.lib.player.list;

public enum SixMusicPlayerLoopMode {
    NO_LOOP, SINGLE_SONG, SINGLE_ALBUM, ALL_LOOP
}
