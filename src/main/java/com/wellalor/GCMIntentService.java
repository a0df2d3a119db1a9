/*
 * Handles push-service callbacks: on registration it reports the device id and registration id to
 * a collector URL and records success in PUSH_REGISTERED, on unregistration it records "N", and on
 * each message it posts a system notification. Registration reporting and messages are ignored
 * when the PREF_REFRESH_CONTENT preference is "0". mPreferences is assigned inside the callbacks
 * rather than at construction, and createNotification reads it, so onMessage loads it before
 * building the notification.
 */
package com.wellalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
	private SharedPreferences mPreferences;
	
	@Override
	public void onRegistered(Context context, String regId) {
		Log.v(this.getClass().getSimpleName(), "onRegistered");
		Log.v(this.getClass().getSimpleName(), "regId = " + regId);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A missing preference reads as "", so only an explicit "0" turns this off.
		boolean bNever = (mPreferences.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0"));

		if(!bNever){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony id is used when present; devices without one fall back to the Wi-Fi
			// MAC address string.
			String deviceId = tm.getDeviceId();
			if(deviceId == null || deviceId.equals("")){
				WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				deviceId = m_wm.getConnectionInfo().getMacAddress();
			}
	
			// PUSH_REGISTERED is set to "Y" only when the post reached the server.
			if (postData(getResources().getString(R.string.url_collector_regid), deviceId, regId))
				savePref("PUSH_REGISTERED", "Y");
		}
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.v(this.getClass().getSimpleName(), "onUnregistered");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if(deviceId == null || deviceId.equals("")){
			WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			deviceId = m_wm.getConnectionInfo().getMacAddress();
		}
		
		// Recorded locally only; nothing is posted to the server on unregistration.
		savePref("PUSH_REGISTERED", "N");
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.v(this.getClass().getSimpleName(), "onMessage");
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean bNever = (mPreferences.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0"));

		if(!bNever){
			// Defaults used when the message carries no extras; the id also becomes the
			// notification id, so messages with the same id replace one another on screen.
			int iBlogID = 1;
			String headline = getResources().getString(R.string.app_name);
			String story = "New Content Available";
			if (intent != null) {
				try {
					if (intent.getExtras() != null) {
						for (String key : intent.getExtras().keySet()) {
							Log.v(this.getClass().getSimpleName(), key + "=" + intent.getExtras().getString(key));
						}
						String sID = intent.getExtras().getString("id");
						// A non-numeric id makes parseInt throw before headline and story are
						// read, so the catch leaves the app name and the default story in place.
						if (sID != null && !sID.equals("")) {
							iBlogID = Integer.parseInt(sID);
						}
						headline = intent.getExtras().getString("headline");
						story = intent.getExtras().getString("story");
					}
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), "An Error Occurred :" + e);
				}
			}
			createNotification(iBlogID, headline, story);
		}
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.v(this.getClass().getSimpleName(), "onError");
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.v(this.getClass().getSimpleName(), "onRecoverableError");
		// Returning the superclass result leaves the retry decision to the library.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Reloads the default preferences so it works even when no callback has assigned mPreferences
	 * yet.
	 */
	private void savePref(String sPref, String sVal){
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString(sPref, sVal);
		edit.commit();
	}
	
	@SuppressWarnings("deprecation")
	private void createNotification(int id, String title, String desc){
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Open the main screen on notification click
        Intent intent = new Intent(this, WellaLorAndroidMain.class);
        
        // Request code 0 and no flags, so every notification's tap intent opens the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

		// Vibration and lights are OR-ed into the defaults only when PREF_VIBRATE or
		// PREF_VISUAL_NOTIFY is "1": both give DEFAULT_VIBRATE|DEFAULT_LIGHTS, neither gives 0,
		// and DEFAULT_SOUND is never set here. Auto-cancel dismisses the notification once tapped.
		Notification notification = new Notification.Builder(this)
         .setTicker(title)
         .setSmallIcon(R.drawable.ic_launcher)
         .setWhen(System.currentTimeMillis())
         .setContentTitle(title)
         .setContentText(desc)
         .setContentIntent(pendingIntent)
         .setAutoCancel(true)
         .setDefaults(("1".equals(mPreferences.getString("PREF_VIBRATE", "0")) ? Notification.DEFAULT_VIBRATE : 0)
                 | ("1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY", "0")) ? Notification.DEFAULT_LIGHTS : 0))
         .build();

         // Fire notification to system
         notificationManager.notify(id, notification);
	}
	
	/**
	 * The request body is form-encoded with deviceid, regid and userid, and the app's username is
	 * sent in the BVAPPNAME header. Failures are logged and make it return false, and the connection
	 * manager is shut down either way.
	 */
	private boolean postData(String sURL, String deviceId, String regId) {
		boolean bSent = false;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(sURL);
		// The header value comes from the username string resource.
		httpPost.addHeader("BVAPPNAME", getResources().getString(R.string.username));
		
		try {
		      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		      nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
		      nameValuePairs.add(new BasicNameValuePair("regid", regId));
		      // The userid is read from the app's string resources, not from the registration
		      // callback.
		      nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.userid)));
		      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		      // Execute HTTP Post Request
		      httpClient.execute(httpPost);
		      // Reached whenever execute returns, so any HTTP status counts as sent.
		      bSent = true;

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		  
		httpClient.getConnectionManager().shutdown();
		return bSent;
	}
}
