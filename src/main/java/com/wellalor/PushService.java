/*
 * Background service that polls a web endpoint for the newest blog id and posts a notification
 * when a newer one appears. onCreate loads the account id, user name and the two endpoint URLs
 * from resources and appends the account query parameters. onStartCommand turns the refresh
 * preference from hours into milliseconds and starts a fixed-rate Timer task. Each tick fetches
 * the latest id, compares it with the stored LATEST_BLOGID preference and with the last id
 * notified, then fetches headline and story and calls notifyUser. The timer thread alone reads and
 * writes iBlogIDNotified, and onDestroy cancels the timer.
 */
package com.wellalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Runs in background and keeps polling for the latest blog ID.
 * If a new blog is found, the user is notified.
 */
public class PushService extends Service {

	private NotificationManager mNotificationManager;
	private SharedPreferences	mPreferences;
	
	/**
	 * One Timer thread runs every task scheduled here; it is created with the service and
	 * cancelled in onDestroy.
	 */
	private Timer		timer	= new Timer();
	
	/**
	 * Milliseconds, set in onStartCommand from the hour-based preference.
	 */
	private long UPDATE_INTERVAL 	= 0;
	private long LATEST_BLOGID 		= 0;
	/**
	 * Held in memory only, so it resets to 0 whenever the service object is recreated; it stops
	 * repeat notifications for the same id while the stored LATEST_BLOGID stays lower.
	 */
	private int	 iBlogIDNotified	= 0;
	
	private String OWNER_USERID;
	private String OWNER_USERNAME;
	private String URL_LATEST_BLOGID_g;
	private String URL_BLOG_DETAILS_g;
	
	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager 		= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mPreferences 				= PreferenceManager.getDefaultSharedPreferences(this);
		
		OWNER_USERID = getResources().getString(R.string.userid);
		OWNER_USERNAME = getResources().getString(R.string.username);
		URL_LATEST_BLOGID_g	= getResources().getString(R.string.url_latest_blogid);
		URL_BLOG_DETAILS_g	= getResources().getString(R.string.url_latest_blogdetails);
		
		// With either URL resource empty the service stops itself and the account parameters are
		// not appended.
		if(URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals("")){
			this.stopSelf();
		}else{
		
			// The parameters are joined with "&", so they extend a query string the resource URL
			// already carries.
			URL_LATEST_BLOGID_g += ("&id="+OWNER_USERID+"&username="+OWNER_USERNAME);
			URL_BLOG_DETAILS_g	+= ("&id="+OWNER_USERID+"&username="+OWNER_USERNAME);
	
			Log.i(getClass().getSimpleName(), "PushService Created");
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		
		Log.i(getClass().getSimpleName(), "PushService Starting");

		// The preference is a string of hours with "24" as default; a non-numeric value makes
		// Long.parseLong throw here.
		String sRefreshHours = mPreferences.getString("PREF_REFRESH_CONTENT","24");
		UPDATE_INTERVAL = Long.parseLong(sRefreshHours);//get hours
		// Example: "24" gives 24 * 3,600,000 = 86,400,000 ms between polls.
		UPDATE_INTERVAL  *= (1000 * 60 * 60); //convert to msec
		
		Log.i(getClass().getSimpleName(), "Update Interval = "+UPDATE_INTERVAL);
		
		// Keep running until explicitly stopped, unless polling is disabled
		if (UPDATE_INTERVAL <= 0) {
			// Timer.scheduleAtFixedRate throws IllegalArgumentException for a period of zero or
			// less, so such values stop the service before reaching it.
			stopSelf();
			return START_NOT_STICKY;
		} else {
			// Each call to onStartCommand adds another task to the same timer.
			pollForUpdates();
			// START_STICKY asks the system to recreate the service after it is killed.
			return START_STICKY;
		}
	}

	private void pollForUpdates(){
		// schedule task
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
            	
            	// sendRequest returns "" on any network or HTTP status failure, which ends this
            	// tick.
            	String sResp = sendRequest(URL_LATEST_BLOGID_g);
        		if(sResp.equals(""))
        			return;
        		
        		// A non-numeric body (an error or sign-in page) is no result either: an uncaught
        		// exception in a TimerTask would end the Timer.
        		int iBlogID;
        		try {
        			iBlogID = Integer.parseInt(sResp);
        		} catch (NumberFormatException e) {
        			return;
        		}
        		
        		// The stored id is read again on every tick, so a value written elsewhere counts
        		// from the next poll on.
        		sResp = mPreferences.getString("LATEST_BLOGID","0");
        		LATEST_BLOGID = Integer.parseInt(sResp);
        		
        		// Example: remote 42, stored 40, notified 0 gives a notification; the next tick
        		// sees 42 again, but iBlogIDNotified is 42, so it is skipped.
        		if(iBlogID > LATEST_BLOGID && iBlogID != iBlogIDNotified){
        			
        			//get blog details
        			String sHeadline = "";
        			String sStory = "";
        			String url_blog_details = (URL_BLOG_DETAILS_g+"&blogid="+iBlogID);
        			// The details body must split into exactly two parts, headline and story; a
        			// failed request ("") or a story that itself holds ";;;" falls back to the app
        			// name and a fixed text.
        			String[] spliter = sendRequest(url_blog_details).split(";;;");
        			if(spliter.length == 2){
        				sHeadline = spliter[0];
        				sStory = spliter[1];
        			}
        			else{
        				sHeadline = getResources().getString(R.string.app_name);
        				sStory = "New Content Available";
        			}
        				
        			boolean bVibrate = false;
        			boolean bVisual = false;
        			// Both switches count as on only when the preference string is exactly "1".
        			if("1".equals(mPreferences.getString("PREF_VIBRATE", "0")))
        				bVibrate = true;
        			if("1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY", "0")))
        				bVisual = true;
        			
        			// The blog id is the notification id, so each new blog gets its own
        			// notification; the headline serves as both ticker and title.
        			notifyUser(iBlogID,bVibrate,bVisual,sHeadline,sHeadline,sStory);
        			iBlogIDNotified = iBlogID;
        			
        			Log.i(getClass().getSimpleName(), "Notified User = "+iBlogIDNotified);
        		}
            }
        };

		// Zero delay makes the first poll run at once, then every UPDATE_INTERVAL.
		timer.scheduleAtFixedRate(task, 0, UPDATE_INTERVAL);
		
		Log.i(getClass().getSimpleName(), "Timer started.");
	}
	
	/**
	 * Builds an auto-cancelling notification whose tap opens WellaLorAndroidMain; the defaults
	 * mask combines vibrate and lights, and with both false it is 0, so no default sound,
	 * vibration or light is added.
	 */
	public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText){
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = sTicker;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = sTitle;
		CharSequence contentText = sText;

		Intent notificationIntent = new Intent(this,
				WellaLorAndroidMain.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification.Builder mBuilder = new Notification.Builder(this)
				.setTicker(tickerText).setSmallIcon(icon).setWhen(when)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).setAutoCancel(true)
				.setDefaults((bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0));

		Notification notification = mBuilder.build();

		mNotificationManager.notify(notifyid, notification);
		
	}
	
	/**
	 * A new DefaultHttpClient is made and shut down per call; BasicResponseHandler throws an
	 * HttpResponseException, a ClientProtocolException, for status codes of 300 and above, so
	 * those, like I/O errors, return "".
	 */
	private String sendRequest(String sURL){
		
		Log.i(getClass().getSimpleName(), "Send Request: "+sURL);
		
		HttpClient httpclient 		= new DefaultHttpClient();
		HttpGet httpget				= new HttpGet(sURL);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		String sResponse = "";
		
		try {
			sResponse = httpclient.execute(httpget, responseHandler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		httpclient.getConnectionManager().shutdown();
		
		Log.i(getClass().getSimpleName(), "Response: "+sResponse);
		
		return sResponse;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is only started.
		return null;
	}

	@Override
	public void onDestroy(){
		
		super.onDestroy();
		
		if (timer != null){
			// cancel stops future runs; a task already running finishes.
			timer.cancel();
		}
		
		Log.i(getClass().getSimpleName(), "PushService Destoyed");
	}
}
