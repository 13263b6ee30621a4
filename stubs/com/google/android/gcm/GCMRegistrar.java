/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), which cannot be
 * had here. There is no Google service: register() makes a registration id on the phone and hands
 * it to the app's GCMIntentService as the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFS = "com.google.android.gcm";
	static final String KEY_REGISTRATION_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Empty in this stub; the library's checkDevice throws UnsupportedOperationException when the
	 * device is below API level 8 or lacks the Google Services Framework.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = GCMBaseIntentService.intentFor(context, GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
		context.startService(intent);
	}

	/**
	 * "" until a registration has reached the service.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, regId).commit();
	}
}
