/*
 * Adds a JSON playlist, a current index and random and loop modes on top of the single-track
 * player service, forwarding each plain player call to getMusicPlayer when it exists. Navigation
 * runs from hasNextSong or hasPreviousSong, which apply the modes, to playNextSong or
 * playPreviousSong, which pick an index, and then to jumpToItem, which loads that list entry into
 * the player with setItem. Player completion events drive automatic advance. Mode changes are
 * broadcast to every player listener, including this service, whose onPlayerUpdate then updates
 * the wake lock. getContent and setContent save and restore the list, index and modes as JSON.
 */
package com.obnonor.lib.player.list;

import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerService;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import java.util.Iterator;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SixMusicListPlayer extends SixMediaPlayerService implements SixMusicListPlayerInterface {

    /** CONSTANT **/
    protected static final String KEY_PLAY_LIST = "playlist";
    /**
     * These keys name the fields of the JSON object built by getContent and read back by
     * setContent.
     */
    protected static final String KEY_PLAY_ITEM = "playitem";
    protected static final String KEY_RANDOM_MODE = "random";
    protected static final String KEY_LOOP_MODE = "loop";

    /** MANAGER **/
    protected JSONArray mList = new JSONArray();
    /**
     * Index of the current entry in mList; it can point past the end after a failed jump, since
     * jumpToItem stores it before the lookup.
     */
    protected int mItemSn;
    protected SixMusicPlayerRandomMode mRandomMode;
    protected SixMusicPlayerLoopMode mLoopMode;
    protected Random mRandom;

    /** CONSTRUCTOR **/
    public SixMusicListPlayer() {
        super();
        // Defaults: walk the list in order and stop at its end rather than wrapping.
        mLoopMode = SixMusicPlayerLoopMode.SINGLE_ALBUM;
        mRandomMode = SixMusicPlayerRandomMode.SEQUENTIAL;
        mRandom = new Random();
    }

    /** METHODS OF OVERRIDE **/
    public void onDestroy() {
        // Releases the player and informs other listeners before the base class removes this
        // listener and drops the wake lock.
        release();
        super.onDestroy();
    }

    /** METHODS of SixMediaPlayerInterface **/
    @Override
    public void release() {
        // Other listeners get onPlayerDestroy only when a player existed to release.
        if (getMusicPlayer() != null) {
            getMusicPlayer().release();
            notifyDestroy();
        }
    };

    @Override
    public Queue<SixMediaPlayerListener> getListener() {
        // This and the following wrappers forward to the player when getMusicPlayer returns one;
        // with no player they do nothing or return null, false or 0.
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getListener() : null;
    }

    @Override
    public void addListener(SixMediaPlayerListener listener) {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.addListener(listener);
    }

    @Override
    public void removeListener(SixMediaPlayerListener listener) {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.removeListener(listener);
    }

    @Override
    public void restart() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.restart();
    }

    @Override
    public void resume() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.resume();
    }

    @Override
    public void pause() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.pause();
    }

    @Override
    public void stop() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.stop();
    }

    @Override
    public void seekTo(int progress) {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.seekTo(progress);
    }

    @Override
    public SixMediaPlayerStatus getStatus() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getStatus() : null;
    }

    @Override
    public boolean isPlaying() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public boolean isPaused() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPaused() : false;
    }

    @Override
    public boolean isPreparing() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isPreparing() : false;
    }

    @Override
    public boolean isCompleted() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.isCompleted() : false;
    }

    @Override
    public void getProgress() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.getProgress();
    }

    @Override
    public int getVolume() {
        SixMediaPlayerInterface player = getMusicPlayer();
        return player != null ? player.getVolume() : 0;
    }

    @Override
    public void setVolume(int volume) {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null)
            player.setVolume(volume);
    }

    /** METHODS of SixMusicListPlayerInterface **/
    @Override
    public void setList(JSONArray list, int itemSn, boolean autoPlay) {
        // The caller's array is kept by reference, so later changes to it change this playlist;
        // the index is stored even when the list is empty and nothing gets loaded.
        mList = list;
        mItemSn = itemSn;
        jumpToItem(mItemSn, autoPlay);
    }

    @Override
    public int addItem(JSONObject item) {
        // The new entry's index is the length before appending, so a list of 3 returns 3.
        int sn = mList.length();
        mList.put(item);
        return sn;
    }

    @Override
    public JSONObject getItem(int sn) {
        JSONObject item = null;
        try {
            // An index out of range or an entry that is not an object throws JSONException, which
            // yields null.
            item = mList.getJSONObject(sn);
        } catch (JSONException e) {
        }
        return item;
    }

    @Override
    public JSONObject getItem() {
        JSONObject item = null;
        try {
            // Asks the player for the item it holds rather than reading mList; with no player the
            // NullPointerException is caught and null is returned.
            item = getMusicPlayer().getItem();
        } catch (NullPointerException e) {
        }
        return item;
    }

    @Override
    public void setItem(JSONObject item, boolean autoPlay) {
    }

    @Override
    public boolean jumpToItem(int itemSn, boolean autoPlay) {
        boolean result = false;
        // An empty list changes nothing and returns false; otherwise the index is stored before
        // the lookup, so a bad index moves mItemSn without loading anything.
        if (mList.length() >= 1) {
            mItemSn = itemSn;
            JSONObject item;
            try {
                item = mList.getJSONObject(itemSn);
                getMusicPlayer().setItem(item, autoPlay);
                result = true;
            } catch (JSONException e) {
            }
        }
        return result;
    }

    @Override
    public boolean hasPreviousSong() {
        boolean hasPreviousSong = true;

        // Random mode always has another song; otherwise NO_LOOP never does, ALL_LOOP always does,
        // and the other modes need an entry before the current one.
        if (isInRandomMode())
            return hasPreviousSong;

        switch (mLoopMode) {
            case NO_LOOP:
                hasPreviousSong = false;
                break;
            case ALL_LOOP:
                hasPreviousSong = true;
                break;
            default:
                // For SINGLE_SONG and SINGLE_ALBUM: at index 0 there is nothing before, and at
                // index 2 there is.
                if (mItemSn > 0)
                    hasPreviousSong = true;
                else
                    hasPreviousSong = false;
                break;
        }

        return hasPreviousSong;
    }

    @Override
    public boolean hasNextSong() {
        boolean hasNextSong = true;

        if (isInRandomMode())
            return hasNextSong;

        switch (mLoopMode) {
            case NO_LOOP:
                hasNextSong = false;
                break;
            case ALL_LOOP:
                hasNextSong = true;
                break;
            default:
                // With 3 entries, index 1 has a next song and index 2 does not; an empty list
                // gives false for any non-negative index.
                if (mItemSn < mList.length() - 1)
                    hasNextSong = true;
                else
                    hasNextSong = false;
                break;
        }

        return hasNextSong;
    }

    @Override
    public void onVolume(int currentVolume, int maxVolume) {
        // Relays the player's volume change to every other registered listener.
        Queue<SixMediaPlayerListener> listener = getMusicPlayer().getListener();
        if (listener != null) {
            Iterator<SixMediaPlayerListener> iter = listener.iterator();
            while (iter.hasNext()) {
                SixMediaPlayerListener l = iter.next();
                // This service is one of the player's listeners, and has the event already.
                if (l != this)
                    l.onVolume(currentVolume, maxVolume);
            }
        }
    }

    @Override
    public boolean playPreviousSong() {
        boolean result = false;

        // With an empty list nothing happens and false is returned; otherwise a missing previous
        // song or a failed jump stops the player.
        if (mList.length() >= 1) {
            int itemSn = mItemSn;
            if (hasPreviousSong()) {
                if (isInRandomMode()) {
                    if (mList.length() > 1) {
                        // The draw is 0..n-2 and is bumped by one from the current index up, so the
                        // result is any of 0..n-1 but the current song, each as likely. With n=4
                        // and current 1, a draw of 1 becomes 2 and 2 becomes 3. A one-item list
                        // keeps the current index.
                        itemSn = mRandom.nextInt(mList.length() - 1);
                        if (itemSn >= mItemSn)
                            itemSn++;
                    }
                } else if (isInAllLoopMode()) {
                    // All-loop wraps, so with 4 entries index 0 goes to 3; other modes step back
                    // by one, which hasPreviousSong keeps at 0 or above.
                    itemSn = mItemSn == 0 ? mList.length() - 1 : mItemSn - 1;
                } else
                    itemSn = mItemSn - 1;
                // On a failed jump the index still moves to the target, and the player is stopped
                // below.
                if (jumpToItem(itemSn, true))
                    result = true;
                else
                    mItemSn = itemSn;
            }
            if(!result)
                stop();
        }

        return result;
    }

    @Override
    public boolean playNextSong() {
        boolean result = false;
        if (mList.length() >= 1) {
            int itemSn = mItemSn;
            // The index comes from a random draw, an all-loop wrap (with 4 entries, 3 goes to 0),
            // or one step forward, which hasNextSong keeps inside the list.
            if (hasNextSong()) {
                if (isInRandomMode()) {
                    if (mList.length() > 1) {
                        // Same draw as in playPreviousSong: any other entry, each equally likely;
                        // a single-entry list plays its only entry again.
                        itemSn = mRandom.nextInt(mList.length() - 1);
                        if (itemSn >= mItemSn)
                            itemSn++;
                    }
                } else if (isInAllLoopMode())
                    itemSn = mItemSn == mList.length() - 1 ? 0 : mItemSn + 1;
                else
                    itemSn = mItemSn + 1;
                if (jumpToItem(itemSn, true))
                    result = true;
                else
                    mItemSn = itemSn;
            }
            // Reaching the end without looping, or a failed jump, stops the player.
            if(!result)
                stop();
        }
        return result;
    }

    @Override
    public void toggleRandomMode() {
        // Random mode turns off the player's own looping; leaving it turns looping back on only in
        // SINGLE_SONG, matching toggleLoopMode.
        if (isInRandomMode()) {
            mRandomMode = SixMusicPlayerRandomMode.SEQUENTIAL;
            if(mLoopMode == SixMusicPlayerLoopMode.SINGLE_SONG)
                getMusicPlayer().setLooping(true);
        }else {
            mRandomMode = SixMusicPlayerRandomMode.RANDOM;
            getMusicPlayer().setLooping(false);
        }
        // Listeners are told, this service among them, so the mode change and the wake lock state
        // are refreshed.
        notifyPlayerUpdate();
    }

    @Override
    public void toggleLoopMode() {
        // The mode is set before the player is touched, so with no player the NullPointerException
        // is swallowed after the mode has already changed.
        try {
            // Cycles SINGLE_SONG, SINGLE_ALBUM, ALL_LOOP and back; NO_LOOP has no case and stays
            // as it is. Player looping is on only for SINGLE_SONG.
            switch (mLoopMode) {
                case SINGLE_SONG:
                    setLoopMode(SixMusicPlayerLoopMode.SINGLE_ALBUM);
                    getMusicPlayer().setLooping(false);
                    break;
                case SINGLE_ALBUM:
                    setLoopMode(SixMusicPlayerLoopMode.ALL_LOOP);
                    getMusicPlayer().setLooping(false);
                    break;
                case ALL_LOOP:
                    setLoopMode(SixMusicPlayerLoopMode.SINGLE_SONG);
                    getMusicPlayer().setLooping(true);
                    break;
            }
        } catch (NullPointerException e) {
        }
        notifyPlayerUpdate();
    }

    @Override
    public JSONArray getList() {
        return mList;
    }

    @Override
    public int getItemSn() {
        return mItemSn;
    }

    @Override
    public boolean isInNoLoopMode() {
        return mLoopMode == SixMusicPlayerLoopMode.NO_LOOP;
    }

    @Override
    public boolean isInSingleLoopMode() {
        return mLoopMode == SixMusicPlayerLoopMode.SINGLE_SONG;
    }

    @Override
    public boolean isInAlbumLoopMode() {
        return mLoopMode == SixMusicPlayerLoopMode.SINGLE_ALBUM;
    }

    @Override
    public boolean isInAllLoopMode() {
        return mLoopMode == SixMusicPlayerLoopMode.ALL_LOOP;
    }

    @Override
    public boolean isInRandomMode() {
        return mRandomMode == SixMusicPlayerRandomMode.RANDOM;
    }

    @Override
    public SixMusicPlayerLoopMode getLoopMode() {
        return mLoopMode;
    }

    @Override
    public void setLoopMode(SixMusicPlayerLoopMode loopMode) {
        mLoopMode = loopMode;
    }

    /** METHODS of SixMusicListPlayer **/
    // Protected Methods
    protected void notifyPlayerUpdate() {
        // Every listener is called, this service included, so its onPlayerUpdate re-checks the
        // wake lock.
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            Queue<SixMediaPlayerListener> listener = player.getListener();
            if (listener != null) {
                Iterator<SixMediaPlayerListener> iter = listener.iterator();
                while (iter.hasNext()) {
                    SixMediaPlayerListener l = iter.next();
                    l.onPlayerUpdate();
                }
            }
        }
    }

    protected void notifyDestroy() {
        SixMediaPlayerInterface player = getMusicPlayer();
        if (player != null) {
            Queue<SixMediaPlayerListener> listener = player.getListener();
            if (listener != null) {
                Iterator<SixMediaPlayerListener> iter = listener.iterator();
                while (iter.hasNext()) {
                    SixMediaPlayerListener l = iter.next();
                    // This service is one of the player's listeners, and has the event already.
                    if (l != this)
                        l.onPlayerDestroy();
                }
            }
        }
    }

    @Override
    public boolean isLooping() {
        // Reads and sets the player's own looping flag, the same flag the toggles set.
        return getMusicPlayer().isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        getMusicPlayer().setLooping(looping);
    }

    @Override
    public JSONObject getContent() {
        JSONObject content = new JSONObject();
        try {
            // List and index are written only when a list exists; modes are stored as enum
            // ordinals, so reordering the enums changes what saved content means.
            if (mList != null) {
                content.put(KEY_PLAY_LIST, mList);
                content.put(KEY_PLAY_ITEM, mItemSn);
            }
            content.put(KEY_RANDOM_MODE, mRandomMode.ordinal());
            content.put(KEY_LOOP_MODE, mLoopMode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure discards the partial object and returns null.
            content = null;
        }
        return content;
    }

    @Override
    public void setContent(JSONObject content) {
        if (content != null) {
            JSONArray list = content.optJSONArray(KEY_PLAY_LIST);
            // A missing list leaves the current list and index as they are; a present one is
            // loaded without starting playback, and a missing index defaults to 0.
            if (list != null) {
                int itemSn = content.optInt(KEY_PLAY_ITEM, 0);
                setList(list, itemSn, false);
            }
            // Missing mode keys default to ordinal 0, which for loop mode is NO_LOOP; an ordinal
            // outside the enum throws ArrayIndexOutOfBoundsException.
            int codeRandom = content.optInt(KEY_RANDOM_MODE, 0);
            mRandomMode = SixMusicPlayerRandomMode.values()[codeRandom];
            int codeLoop = content.optInt(KEY_LOOP_MODE, 0);
            mLoopMode = SixMusicPlayerLoopMode.values()[codeLoop];
        }
    }

    @Override
    public void onPlayerComplete() {
        super.onPlayerComplete();
        // Random mode, or any loop mode other than SINGLE_SONG, advances when hasNextSong allows
        // it, so NO_LOOP and the last entry of SINGLE_ALBUM just stop; sequential SINGLE_SONG
        // restarts the same entry.
        if (isInRandomMode() || !isInSingleLoopMode()) {
            if (hasNextSong()) {
                LogUtil.e("onPlayerComplete", "next");
                playNextSong();
            } else {
                LogUtil.e("onPlayerComplete", "no next");
            }
        } else {
            LogUtil.e("onPlayerComplete", "restart");
            getMusicPlayer().restart();
        }
        return;
    }

    @Override
    public void onPlayerDestroy() {
        // Relays the player's destroy event to the other listeners.
        notifyDestroy();
        super.onPlayerDestroy();
    }
}
