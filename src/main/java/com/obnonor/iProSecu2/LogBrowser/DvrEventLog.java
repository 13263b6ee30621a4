/*
 * Decodes one DVR event record from raw bytes into a time, a channel and an event kind, then
 * serves them as epoch values, UTC-formatted text and display labels. The constructor does all the
 * parsing, so every getter reads fields fixed at construction.
 */
package com.obnonor.iProSecu2.LogBrowser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DvrEventLog {

    /**
     * Set to UTC in the constructor, so the text shows the record's seconds as UTC wall time
     * whatever the device zone.
     */
    private SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public enum DvrEventType {
        MOTION,
        ALARM,
        VIDEO_LOSS,
        POWER_UP,
        POWER_DOWN,
        START_REC,
        STOP_REC,
        UNKNOWN
    };

    private Integer mTime; // time in seconds
    private Byte mChannel;
    private DvrEventType mType;
    /**
     * Set only when the type byte matches no case; it stays null for known kinds and is read only
     * by the default branch of getTypeString.
     */
    private Byte mUnknownTypeCode; // value of the unkown event

    /**
     * The array needs at least six bytes: a little-endian int of seconds at offset 0, the type
     * byte at 4 and the channel byte at 5; shorter input throws from the absolute gets. Example:
     * leading bytes 10 00 00 00 give 16 seconds.
     */
    public DvrEventLog(byte[] log) {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteBuffer buff = ByteBuffer.wrap(log); // big-endian by default
        buff.order(ByteOrder.LITTLE_ENDIAN);
        mTime = buff.getInt(0);
        byte type = buff.get(4);
        mChannel = buff.get(5);
        switch (type) {
            case 0:
                mType = DvrEventType.MOTION;
                break;
            case 3:
                mType = DvrEventType.ALARM;
                break;
            case 6:
                mType = DvrEventType.VIDEO_LOSS;
                break;
            case 9:
                mType = DvrEventType.POWER_UP;
                break;
            case 0x10:
                mType = DvrEventType.POWER_DOWN;
                break;
            case 0x11:
                mType = DvrEventType.START_REC;
                break;
            case 0x12:
                mType = DvrEventType.STOP_REC;
                break;
            default:
                mType = DvrEventType.UNKNOWN;
                mUnknownTypeCode = Byte.valueOf(type);
        }
    }


    public Long getTime() {
        // The 1000L long multiplier keeps the product from overflowing int: 2,000,000,000 s
        // becomes 2,000,000,000,000 ms.
        return mTime * 1000L;  //ms
    }

    public Integer getTimeInSeconds() {
        return mTime;
    }

    public Date getTimeInDate() {
        return new Date(mTime * 1000L);
    }

    public String getTimeString() {
        return sdf.format(getTime());
    }
    
    public String getChannelString() {
        // Channel 0 yields null instead of a label; a channel of 5 gives "CH 5".
        if (mChannel != 0) {
            return "CH " + mChannel.toString();
        } else {
            return null;
        }
    }

    public int getChannel() {
        return mChannel.byteValue();          
    }
    
    public DvrEventType getType() {
        return mType;
    }

    public String getTypeString() {
        String result;
        switch (mType) {
            case MOTION:
                result = "Motion";
                break;
            case ALARM:
                result = "Alarm";
                break;
            case VIDEO_LOSS:
                result = "Video Loss";
                break;
            case POWER_UP:
                result = "Power On";
                break;
            case POWER_DOWN:
                result = "Power Off";
                break;
            case START_REC:
                result = "Start Rec";
                break;
            case STOP_REC:
                result = "Stop Rec";
                break;
            default:
                result = "UNKNOWN " + mUnknownTypeCode.toString();
        }

        return result;
    }
}
