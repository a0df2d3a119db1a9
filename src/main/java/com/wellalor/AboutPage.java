/*
 * Shows a bundled HTML about page in a WebView and exposes a bridge object named "Android" that
 * the page's script uses to call native code. onCreate sets up the WebView with script, DOM
 * storage and database storage in a private directory with a larger quota, then loads the asset
 * and creates an analytics tracker; onStart reports a screen view each time the activity becomes
 * visible. The inner bridge class collects device and package details once, when it is built. It
 * writes page state into the activity's fields and starts intents, dialogs, notifications, toasts,
 * preference writes and a repeating alarm for the page. Dialog choices go back to the page by
 * loading javascript: URLs that call a callback named by the page.
 */
package com.wellalor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class AboutPage extends Activity {
	private WebView mWebView;
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;
	/**
	 * Set only by the bridge's setCurrPage, so it holds whatever page name the script last
	 * reported and stays null until the script reports one.
	 */
	private String mCurrPage;
	/**
	 * Boolean wrappers stay null until the page calls setHasPhone or setHasText; after that they
	 * mean "the value passed was non-empty".
	 */
	private Boolean mHasOwnerPhone;
	private Boolean mHasOwnerText;
	@SuppressWarnings("unused")
	private AdView adView;

    @Override
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(),"Start");
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.main);
    	mWebView = (WebView) findViewById(R.id.webView);
    	
        // Enable Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // This client is replaced by the one set further down, which adds the database quota
        // handler.
        mWebView.setWebChromeClient(new WebChromeClient());
        
        // Add JavaScript Interface
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	  // about.html fetches nothing: its script gets no access to other origins or local files
        	  mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // No Screen rotation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Location of file
        mWebView.loadUrl("file:///android_asset/www/about.html");

        // Database and DOM storage let the page's script keep data between launches; both are
        // turned on after loadUrl, on the same settings object the WebView uses.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // getDir creates the "database" directory in the app's private storage if it is missing,
        // so the path always points at an existing directory.
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
			// Grants 5 * 1048576 = 5,242,880 bytes whenever the quota is exceeded, whatever size
			// was estimated, so a database larger than that still hits the limit.
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, 
	                 long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Increase quota to 5MB
				quotaUpdater.updateQuota(5 * 1048576);
			}
        });        
        
		// Google Tracking
		mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker ID comes from a string resource; the event below is sent once per creation
		// of the activity.
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

		// Track initial page
		myTracker.sendEvent(getResources().getString(R.string.app_name), "About Page", null, null);
    }

	@Override
	public void onStart() {
		// Runs on every return to the foreground, so each time the page becomes visible again, for
		// example after Back from another screen, it adds a view hit.
		super.onStart();
		
		// back button track
		myTracker.sendView(getResources().getString(R.string.app_name));
	}
    
    /**
     * Blocking GET that returns the response body, or "" on any failure, because every exception
     * is caught and only logged; BasicResponseHandler throws for status codes of 300 and above, so
     * those also yield "". The request carries the username resource in a custom header.
     */
    private String sendRequest(String sURL) {
		String sResponse = "";
		Log.i(this.getClass().getSimpleName(),"Send Request: " + sURL);
		// Create a new HttpClient and GET request
		HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
		HttpGet request = new HttpGet(sURL);
		request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
	        // execute HTTP GET 
	        sResponse = httpclient.execute(request, handler);
	    } catch(ClientProtocolException e) {
	        Log.e("debug", "ClientProtocolException HttpClient execute " + e.getMessage());
	    } catch(IOException e) {
	        Log.e("debug", "IOException HttpClient execute " + e.getMessage());
	    } catch(Exception e) {
	        Log.e("debug", "Gen Exception HttpClient execute " + e.getMessage());
	    }
		
		Log.i(this.getClass().getSimpleName(),"Response: " + sResponse);
		
		return sResponse;
	}   
    
	// JavaScript Interface Class
    public class JavaScriptInterface {
        Context mContext;
        Vibrator mVibrator;
    	private int versionNumber;
    	private String versionName;
    	private String deviceID;
    	NotificationManager mNotificationManager;
    	
    	// Google Tracking
    	private GoogleAnalytics mGaInstance;
    	private Tracker myTracker;    

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            // All details are read once here; the getters below return these cached values and
            // never query again.
            mContext = c;
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    		// If the package lookup fails, versionNumber stays 0 and versionName stays null, and
    		// those are what getVersionCode and getVersionName then return.
    		try {
    			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
    			versionNumber = pInfo.versionCode;
    			versionName = pInfo.versionName;        	
    		} catch (PackageManager.NameNotFoundException e) {
    			// do nothing
    		}
    		
    		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    		deviceID = tm.getDeviceId();
    		// When telephony gives null or "", the Wi-Fi MAC address is used as the device ID
    		// instead.
    		if(deviceID == null || deviceID.equals("")) {
    			WifiManager m_wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);        	
    			deviceID = m_wm.getConnectionInfo().getMacAddress();
    		}    		
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
    		// Google Tracking
    		mGaInstance = GoogleAnalytics.getInstance(mContext);
    		// getResources here belongs to the enclosing activity, since the inner class has no
    		// resources of its own.
    		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
        }
        
        /** Set current page */
        @JavascriptInterface
        public void setCurrPage(String sPage) {
        	mCurrPage = sPage;
        }

        /** Set has phone */
        @JavascriptInterface
        public void setHasPhone(String sOwnerPhone) {
        	// An empty string gives false and any other text gives true.
        	mHasOwnerPhone = !(sOwnerPhone.equals(""));
        }

        /** Set has text */
        @JavascriptInterface
        public void setHasText(String sOwnerText) {
        	mHasOwnerText = !(sOwnerText.equals(""));
        }
		
        /** Exit the app */
        @JavascriptInterface
        public void exitApp() {
    		// The exit event is sent before finish so that it is recorded for this run.
    		myTracker.sendEvent(getResources().getString(R.string.app_name), "Exit App", null, null);        	
            finish();
        }

        /** Request App go to background */
        @JavascriptInterface
        public void requestBackground() {
        	Log.i(this.getClass().getSimpleName(),"requestBackground()");
        	// The tab host, or this page when opened on its own (from a notification)
        	(getParent() != null ? getParent() : AboutPage.this).moveTaskToBack(true);
        }
		
		/** Supports Vibrate */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@JavascriptInterface
		public boolean hasVibrator() {
			// hasVibrator needs API 11, which is what the TargetApi annotation declares.
			return mVibrator.hasVibrator();
		}
		
		/** Vibrate */
		@JavascriptInterface
		public void vibrate(long iMilliSec) {
		  	// On devices that report no vibrator the call does nothing instead of asking the
		  	// service to vibrate.
		  	if (hasVibrator()) 
		  		mVibrator.vibrate(iMilliSec);		
		}

        /** Get Model */
        @JavascriptInterface
        public String getModel() {
            return android.os.Build.MODEL;
        }

        /** Get OS Version */
        @JavascriptInterface
        public String getOS() {
            return android.os.Build.VERSION.RELEASE;
        }

        /** Get the carrier */
        @JavascriptInterface
        public String getCarrier() {
            TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name can be empty, for example when the device is not registered on a
            // network.
            return manager.getNetworkOperatorName();
        }  
   
        /** Get Version Number */
        @JavascriptInterface
        public int getVersionCode() {
            return versionNumber;
        }

        /** Get Version Name */
        @JavascriptInterface
        public String getVersionName() {
            return versionName;
        }   

		/** Get Device ID */
        @JavascriptInterface
        public String getDeviceID() {
            return deviceID;
        }
        
        /** Launch URL */
        @JavascriptInterface
        public void launchURL(String sURL) {
        	if(!sURL.startsWith("http://") && !sURL.startsWith("https://")) {
        		sURL = "http://" + sURL;
        	}
        	
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        	// The tracked label is the URL after any scheme was added.
        	startActivity(browserIntent); 
    		myTracker.sendEvent(getResources().getString(R.string.app_name), "Launch URL", sURL, null);
        }

		/** Send Email */        
		@JavascriptInterface
		public void sendEmail(String sTo,String sSubject,String sBody) {
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    // An empty recipient puts a plain string extra instead of a one-element address array.
		    if(!sTo.equals("")) {
		    	String[] strRecip = new String[] { sTo };
		    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
		    }
		    else {
		    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		    }
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
		    // The message/rfc822 type limits the chooser to apps that handle that MIME type.
		    emailIntent.setType("message/rfc822");
		    startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		
		/** Send SMS */        
		@JavascriptInterface
		public void sendSMS(String sTo,String sBody) {
			// The sms: URI carries the recipient and "sms_body" fills in the message text; the
			// user still sends it.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + sTo));
			smsIntent.putExtra("sms_body", sBody);
			startActivity(smsIntent);	
		}

		/** Call Phone */        
		@JavascriptInterface
		public void callPhone(String sNumber) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sNumber));
			startActivity(phoneIntent);	
		}
		
		/** Send Tweet Main */        
		@JavascriptInterface
		public void sendTweet(String sTweet, final String sOldMethodURL) {
			// If Twitter fails to init then send via browser
			if(!initShareIntent("twi", "", sTweet)) {
				// The browser fallback is used when initShareIntent finds no matching share
				// target.
				Log.v(this.getClass().getSimpleName(), "Can't Launch Twitter app so send via Browser");
				launchURL(sOldMethodURL);
			}
		}	
		
		/** Init Share Intent */
		@JavascriptInterface
		private boolean initShareIntent(String type, String sSubject, String sText) {
		   // Lists every activity that accepts ACTION_SEND for image/jpeg and picks the first
		   // whose lowercased package or activity name contains type. Matching is case-insensitive
		   // only because type is itself lowercase, as with "twi". The method returns false when
		   // the list is empty or nothing matches, and true after starting a chooser locked to
		   // that package.
		   boolean found = false;
		   boolean bSuccess = false;
		   Intent share = new Intent(android.content.Intent.ACTION_SEND);
		   share.setType("image/jpeg");

		   List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		   if (!resInfo.isEmpty()){
		       for (ResolveInfo info : resInfo) {
		           if (info.activityInfo.packageName.toLowerCase().contains(type) || 
		                   info.activityInfo.name.toLowerCase().contains(type) ) {
		               share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
		               share.putExtra(Intent.EXTRA_TEXT, sText);
		               share.setPackage(info.activityInfo.packageName);
		               found = true;
		               break;
		           }
		       }
		       if (!found)
		           return bSuccess;

		       // Only the subject and text extras are added, even though the intent's type is
		       // image/jpeg.
		       startActivity(Intent.createChooser(share, "Select"));
		       bSuccess = true;
		   }
		   return bSuccess;
		}	
		
		/** Show native alert */
		@JavascriptInterface		
		public int showAlert(String sMsg, String[] aArg, int iDefault, boolean bVal, final String funcCallback) {
			// Returns -1 at once; the real answer comes later, when the tapped item's index is
			// passed as a quoted string to the callback. Tapping the third item runs cb('2'). An
			// empty callback name means taps do nothing.
			final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			
			alert.setTitle(sMsg);
			alert.setItems(aArg, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Do something with the selection
			    	if(!"".equals(funcCallback)) {
			    		mWebView.loadUrl("javascript:" + funcCallback + "('" + item + "');");
			    	}
			    }
			});
			// The page calls in on the bridge thread: the dialog is made and shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					alert.show();
				}
			});
			
			return -1;
		}
		
		/** Show native confirm */
		@JavascriptInterface
		public int showConfirm(String sMsg, String[] aArg, int iDefault, boolean bVal, final String funcCallback) {
			// aArg must have at least one label, because aArg[0] is always read. Positive,
			// negative and neutral buttons report '0', '1' and '2'. Two labels give Yes/No, and
			// three add a neutral button.
			final AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
 
			// Message
			confirm.setMessage(sMsg);
			//Yes button
			confirm.setPositiveButton(aArg[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if(!"".equals(funcCallback)) {
						mWebView.loadUrl("javascript:" + funcCallback + "('0');");
					}
				}
			});
			//No button
			if(aArg.length > 1) {
				confirm.setNegativeButton(aArg[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						if(!"".equals(funcCallback)) {
							mWebView.loadUrl("javascript:" + funcCallback + "('1');");
						}
					}
				});
			}
			//Neutral button
			if(aArg.length > 2) {			
				confirm.setNeutralButton(aArg[2], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						if(!"".equals(funcCallback)) {
							mWebView.loadUrl("javascript:" + funcCallback + "('2');");
						}
					}
				});
			}
			//to display the alert			
			runOnUiThread(new Runnable() {
				public void run() {
					confirm.show();
				}
			});
			
			return -1;
		}
		
		/** Notify User Of Event */
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText) {
			// Notification.Builder and build() need newer APIs than the app's minimum, which is
			// why NewApi lint is suppressed.
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = sTicker;
			long when = System.currentTimeMillis();
			CharSequence contentTitle = sTitle;
			CharSequence contentText = sText;
			
			// Tapping the notification opens a new AboutPage; request code 0 and flags 0 mean
			// later calls reuse the same PendingIntent.
			Intent notificationIntent = new Intent(mContext, AboutPage.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			
			final Notification notification = new Notification.Builder(mContext)
			        .setTicker(tickerText)
			        .setSmallIcon(icon)
			        .setWhen(when)
			        .setContentTitle(contentTitle)
			        .setContentText(contentText)
			        .setContentIntent(contentIntent)
			        .setAutoCancel(true)
			        .setDefaults((bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0))
			        .build();
			
		    // Posting again with the same notifyid replaces the notification already shown under
		    // that ID.
		    mNotificationManager.notify(notifyid, notification);
		}
		
		/** Clear All Notifications */
        @JavascriptInterface
        public void clearNotifications() {
        	// Cancels every notification this app has posted, not only those from notifyUser.
        	mNotificationManager.cancelAll();
        }

		/** Show Toast */
        @JavascriptInterface
        public void showToast(final String sMsg) {
            // Toasts must be created on the UI thread, and bridge calls arrive on another thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }		
	
		/** Save Preferences */
        @JavascriptInterface
		public void savePref(String sPref, String sVal) {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	        SharedPreferences.Editor edit = preferences.edit();
	        edit.putString(sPref, sVal);
	        // commit writes to disk before returning, so a getPref call right after sees the new
	        // value; startPushService and stopPushService read PREF_REFRESH_CONTENT from these
	        // same default preferences.
	        edit.commit();
		}
	
		/** Get Preferences */
        @JavascriptInterface
		public String getPref(String sPref, String sDefault) {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	        // sDefault is returned only when the key has never been saved.
	        return preferences.getString(sPref, sDefault);
		}	
		
		/** Sets Header for Photos */
        @JavascriptInterface
		public void setPhotosHeader(String sDate, String sURL) {
			Log.i(this.getClass().getSimpleName(), "Photos Header Date: " + sDate);
			Log.i(this.getClass().getSimpleName(), "Photos Header URL: " + sURL);
			// The values are stored through static setters on the feed classes, not in this
			// activity.
			FeedAccountPhotos.setHeaderDate(sDate);
			FeedAccountPhotos.setHeaderURL(sURL);
		}
		
		/** Sets Header for Videos */
        @JavascriptInterface
		public void setVideosHeader(String sDate, String sURL) {
			Log.i(this.getClass().getSimpleName(), "Videos Header Date: " + sDate);
			Log.i(this.getClass().getSimpleName(), "Videos Header URL: " + sURL);
			FeedAccountVideos.setHeaderDate(sDate);
			FeedAccountVideos.setHeaderURL(sURL);
		}	
		
		/** Start Push Service */
        @JavascriptInterface
		public void startPushService() {
			// PREF_REFRESH_CONTENT holds an interval in hours as text. A missing value is treated
			// as "24", and "-1" is also treated as 24 hours, but it first registers for Cloud
			// Messaging when no registration ID is stored yet.
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "24");
			Log.i(this.getClass().getSimpleName(), "startPushService (" + sPrefRefresh + ")");

			// If not set then get user/app defaults
			if(sPrefRefresh.equalsIgnoreCase("-1")) {
				sPrefRefresh = "24";
				
				// Register for Google Cloud Messaging
			    String regID = GCMRegistrar.getRegistrationId(mContext);
			    if (regID.equals("")) {
			      // Otherwise we register with Google Cloud Messaging
			      GCMRegistrar.register(mContext, getResources().getString(R.string.GCM_SenderID));
			    } else {
			      Log.v(this.getClass().getSimpleName(), "Already registered");
			    }				
			}

			// Converts hours to milliseconds; "24" gives 24 * 1000 * 60 * 60 = 86,400,000. "0"
			// gives 0, so no alarm is set. Text that is not a number makes Long.parseLong throw
			// NumberFormatException.
			long iUpdateInt = Long.parseLong(sPrefRefresh) * 1000 * 60 * 60;
			Log.i(this.getClass().getSimpleName(), "iUpdateInt = " + iUpdateInt);
			
			if(iUpdateInt > 0)  {		
				AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// 5 seconds to get started
				calendar.add(Calendar.SECOND, 5);
				// RTC alarms do not wake a sleeping device. The first run is 5 seconds from now
				// and then repeats each interval; reusing the same PendingIntent replaces any
				// earlier schedule instead of adding another.
				alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), iUpdateInt, startAlarmService(mContext));
			}						
		}
	
		/** Stop Push Service */
        @JavascriptInterface
		public void stopPushService() {
			// Here a missing preference reads as "", so Cloud Messaging unregistration happens
			// only when the stored value is exactly "0".
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "");
			Log.i(this.getClass().getSimpleName(), "stopPushService (" + sPrefRefresh + ")");
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			// The cancel finds the alarm because startAlarmService builds an equal PendingIntent
			// (same service intent, request code 0); the service is also stopped in case it is
			// running.
			alarmManager.cancel(startAlarmService(mContext));
			mContext.stopService(new Intent(mContext, AlarmService.class));
			
			if(sPrefRefresh.equalsIgnoreCase("0")) {
				GCMRegistrar.unregister(mContext);
			}
		}
		
		/** Start Push Alarm */
        @JavascriptInterface
		private PendingIntent startAlarmService(Context context) {
			// FLAG_UPDATE_CURRENT returns the existing PendingIntent for this intent if there is
			// one, which both setRepeating and cancel depend on.
			Intent intent = new Intent(context, AlarmService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    return pendingIntent;
		}	
		
		/** Master Track Event Function */
        @JavascriptInterface
		public void trackEvent(String sAction, String sLabel) {
			// An empty label becomes null, so the event is sent with no label rather than an empty
			// one.
			if("".equals(sLabel)) {sLabel = null;}
			myTracker.sendEvent(getResources().getString(R.string.app_name), sAction, sLabel, null);
			Log.i(this.getClass().getSimpleName(), "trackEvent (" + sAction + "," + sLabel + ")");
		}
        
        /* User Functions (Owner of Account) */

        /** Get OS Name */
        @JavascriptInterface
        public String getOSName() {
            return System.getProperty("os.name");
        }         
		
		/** Get User ID Function */
        @JavascriptInterface
		public String getOwnerUserID() {
			// Returns a string resource fixed at build time; each getter that follows works the
			// same way and reads one resource.
			return getResources().getString(R.string.userid);
		}
		
		/** Get Username Function */
        @JavascriptInterface
		public String getOwnerUsername() {
			return getResources().getString(R.string.username);
		}
		
		/** Get Phone Function */
        @JavascriptInterface
		public String getOwnerUserPhone() {
			return getResources().getString(R.string.phone);
		}
		
		/** Get Text Function */
        @JavascriptInterface
		public String getOwnerUserText() {
			return getResources().getString(R.string.text);
		}		
		
		/** Get Listen Live Function */
        @JavascriptInterface
		public String getOwnerUserListenLive() {
			return getResources().getString(R.string.listenlive);
		}
		
		/** Get Site Function */
        @JavascriptInterface
		public String getOwnerUserSite() {
			return getResources().getString(R.string.site);
		}
		
		/** Get Name Function */
        @JavascriptInterface
		public String getOwnerUserAppName() {
			return getResources().getString(R.string.app_name);
		}
		
		/** Get Description Function */
        @JavascriptInterface
		public String getOwnerUserDesc() {
			return getResources().getString(R.string.description);
		}
		
		/** Get Email Function */
        @JavascriptInterface
		public String getOwnerUserEmail() {
			return getResources().getString(R.string.email);
		}
		
		/** Get Facebook Function */
        @JavascriptInterface
		public String getOwnerUserFB() {
			return getResources().getString(R.string.facebook);
		}
		
		/** Get Twitter Function */
        @JavascriptInterface
		public String getOwnerUserTwitter() {
			return getResources().getString(R.string.twitter);
		}
		
		/** Get Youtube Function */
        @JavascriptInterface
		public String getOwnerUserYoutube() {
			return getResources().getString(R.string.youtube);
		}				

		/** Get Artist ID Function */
        @JavascriptInterface
		public String getOwnerUserAID() {
			return getResources().getString(R.string.aid);
		}
		
		/** Get InitQueryString Function */
        @JavascriptInterface
		public String getInitQueryString() {
			return getResources().getString(R.string.initQueryString);
		}
		
		/** Get Large Main Header Function */
        @JavascriptInterface
		public String getLargeMainHeader() {
			// Flag values such as this one and the dark theme are returned as resource text, and
			// the page's script interprets them.
			return getResources().getString(R.string.bLargeMainHeader);
		}
		
		/** Get Dark Theme Function */
        @JavascriptInterface
		public String getDarkTheme() {
			return getResources().getString(R.string.bDarkTheme);
		}

		/** Get Donate Link Function */
        @JavascriptInterface
		public String getDonateLink() {
			return getResources().getString(R.string.donateLink);
		}

		/** Get manufacturer Function */
        @JavascriptInterface
		public String getBuildManufacturer() {
			// The manufacturer is lowercased so the page can compare it without regard to case.
			return android.os.Build.MANUFACTURER.toLowerCase();
		}       
    }
    
}
