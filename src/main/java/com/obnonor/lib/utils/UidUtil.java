/*
 * Keeps one random UUID per installation in the private "UidUtil" preferences. setup loads it, or
 * creates and commits a new one, and getDeviceUuid returns the cached value.
 */
package com.obnonor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, kept in the preferences so it stays the same across starts.
 */
public class UidUtil {
	private static final String PREF_NAME = "UidUtil";
	private static final String KEY_UUID = "device_uuid";
	private static UUID sUuid;

	public static void setup(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String saved = prefs.getString(KEY_UUID, null);
		if (saved == null) {
			saved = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before setup returns.
			prefs.edit().putString(KEY_UUID, saved).commit();
		}
		sUuid = UUID.fromString(saved);
	}

	public static UUID getDeviceUuid() {
		// Null until setup has run in this process.
		return sUuid;
	}
}
