/*
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm.GCMBaseIntentService): an
 * IntentService that dispatches, off the main thread, c2dm REGISTRATION results (extras
 * registration_id / unregistered / error) to onRegistered / onUnregistered / onError
 * (onRecoverableError for SERVICE_NOT_AVAILABLE) and pushed RECEIVE messages to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (REGISTRATION.equals(action)) {
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (error != null) {
				if ("SERVICE_NOT_AVAILABLE".equals(error)) onRecoverableError(this, error);
				else onError(this, error);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, unregistered);
			} else {
				String regId = intent.getStringExtra("registration_id");
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
		}
	}
}
