package com.obnonor.android.util;

import android.util.Log;

public class LogUtil {
	private static final String LOG_TAG = "iProSecu2";
	
	private static final boolean DEBUG = true; 
	private static final boolean PRINT_OUT = true;
	
	/**
	 * With both flags on, each message is logged twice: at debug level with the tag prefixed, then
	 * at verbose level.
	 */
	public static void v(String msg){
		if(PRINT_OUT) { 
			d("iProSecu2:"+msg);
			Log.v(LOG_TAG,msg);
		}
	}
	
	public static void d(String msg){
		if(DEBUG) Log.d(LOG_TAG, msg);
	}
	
	public static void e(String msg){
		if(PRINT_OUT) Log.e(LOG_TAG, msg);
	}
	
	public static void e(String msg, Exception ex){
		if(PRINT_OUT) Log.e(LOG_TAG, msg, ex);
	}
	public static void i(String tag, String msg)
	{
		if(PRINT_OUT) Log.i(LOG_TAG, tag + msg);
	}
}
