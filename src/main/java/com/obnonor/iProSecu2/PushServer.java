/*
 * Builds the push server URLs on every call from the current preference, so a changed address
 * applies to the next request. Both URLs identify the phone by its device UUID.
 */
package com.obnonor.iProSecu2;

import android.content.Context;

import com.obnonor.lib.utils.UidUtil;

/**
 * URLs of the push server. Its address is the "PUSH_SERVER" preference in "SETTING", by default
 * the push_server string.
 */
public class PushServer {
	public static final String PREF_PUSH_SERVER = "PUSH_SERVER";

	private static String getServer() {
		Context context = IPCamApplication.getInstance();
		return context.getSharedPreferences("SETTING", Context.MODE_PRIVATE)
				.getString(PREF_PUSH_SERVER, context.getString(R.string.push_server));
	}

	private static String getDeviceId() {
		// Removes the dashes, so the 36-character UUID text becomes 32 hex digits.
		return UidUtil.getDeviceUuid().toString().replace("-", "");
	}

	/**
	 * Registers this phone's device id with its GCM registration id.
	 */
	public static String getRegisterApi(String gcmRegId) {
		return getServer() + "/register.cgi?os=android&device=" + getDeviceId() + "&gcm=" + gcmRegId;
	}

	/**
	 * The push events held for this phone, as a JSON array of {mac, name, time, push[, ch]}.
	 */
	public static String getEventListApi() {
		return getServer() + "/events.cgi?device=" + getDeviceId();
	}
}
