/*
 * Contract for a player notification: set title, artist, progress and duration, then show or hide
 * it.
 */
package com.obnonor.lib.player;

public interface SixMediaPlayerNotification {
    public void setTitle(String title);
    public void setArtist(String title);
    public void setProgress(int progress);
    public void setDuration(int duration);
    public void show();
    public void hide();
}
