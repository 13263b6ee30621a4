/*
 * Wraps android.util.Log with one shared tag and a minimum level set through setup. The v, d, w
 * and i methods write only when their level is at or above that minimum, while the e methods
 * always write.
 */
package com.obnonor.lib.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * Lowest level first; setup chooses the lowest level that is still written.
	 */
	public enum DebugLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

	private static String LOG_TAG = "iProSecu2";
	private static DebugLevel sLevel = DebugLevel.VERBOSE;
	
	private static final boolean DEBUG = true; 
	private static final boolean PRINT_OUT = true;
	
	/**
	 * Until this is called everything is logged under "iProSecu2".
	 */
	public static void setup(DebugLevel level, String tag) {
		sLevel = level;
		LOG_TAG = tag;
	}
	
	private static boolean on(DebugLevel level) {
		// Example: after setup(WARN, tag), on(DEBUG) tests 1 >= 3 and is false, while on(ERROR)
		// tests 4 >= 3 and is true.
		return level.ordinal() >= sLevel.ordinal();
	}
	
	public static void v(String msg){
		if(PRINT_OUT && on(DebugLevel.VERBOSE)) { 
			// Writes the message a second time at debug level, prefixed "iProSecu2:", when debug
			// output is also on.
			d("iProSecu2:"+msg);
			Log.v(LOG_TAG,msg);
		}
	}
	
	public static void d(String msg){
		if(DEBUG && on(DebugLevel.DEBUG)) Log.d(LOG_TAG, msg);
	}
	
	public static void d(String tag, String msg){
		if(DEBUG && on(DebugLevel.DEBUG)) Log.d(LOG_TAG, tag + ": " + msg);
	}
	
	public static void w(String msg){
		if(PRINT_OUT && on(DebugLevel.WARN)) Log.w(LOG_TAG, msg);
	}
	
	public static void e(String msg){
		if(PRINT_OUT) Log.e(LOG_TAG, msg);
	}
	
	public static void e(String tag, String msg){
		if(PRINT_OUT) Log.e(LOG_TAG, tag + ": " + msg);
	}
	
	public static void e(String msg, Exception ex){
		if(PRINT_OUT) Log.e(LOG_TAG, msg, ex);
	}
	public static void i(String tag, String msg)
	{
		// tag and msg are joined with no separator, unlike in d and e.
		if(PRINT_OUT && on(DebugLevel.INFO)) Log.i(LOG_TAG, tag + msg);
	}
}
