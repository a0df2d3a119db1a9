/*
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm.GCMRegistrar): only the
 * members the app calls. There is no GCM server: register() makes a registration id itself and
 * hands it to the app's service that declares the c2dm REGISTRATION action (GCMIntentService),
 * as a com.google.android.c2dm.intent.REGISTRATION intent with the extra registration_id;
 * unregister() sends the same intent with the extra unregistered.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class GCMRegistrar {
	static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		String regId = "standin-" + UUID.randomUUID();
		Log.v("GCMRegistrar", "register " + java.util.Arrays.toString(senderIds) + " -> " + regId);
		context.startService(new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName())
				.putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		Log.v("GCMRegistrar", "unregister");
		context.startService(new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName())
				.putExtra("unregistered", context.getPackageName()));
	}
}
