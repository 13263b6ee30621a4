/*
 * Reads a DVR recording entry from a key-value table: its start time, its stop time and its number
 * of hard disks. A missing key leaves its field at zero. Values are parsed as int, so non-numeric
 * text throws NumberFormatException.
 */
package com.obnonor.iProSecu2.LogBrowser;

import java.util.Hashtable;

public class DvrRecordTime {
	private static final String RECORD_START_TIME = "record_start";
	private static final String RECORD_STOP_TIME = "record_end";
	private static final String RECORD_HARD_DISK = "record_hdd";

	long startTime, stopTime;
	int numberOfHardDisk;
	
	public DvrRecordTime(Hashtable<String, String> setting) {
		if (setting.get(RECORD_START_TIME) != null)
			startTime = Integer.parseInt(setting.get(RECORD_START_TIME));
		if (setting.get(RECORD_STOP_TIME) != null)
			stopTime = Integer.parseInt(setting.get(RECORD_STOP_TIME));
		// the hard disk value is a bit mask; count its set bits
		if (setting.get(RECORD_HARD_DISK) != null) {
			int diskBits = Integer.parseInt(setting.get(RECORD_HARD_DISK));
			numberOfHardDisk = 0;
			// Example: "5" is binary 101, so the loop counts two set bits and ends after three
			// shifts.
			while (diskBits != 0) {
				// get the right most bit
				if ((diskBits & 0x1) != 0)
					numberOfHardDisk++;
				diskBits = diskBits >> 1;
			}
		}
	}
	
	public Integer getHardDiskCount(){
		return numberOfHardDisk;
	}
}
