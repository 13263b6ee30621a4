package com.obnonor.lib.player.list;

import com.obnonor.lib.player.SixMediaPlayerInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List player addressed by item index. Random mode overrides loop mode when deciding whether a
 * next or previous song exists.
 */
public interface SixMusicListPlayerInterface extends SixMediaPlayerInterface {
    /**
     * Set the list
     * 
     * @param list is the list
     * @param itemSn is the song
     * @param autoPlay if true then while play, else only switch item
     */
    public void setList(JSONArray list, int itemSn, boolean autoPlay);
    
    /**
     * Add item to the last of list
     * 
     * @param item is the item
     * @return the serial number no. of item on success
     */
    public int addItem(JSONObject item);
    
    /**
     * Get JSON Object of item
     * 
     * @param itemSn no. of item
     * @return the JSON object of item on success
     */
    public JSONObject getItem(int itemSn);
    
    /**
     * Jump to the song item of list
     * 
     * @param itemSn no. of item
     * @param autoPlay if true then while play, else only switch item
     * @return true if jump to the item successfully
     */
    public boolean jumpToItem(int itemSn, boolean autoPlay);

    /**
     * Return true while there is a song before item
     * 
     * @return true if there has previous song to play
     */
    public boolean hasPreviousSong();
    
    /**
     * Return true while there is a song later item
     * 
     * @return true if there has next song to play
     */
    public boolean hasNextSong();
    
    /**
     * Play previous song
     * 
     * @return true if can be played
     */
    public boolean playPreviousSong();
    
    /**
     * Play next song
     * 
     * @return true if can be played
     */
    public boolean playNextSong();
    
    /**
     * Toggle the random mode in/off
     */
    public void toggleRandomMode();
    
    /**
     * Toggle the loop mode among single song loop, single albume loop and all loop
     */
    public void toggleLoopMode();
    
    /** GETTER of list **/
    public JSONArray getList();
    /** GETTER of item serial number **/
    public int getItemSn();
    /** GETTER of no loop mode **/
    public boolean isInNoLoopMode();
    /** GETTER of sinle loop mode **/
    public boolean isInSingleLoopMode();
    /** GETTER of sinle album loop mode **/
    public boolean isInAlbumLoopMode();
    /** GETTER of all loop mode **/
    public boolean isInAllLoopMode();
    /** GETTER of random mode **/
    public boolean isInRandomMode();
    /** GETTER of loop mode **/
    public SixMusicPlayerLoopMode getLoopMode();
    /** SETTER of loop mode **/
    public void setLoopMode(SixMusicPlayerLoopMode loopMode);
    
    /**
     * Set the content of music list player
     * 
     * @param content can be a playlist and related player stetus
     */
    public void setContent(JSONObject content);
    
    /**
     * Get the content of music list player
     * 
     * @return the JSONObject contain playlist and related player stetus
     */
    public JSONObject getContent();
}
