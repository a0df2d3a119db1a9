/*
 * Hosts a local HTML page in a WebView and serves as its native bridge: the page calls the inner
 * JavaScriptInterface through the name "Android", and the activity calls back into the page by
 * loading javascript: URLs for lifecycle events, the back key and menu picks. At startup a
 * background HTTP request fetches an ad zone ID, and setBannerAd uses it on the UI thread to
 * insert one of two ad views. onCreate may also start push delivery, through GCM registration or
 * through a repeating AlarmService alarm depending on the manufacturer. The page later controls
 * that delivery with startPushService and stopPushService. The activity and the page share state
 * through mCurrPage, the two owner flags and the default SharedPreferences keys PUSH_REGISTERED,
 * PREF_REFRESH_CONTENT and AdPublisherID.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * The lint suppression covers the JavaScript enabled on the WebView in onCreate, which the whole
 * page-to-native bridge depends on.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WellaLorAndroidMain extends Activity {
	
	private WebView mWebView;
	/**
	 * Id of the page section the page reports through setCurrPage; onPrepareOptionsMenu reads it
	 * to choose which menu resource to inflate.
	 */
	private String mCurrPage;
	/**
	 * Set by setHasPhone from the page; when true the phoneCall menu item is made visible.
	 */
	private Boolean mHasOwnerPhone;
	/**
	 * Set by setHasText from the page; when true the phoneText menu item is made visible.
	 */
	private Boolean mHasOwnerText;
	private Tracker myTracker;
	private GoogleAnalytics mGaInstance;
	/**
	 * Created only on the MMAdView path of setBannerAd, so it stays null otherwise; the lifecycle
	 * methods check for null before pausing or resuming it.
	 */
	private RefreshHandler mmHandler;
	/**
	 * One of "", "millennial" or "admob", set by setBannerAd; onPause and onResume touch adView
	 * only when this is "admob", which guarantees adView was created.
	 */
	private String mAdType = "";
	
	/**
	 * Ad sizes are in dp; canFit and setBannerAd convert them to pixels with the screen density
	 * before comparing or laying out.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	
	private AdView adView;
	private MMAdView adViewMM;
	
	/**
	 * Builds the WebView and its bridge, loads the page, configures storage, starts the ad ID
	 * request and, on first run, push delivery. Analytics is set up last, but onStart, which runs
	 * after this method, depends on myTracker being non-null.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) { 
		
		Log.i(getClass().getSimpleName(), "Start");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		mWebView = (WebView) findViewById(R.id.webView);
		
		// Enable JavaScript support
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A second setWebChromeClient call further down replaces this client, so the
		// quota-handling one is the client that ends up in effect.
		mWebView.setWebChromeClient(new WebChromeClient());
		// Page scripts reach every @JavascriptInterface method of JavaScriptInterface as
		// window.Android.methodName(...).
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// enable cross origin access
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

    	// Set for Portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        
		// Load Main App Interface
		mWebView.loadUrl("file:///android_asset/www/index.html");
        
		//
		// Enable Storage
		//
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		// Get the app's private database directory so we can set the path.
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		// The Web SQL database files are placed under the app-private "database" directory; this
		// path is only honoured when database support is enabled as above.
		webSettings.setDatabasePath(databasePath);

		// Apply Quota management fixes
		mWebView.setWebChromeClient(new WebChromeClient()
        {
			// Any quota request is answered with a fixed 5 * 1024 * 1024 = 5,242,880 bytes,
			// whatever estimatedSize the page asked for.
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// increase quota to 5MB
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}
		});
		    
		// Starting state before the page reports anything: the main menu is shown and the call and
		// text items stay hidden.
		mCurrPage = "divBlogs";
		mHasOwnerPhone = false;
		mHasOwnerText = false;
		mAdType = "";
        
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
        // Retrieve Ad Publisher ID
		String sURL = getResources().getString(R.string.url_publisherid);
		// Appends with "&", so the url_publisherid resource must already contain a query string;
		// the result is the URL plus "&id=<userid>&username=<username>".
		sURL += "&id=" + getResources().getString(R.string.userid) + "&username=" + getResources().getString(R.string.username);
        // The request runs off the UI thread, and its response string is passed to setBannerAd in
        // onPostExecute.
        new HttpAsyncTask().execute(sURL);
        
        // Start Push Notification interval service
        if (preferences.getString("PUSH_REGISTERED", "").equalsIgnoreCase("") && !preferences.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0")) {
        	// Figure out Push Type
        	if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
        		// Start GCM Service
				SharedPreferences.Editor edit = preferences.edit(); 
				// Update hours interval (-1 to start registered)
				edit.putString("PREF_REFRESH_CONTENT", "-1");
				// The value "-1" marks GCM as the active mode; startPushService treats "-1" as
				// "register if needed, then use 24 hours". commit writes synchronously, so the
				// value is on disk before registration starts.
				edit.commit(); 
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(this);
				
				// Make sure the manifest was properly set
				GCMRegistrar.checkManifest(this);
				
				// An empty registration ID means the device has no GCM registration yet, so one is
				// requested with the configured sender ID.
				final String regId = GCMRegistrar.getRegistrationId(this);		
				if (regId.equals("")) {
					// Automatically registers application
					// on startup.
					GCMRegistrar.register(this, getResources().getString(R.string.GCM_SenderID));
				} else {
					// Device is already registered on GCM
					Log.v(getClass().getSimpleName(), "Already registered");
				}
        	} else {
        		// Start Alarm Service (Amazon Kindle)
				SharedPreferences.Editor edit = preferences.edit(); 
				// Update hours interval (24)
				edit.putString("PREF_REFRESH_CONTENT", "24");
				// This path stores a 24-hour interval instead of "-1", and the AlarmService alarm
				// replaces GCM.
				edit.commit(); 
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 5);
				Intent alarmIntent = new Intent(this, AlarmService.class);
				// Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent that
				// startAlarmService builds, so stopPushService's cancel can target this alarm.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The first run is 5 seconds from now, then every day; an RTC alarm does not wake
				// a sleeping device and is delivered when the device next wakes.
				alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        	}
		}
        
        mGaInstance = GoogleAnalytics.getInstance(this);
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));    
	
	}
	
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Records one screen view named after the app each time the activity becomes visible; this
	    // depends on onCreate having created myTracker.
	    myTracker.sendView(getResources().getString(R.string.app_name));
	  }
	
	/**
	 * Turns the ad ID response into an ad view under R.id.admob. The ID chooses the path: an "mm"
	 * prefix uses MMAdView, any other ID uses AdView, and "" or "0" shows nothing. A non-empty ID
	 * is saved as AdPublisherID for later fallback. All exceptions are caught and printed, so a
	 * failure leaves the page without an ad and never ends the activity. It must run on the UI
	 * thread because it adds views.
	 */
	private void setBannerAd(String sZoneID) {
        Log.i(getClass().getSimpleName(), "setBannerAd: Zone ID = "+sZoneID);
        try {
        	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        	// Fall back to the saved Publisher ID if the response is too long to be an ID
			if (sZoneID.length() > 50)
			{
		        // A response longer than 50 characters, such as an HTML error page, is not used as
		        // an ID; the ID saved on an earlier launch is used instead, or "" if none was
		        // saved.
		        sZoneID = preferences.getString("AdPublisherID", "");
			}

        	// A bOverrideAd value of "Y" suppresses ads entirely, but the ID is still saved below,
        	// because the save step is outside this block.
        	if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("")) {
        		Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: ("+sZoneID+")");

        		if (sZoneID.startsWith("mm")) {

    				Log.i(getClass().getSimpleName(), "Load Millennial Media");
    	    		
    				adViewMM = new MMAdView(this);

    	    		// Set APID (zone ID without the "mm" prefix)
    	    		String sZoneIDalt = sZoneID.replace("mm", "");
    	    		// The APID is the zone ID with the "mm" text removed; for example, "mm12345"
    	    		// gives "12345".
    	    		adViewMM.setApid(sZoneIDalt);
    	    		
    	    		// Set Default MM setId
    	    		adViewMM.setId(MMSDK.getDefaultAdId());
    	    		
    	            // Default to the standard banner size
                    int placementHeight = BANNER_AD_HEIGHT;
                    // Picks the largest size that fits the screen width. For example, on a 1080 px
                    // wide screen at density 2.0, 728 dp needs 1456 px and does not fit, while 480
                    // dp needs 960 px and does, so the size becomes 480x60.
                    int placementWidth = BANNER_AD_WIDTH;

                    // set banner to full size if can fit
                    if(canFit(IAB_LEADERBOARD_WIDTH)) {
                    	placementWidth = IAB_LEADERBOARD_WIDTH;
                    	placementHeight = IAB_LEADERBOARD_HEIGHT;
                    } else if(canFit(MED_BANNER_WIDTH)) {
                    	placementWidth = MED_BANNER_WIDTH;
                    	placementHeight = MED_BANNER_HEIGHT;
                    }

                	// Set Values
                	adViewMM.setWidth(placementWidth);
                	adViewMM.setHeight(placementHeight);
    	    		
                    // DEBUG
                    Log.i(getClass().getSimpleName(), "Placement Width = "+placementWidth+", Height = "+placementHeight);
                    
                    // Converts the chosen dp size to pixels (dp times density, truncated by the
                    // cast) so the layout box matches the requested ad size on any density.
                    int updatedLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    		placementWidth, getResources().getDisplayMetrics());

                    int updatedLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    		placementHeight, getResources().getDisplayMetrics());

                    final RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admob);
                    
                    // Add to Layout
                    RelativeLayout.LayoutParams re = new RelativeLayout.LayoutParams(updatedLayoutWidth, updatedLayoutHeight);
                    re.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    re.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    // The ad is pinned to the top and centred horizontally inside the admob
                    // container, with the pixel size computed above.
                    adRelativeLayout.addView(adViewMM, re);

                    // Create target information
                    HashMap<String, String> metaData = new HashMap<String, String>();
                    // Targeting keywords come from the app's description string resource.
                    metaData.put("keywords", getResources().getString(R.string.description) );

                    MMRequest areq = new MMRequest();
                    areq.setMetaValues(metaData);

                    // set the target on the adView
                    adViewMM.setMMRequest(areq);
                    
                    // The listener is given the container and the pixel height of the placement.
                    adViewMM.setListener(new AdListener(adRelativeLayout, updatedLayoutHeight));
                    adViewMM.getAd();
                    // The refresh handler is started right away; after this, onPause and onResume
                    // pause and resume it together with the activity.
                    mmHandler = new RefreshHandler(adViewMM);
                    mmHandler.onResume();
                    
                    mAdType = "millennial";
                    
    	    		
        		} else {

    				Log.i(getClass().getSimpleName(), "Load AdMob");

            		// Create an ad.
            		adView = new AdView(this);
            		adView.setAdUnitId(sZoneID);

            		// SMART_BANNER lets the ad view pick its height from the screen, so the
            		// container uses full width and wrap_content height, unlike the fixed-size
            		// path above.
            		adView.setAdSize(AdSize.SMART_BANNER);

                    RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admob);

                    RelativeLayout.LayoutParams re = new RelativeLayout.LayoutParams(
                    		RelativeLayout.LayoutParams.FILL_PARENT,
                    		RelativeLayout.LayoutParams.WRAP_CONTENT);

                    adRelativeLayout.addView(adView, re);

                    // Initiate a generic request to load it with an ad.
                    adView.loadAd(new AdRequest.Builder().build());
                    
                    mAdType = "admob";
                    
        		}

			}
        	
			// Runs on both ad paths and also when ads are suppressed; an ID of "0" is saved too,
			// so a later fallback can again produce "no ad".
			if (!sZoneID.equals("")) {
	    		
				// Update Publisher ID for next launch
	    		SharedPreferences.Editor editor = preferences.edit(); 
	    		editor.putString("AdPublisherID", sZoneID);
	    		editor.commit(); 
	    		
	    	}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns whether adWidth dp fits across the current screen width in pixels. For example, at
	 * density 1.5, 480 dp needs 720 px, so a 720 px wide screen fits and a 719 px screen does not.
	 */
	protected boolean canFit(int adWidth) {
		int updatedLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (metrics.widthPixels >= updatedLayoutWidth);
	}

	@Override
    protected void onPause() {
        super.onPause();
		// Tells the page it lost the foreground before the ad refresh and the AdView are paused.
		mWebView.loadUrl("javascript:setForegroundGlobal(false);");
        if (mmHandler != null) {
        	mmHandler.onPause();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
        	adView.pause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		// Notifies the page of the foreground through its own entry point; the ad views are then
		// resumed the same way onPause paused them.
		mWebView.loadUrl("javascript:Device_executeFOREGROUND();");
        if (mmHandler != null) {
        	mmHandler.onResume();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
        	adView.resume();
        }
    }
    
    /**
     * The Back key never closes the activity directly: the page decides, and it can call exitApp
     * or requestBackground on the bridge.
     */
    @Override                                                                          
    public void onBackPressed() {
        Log.i(getClass().getSimpleName(), "onBackPressed()");
        // Just send Back Key
		mWebView.loadUrl("javascript:Device_executeKEYBACK();");
    }
    
    @Override
    public void onDestroy () {
    	// The page gets its exit hook before the AdView is destroyed and before super.onDestroy.
    	mWebView.loadUrl("javascript:Device_executeEXIT();");
        if (adView != null) {
        	adView.destroy();
        }
    	super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    /**
     * Rebuilds the menu each time it opens so it matches the page currently shown. The menu is
     * cleared, the resource for mCurrPage is inflated (unknown ids fall back to main_menu), and
     * visibility is then adjusted from the owner flags, string resources and manufacturer. Each
     * findItem is null-checked because not every menu resource contains every item.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
    	if (mCurrPage.equals("divBlogs")) {
            inflater.inflate(R.menu.main_menu, menu);
    	} else if (mCurrPage.equals("divBlogPage")) {
            inflater.inflate(R.menu.blog_menu, menu);
    	} else if (mCurrPage.equals("divOptionsPage")) {
            inflater.inflate(R.menu.options_menu, menu);
    	} else if (mCurrPage.equals("divAboutPage")) {
            inflater.inflate(R.menu.about_menu, menu);
    	} else {
            inflater.inflate(R.menu.main_menu, menu);
    	}
    	// Each flag is a Boolean object, so the comparison with true unboxes it; both flags are
    	// set to false in onCreate, which keeps that unboxing away from null.
    	if (mHasOwnerPhone == true) {
	        MenuItem objCall = menu.findItem(R.id.phoneCall);
	        if (objCall != null) {
	        	objCall.setVisible(true);
	        }
    	}
    	if (mHasOwnerText == true) {
	        MenuItem objText = menu.findItem(R.id.phoneText);
	        if (objText != null) {
	        	objText.setVisible(true);
	        }
    	}
		// A bAboutPageTab value of "Y" hides the About menu entry.
		if (getResources().getString(R.string.bAboutPageTab).equals("Y")) {
            MenuItem objText = menu.findItem(R.id.about);
            if (objText != null) {
            	objText.setVisible(false);
            }
    	}
		if (getResources().getString(R.string.bSite2).equals("Y")) {
            MenuItem objText = menu.findItem(R.id.site2);
            if (objText != null) {
            	objText.setVisible(true);
            }
    	}
		// The Donate item is shown only when donateLink is non-empty, the same value the page
		// reads through getDonateLink.
		if (!getResources().getString(R.string.donateLink).equals("")) {
            MenuItem objText = menu.findItem(R.id.donate);
            if (objText != null) {
            	objText.setVisible(true);
            }
    	}
    	// On the manufacturer checked here the Options item is hidden; on that path the push
    	// interval is fixed at 24 hours in onCreate, and the push-service methods skip their work.
    	if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            MenuItem objText = menu.findItem(R.id.options);
            if (objText != null) {
            	objText.setVisible(false);
            }
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
  
    /**
     * Most items run a named function in the page through a javascript: URL and send an analytics
     * event, with category app_name and action "Menu" for most items. site2 instead opens the
     * Site2Link string resource in a browser. Known items return true; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
        	mWebView.loadUrl("javascript:getBlogs();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Refresh Blogs", null);
        } else if (item.getItemId() == R.id.about) {
        	mWebView.loadUrl("javascript:PAGE_AboutPage();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "About Page", null);
        } else if (item.getItemId() == R.id.options) {
        	mWebView.loadUrl("javascript:PAGE_OptionsPage();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Options Page", null);
        } else if (item.getItemId() == R.id.recommend) {
        	mWebView.loadUrl("javascript:sendRecommend();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Recommend", null);
        } else if (item.getItemId() == R.id.site) {
        	mWebView.loadUrl("javascript:launchSite();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Site", null);
        } else if (item.getItemId() == R.id.site2) {
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.Site2Link)));
			startActivity(browserIntent);
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", getResources().getString(R.string.Site2Link), null);
        } else if (item.getItemId() == R.id.upgrade) {
        	mWebView.loadUrl("javascript:CheckUpgradeMenu();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Check For Upgrades", null);
        } else if (item.getItemId() == R.id.feedback) {
        	mWebView.loadUrl("javascript:sendFeedack();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Send Feedback", null);
        } else if (item.getItemId() == R.id.back) {
        	mWebView.loadUrl("javascript:ReturnToMainPage();");
        } else if (item.getItemId() == R.id.share) {
        	mWebView.loadUrl("javascript:ShareBlog();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Blogs Page", "Share Blog", null);
        } else if (item.getItemId() == R.id.save) {
        	mWebView.loadUrl("javascript:SaveOptions();");
        } else if (item.getItemId() == R.id.phoneCall) {
        	mWebView.loadUrl("javascript:phoneCall();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Phone Call", null);
        } else if (item.getItemId() == R.id.phoneText) {
        	mWebView.loadUrl("javascript:phoneText();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Phone Text", null);
        } else if (item.getItemId() == R.id.stream) {
        	mWebView.loadUrl("javascript:launchListenLive();");
        } else if (item.getItemId() == R.id.rate) {
        	mWebView.loadUrl("javascript:rateThisApp();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Rate This App", null);
        } else if (item.getItemId() == R.id.photos) {
        	mWebView.loadUrl("javascript:launchPhotos();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Photos", null);
        } else if (item.getItemId() == R.id.videos) {
        	mWebView.loadUrl("javascript:launchVideos();");
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Videos", null);
        } else if (item.getItemId() == R.id.donate) {
			mWebView.loadUrl("javascript:launchDonateLink();");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    public class JavaScriptInterface {
    	Context mContext;
    	Vibrator mVibrator;
    	private int versionNumber;
    	private String versionName;   
    	private String deviceID;
    	NotificationManager mNotificationManager;
    	private GoogleAnalytics mGaInstance;
    	private Tracker myTracker;
        
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context context) {
            mContext = context;
            
            // Get Vibrator
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            
            // Get App Version Number
			try {
				// If the package lookup fails, the exception is swallowed, versionNumber stays 0
				// and versionName stays null, and those are what getVersionCode and getVersionName
				// return.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				versionNumber = pInfo.versionCode;
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
            
            // Get Device ID
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A null or empty telephony device ID is replaced by the Wi-Fi MAC address, so
			// getDeviceID reports whichever of the two is available.
			deviceID = tm.getDeviceId();
			if (deviceID == null || deviceID.equals("")) {
				WifiManager m_wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			    deviceID = m_wm.getConnectionInfo().getMacAddress();
			}
			
			// Used for showing Notifications
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
	        // Get Google Analytics instance.
	        mGaInstance = GoogleAnalytics.getInstance(mContext);
	        // This inner class keeps its own tracker for the same analytics ID the activity uses.
	        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

        }
        
        @JavascriptInterface
        public void setCurrPage(String sPage) {
            // Only stores the value; the change takes effect the next time the menu is prepared.
            mCurrPage = sPage;
        }
        
        @JavascriptInterface
        public void setHasPhone(String sOwnerPhone) {
            // An empty string hides the phoneCall item and any other value shows it.
            mHasOwnerPhone = !sOwnerPhone.equals("");
        }

        @JavascriptInterface
        public void setHasText(String sOwnerText) {
            mHasOwnerText = !sOwnerText.equals("");
        }

        @JavascriptInterface
        public void exitApp() {
        	// The exit event is sent before finish(), and finish() in turn leads to onDestroy and
        	// the page's exit hook.
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Exit App", null, null);
            finish();
        }
        @JavascriptInterface
        public void requestBackground() {
            Log.i(getClass().getSimpleName(), "requestBackground()");
            // getParent is non-null when this activity is embedded in a parent activity, and then
            // the parent's task is moved to the back.
            Activity activity = getParent();
            if (activity != null) {
                activity.moveTaskToBack(true);
            } else {
                // Opened on its own (from a notification), not as a tab
                moveTaskToBack(true);
            }
        }
    	/**
    	 * Vibrator.hasVibrator exists only from API 11, as the TargetApi annotation records.
    	 */
    	@JavascriptInterface
    	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	public boolean hasVibrator() {
    		return mVibrator.hasVibrator();
    	}
    	/**
    	 * Does nothing when the device has no vibrator; iMilliSec is the duration in milliseconds.
    	 */
    	@JavascriptInterface
    	public void vibrate(long iMilliSec) {
    		if (hasVibrator()) {
    			mVibrator.vibrate(iMilliSec);
    		}
    	}
    	@JavascriptInterface
    	public String getModel() {
    		return Build.MODEL;
    	}
    	@JavascriptInterface
    	public String getOS() {
    		return Build.VERSION.RELEASE;
    	}
    	@JavascriptInterface
    	public String getCarrier() {
    		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    		return manager.getNetworkOperatorName();
    	}
    	@JavascriptInterface
    	public int getVersionCode() {
    		return versionNumber;
    	}
    	@JavascriptInterface
    	public String getVersionName() {
    		return versionName;
    	}
    	@JavascriptInterface
    	public String getDeviceID() {
    		return deviceID;
    	}
        @JavascriptInterface
        public void launchURL(String sURL) {
			// Add http if necessary
			if ( !sURL.startsWith("http://") && !sURL.startsWith("https://") ) {
				sURL = "http://" + sURL;
			}
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
			startActivity(browserIntent);
        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Launch URL", sURL, null);
        }
        /**
         * Opens a chooser for an ACTION_SEND message of type message/rfc822, so the user picks the
         * mail app and nothing is sent until they confirm.
         */
        @JavascriptInterface
        public void sendEmail(String sTo, String sSubject, String sBody) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		if (!sTo.equals("")) {
    			String[] strRecip = {sTo};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
    		} else {
    			// With no recipient, EXTRA_EMAIL holds an empty String instead of the String array
    			// used above.
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
    		}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
		@JavascriptInterface
        public void sendSMS(String sTo, String sBody) {
            // ACTION_SENDTO with an sms: URI opens a messaging app with the number and body
            // prefilled; the user still sends the message.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("sms:"+sTo));
            smsIntent.putExtra("sms_body", sBody);
	        startActivity(smsIntent);
        }
		@JavascriptInterface
        public void callPhone(String sNumber) {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:"+sNumber));
	        startActivity(phoneIntent);
        }
		@JavascriptInterface
        public void sendTweet(String sTweet, String sOldMethodURL) {
        	// The string "twi" is matched against share targets by initShareIntent; when no target
        	// matches, the fallback URL is opened in a browser instead.
        	if (!initShareIntent("twi","",sTweet)) {
	        	Log.v(getClass().getSimpleName(), "Can't Launch Twitter app so send via Browser");
	            launchURL(sOldMethodURL);
	 		}
        }
		/**
		 * Finds the first activity that accepts ACTION_SEND with type image/jpeg whose package or
		 * class name, in lower case, contains type. It then pins the intent to that package and
		 * starts it through a chooser. It returns false without starting anything when no handler
		 * matches, which lets the caller fall back.
		 */
		@JavascriptInterface
        private boolean initShareIntent(String type, String sSubject, String sText)
        {
            boolean found = false;
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/jpeg");
    
            // gets the list of intents that can be loaded.
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
    
                // The break keeps the first match in resolver order, so with several matching apps
                // the earlier one is used.
                for (ResolveInfo info : resInfo) {
                    if (info.activityInfo.packageName.toLowerCase().contains(type) || 
                    		info.activityInfo.name.toLowerCase().contains(type) ) {     
                        share.putExtra(android.content.Intent.EXTRA_SUBJECT,  sSubject);
                        share.putExtra(android.content.Intent.EXTRA_TEXT, sText);
                        share.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }
    
                if (!found)
                	return false;
    
                startActivity(Intent.createChooser(share, "Select"));
            return true;
        }
		/**
		 * Shows a list dialog and returns -1 at once, because the choice arrives later: tapping
		 * the item at index i runs funcCallback('i') in the page, for example the second item
		 * gives funcCallback('1'). An empty funcCallback means no callback.
		 */
		@JavascriptInterface
		public int showAlert(String sMsg, String[] aArg, int iDefault, boolean bVal, final String funcCallback) {
	        // Use the Builder class for convenient dialog construction
	        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        alert.setTitle(sMsg);
	        // Set the available options
	        alert.setItems(aArg, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	if (!"".equals(funcCallback)) {
	    				// Send Back
	    				mWebView.loadUrl("javascript:"+funcCallback+"('"+item+"');");
	            	}
	            }
	        });
	        // The page calls in on the bridge thread: the dialog is made and shown on the UI thread
	        runOnUiThread(new Runnable() {
	            public void run() {
	                alert.show();
	            }
	        });
			// The return value never carries the user's choice; the page must wait for its
			// callback.
			return -1;
		}
		/**
		 * Same asynchronous pattern as showAlert, with up to three buttons from aArg. Positive
		 * reports '0', negative reports '1' and neutral reports '2'. aArg must hold at least one
		 * label, because aArg[0] is read unconditionally. Labels beyond the third are not shown.
		 */
		@JavascriptInterface
		public int showConfirm(String sMsg, String[] aArg, int iDefault, boolean bVal, final String funcCallback) {
	        // Use the Builder class for convenient dialog construction
	        final AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
	        confirm.setMessage(sMsg);
            // Dialog click callbacks run on the UI thread, so the javascript: URL can be loaded on
            // the WebView directly from here.
            confirm.setPositiveButton(aArg[0], new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (!"".equals(funcCallback)) {
	    				// Send Back
	    				mWebView.loadUrl("javascript:"+funcCallback+"('0');");
	            	}
	            }
	        });
	        if (aArg.length > 1) {
	        	confirm.setNegativeButton(aArg[1], new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	if (!"".equals(funcCallback)) {
		    				// Send Back
		    				mWebView.loadUrl("javascript:"+funcCallback+"('1');");
		            	}
		            }
		        });
	        }
	        if (aArg.length > 2) {
	        	confirm.setNeutralButton(aArg[2], new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	if (!"".equals(funcCallback)) {
		    				// Send Back
		    				mWebView.loadUrl("javascript:"+funcCallback+"('2');");
		            	}
		            }
		        });
	        }
	        runOnUiThread(new Runnable() {
	            public void run() {
	                confirm.show();
	            }
	        });
			return -1;
		}
		/**
		 * Posts a notification that reopens this activity when tapped and clears itself on tap.
		 */
		@JavascriptInterface
		public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText) {
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = sTicker;
			long when = System.currentTimeMillis();

			CharSequence contentTitle = sTitle;
			CharSequence contentText = sText;

			Intent notificationIntent = new Intent(mContext, WellaLorAndroidMain.class);
			// Request code 0 and flags 0 are used on every call, so all notifications share one
			// equivalent PendingIntent targeting this activity.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			
			// The default flags are combined with bitwise OR: vibrate and LED together give
			// DEFAULT_VIBRATE | DEFAULT_LIGHTS, and both false give 0, meaning no default sound,
			// vibration or light.
			Notification notification = new Notification.Builder(mContext)
			.setTicker(tickerText)
			.setSmallIcon(icon)
			.setWhen(when)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.setDefaults((bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0))
			.build();

			// Send "notify" with the given ID; reusing an ID updates the existing notification
			mNotificationManager.notify(notifyid, notification);
		}
		@JavascriptInterface
		public void clearNotifications() {
			// Clear All previous notifications
			mNotificationManager.cancelAll();
		}
		@JavascriptInterface
		public void showToast(final String sMsg) {
			// Toasts must be created on the UI thread, and this method is entered on the bridge
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		/**
		 * Writes to the same default SharedPreferences the Java side reads, so the page can set
		 * keys such as PREF_REFRESH_CONTENT that startPushService and stopPushService act on.
		 */
		@JavascriptInterface
		public void savePref(String sPref, String sVal) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor edit = preferences.edit(); 
			edit.putString(sPref, sVal);
			edit.commit(); 
		}
		/**
		 * Returns sDefault when the key is absent; every value is treated as a String.
		 */
		@JavascriptInterface
		public String getPref(String sPref, String sDefault) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			return preferences.getString(sPref, sDefault); 
		}
		/**
		 * Logs the photos header date and URL, then passes them to FeedAccountPhotos through its
		 * static setters.
		 */
		@JavascriptInterface
		public void setPhotosHeader(String sDate, String sURL) {
			Log.i(getClass().getSimpleName(), "Photos Header Date: "+sDate);
			Log.i(getClass().getSimpleName(), "Photos Header URL: "+sURL);
			FeedAccountPhotos.setHeaderDate(sDate);
			FeedAccountPhotos.setHeaderURL(sURL);
		}
		/**
		 * Logs the videos header date and URL, then passes them to FeedAccountVideos the same way.
		 */
		@JavascriptInterface
		public void setVideosHeader(String sDate, String sURL) {
			Log.i(getClass().getSimpleName(), "Videos Header Date: "+sDate);
			Log.i(getClass().getSimpleName(), "Videos Header URL: "+sURL);
			FeedAccountVideos.setHeaderDate(sDate);
			FeedAccountVideos.setHeaderURL(sURL);
		}
		/**
		 * Logs the music header date and URL, then passes them to FeedAccount the same way.
		 */
		@JavascriptInterface
		public void setMusicHeader(String sDate, String sURL) {
			Log.i(getClass().getSimpleName(), "Music Header Date: "+sDate);
			Log.i(getClass().getSimpleName(), "Music Header URL: "+sURL);
			FeedAccount.setHeaderDate(sDate);
			FeedAccount.setHeaderURL(sURL);
		}
		/**
		 * Schedules AlarmService to repeat at the interval in hours stored in
		 * PREF_REFRESH_CONTENT, which defaults to "24" when the key is absent. A value of "-1",
		 * set by onCreate for GCM mode, first registers with GCM if no registration exists and
		 * then uses 24 hours. On the manufacturer excluded here the method does nothing. The
		 * stored value must parse as a whole number.
		 */
		@JavascriptInterface
		public void startPushService() {
			
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "24");
			
			Log.i(getClass().getSimpleName(), "startPushService ("+sPrefRefresh+")");
			
			if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
				
				// Check if currently registered
				if (sPrefRefresh.equalsIgnoreCase("-1")) {
				
					// Set default interval (hours)
					sPrefRefresh = "24";
		
					final String regId = GCMRegistrar.getRegistrationId(mContext);
					if (regId.equals("")) {
				    	
						GCMRegistrar.register(mContext, getResources().getString(R.string.GCM_SenderID));
						
					} else {
						// Device is already registered on GCM
						Log.v(getClass().getSimpleName(), "Already registered");
					}
				}

				// Hours are converted to milliseconds in long arithmetic, because Long.parseLong
				// returns a long; "24" gives 24 * 1000 * 60 * 60 = 86,400,000 ms.
				long iUpdateInt = Long.parseLong(sPrefRefresh) * 1000 * 60 * 60;
				Log.i(getClass().getSimpleName(), "iUpdateInt = "+iUpdateInt);
				
				// A value of "0" gives 0 ms, so no alarm is set, and negative results are skipped
				// too; "-1" never arrives here, because it was replaced with "24" above.
				if (iUpdateInt > 0) {
				
					AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.add(Calendar.SECOND, 5);
					// Setting an alarm with an equal PendingIntent replaces any earlier one, so
					// calling this again only changes the interval and does not add a second
					// alarm.
					alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), iUpdateInt, startAlarmService(mContext));

				}
			}
		}
		@JavascriptInterface
		public void stopPushService() {
			
			// Read before anything changes, because a value of "0" also triggers the GCM
			// unregistration below.
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "");
			
			Log.i(getClass().getSimpleName(), "stopPushService ("+sPrefRefresh+")");

			if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
			
				// Stop Alarm Service
				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// The alarm is cancelled with an equal PendingIntent from startAlarmService, and
				// any running AlarmService instance is then stopped.
				alarmManager.cancel(startAlarmService(mContext));
				mContext.stopService(new Intent(mContext, AlarmService.class));
				
                // Also unregister from GCM if set to not receive anymore
				if (sPrefRefresh.equalsIgnoreCase("0")) {
			        GCMRegistrar.unregister(mContext);
		        }
			}
			
		}
		/**
		 * Builds the PendingIntent used to both set and cancel the alarm; request code 0 and the
		 * AlarmService component make it equal to the one built in onCreate.
		 */
		@JavascriptInterface
		private PendingIntent startAlarmService(Context context) {
	        Intent intent = new Intent(context, AlarmService.class);
	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        return pendingIntent;
		}
		@JavascriptInterface
		public void trackEvent(String sAction, String sLabel) {
			// An empty label is sent as null, so the analytics event has no label instead of an
			// empty one.
			if ("".equals(sLabel))
				sLabel = null;
			myTracker.sendEvent(getResources().getString(R.string.app_name), sAction, sLabel, null);
			Log.i(getClass().getSimpleName(), "trackEvent ("+sAction+","+sLabel+")");
		}
		
		@JavascriptInterface
		public String getOSName() {
			// Logs the os.name system property and the build manufacturer, then returns os.name
			// unchanged.
			Log.i(getClass().getSimpleName(), "OS Name: "+System.getProperty("os.name"));
			Log.i(getClass().getSimpleName(), "Build Manufacturer: "+Build.MANUFACTURER);
	        return System.getProperty("os.name");
		}
		/**
		 * This getter and those below hand the page build-time string resources (owner details,
		 * links and feature flags) unchanged.
		 */
		@JavascriptInterface
		public String getOwnerUserID() {
			return getResources().getString(R.string.userid);
		}
		@JavascriptInterface
		public String getOwnerUsername() {
			return getResources().getString(R.string.username);
		}
		@JavascriptInterface
		public String getOwnerUserPhone() {
			return getResources().getString(R.string.phone);
		}
		@JavascriptInterface
		public String getOwnerUserText() {
			return getResources().getString(R.string.text);
		}
		@JavascriptInterface
		public String getOwnerUserListenLive() {
			return getResources().getString(R.string.listenlive);
		}
		@JavascriptInterface
		public String getOwnerUserSite() {
			return getResources().getString(R.string.site);
		}
		@JavascriptInterface
		public String getOwnerUserAppName() {
			return getResources().getString(R.string.app_name);
		}
		@JavascriptInterface
		public String getOwnerUserDesc() {
			return getResources().getString(R.string.description);
		}
		@JavascriptInterface
		public String getOwnerUserEmail() {
			return getResources().getString(R.string.email);
		}
		@JavascriptInterface
		public String getOwnerUserFB() {
			return getResources().getString(R.string.facebook);
		}
		@JavascriptInterface
		public String getOwnerUserTwitter() {
			return getResources().getString(R.string.twitter);
		}
		@JavascriptInterface
		public String getOwnerUserYoutube() {
			return getResources().getString(R.string.youtube);
		}
		@JavascriptInterface
		public String getOwnerUserAID() {
			return getResources().getString(R.string.aid);
		}
		@JavascriptInterface
		public String getInitQueryString() {
			return getResources().getString(R.string.initQueryString);
		}
		@JavascriptInterface
		public String getLargeMainHeader() {
			return getResources().getString(R.string.bLargeMainHeader);
		}
		@JavascriptInterface
		public String getDarkTheme() {
			return getResources().getString(R.string.bDarkTheme);
		}
		@JavascriptInterface
		public String getDonateLink() {
			return getResources().getString(R.string.donateLink);
		}
		@JavascriptInterface
		public String getBuildManufacturer() {
			// Lower-cased, so the page can compare it the same way the Java side does with
			// equalsIgnoreCase.
			return Build.MANUFACTURER.toLowerCase();
		}
    }
    
	/**
	 * Performs a blocking GET and returns the response body. Any failure, including a non-2xx
	 * status for which BasicResponseHandler throws, is logged and gives "", which setBannerAd
	 * treats as "no ad". It must not run on the UI thread, so it is called from HttpAsyncTask.
	 */
	private String sendRequest(String sURL) {
		Log.i(getClass().getSimpleName(), "Send Request: "+sURL);
		String sResponse = "";
		// Use our own thread-safe client factory
		HttpClient httpClient = HttpClientFactory.getThreadSafeClient();

		HttpGet request = new HttpGet(sURL);
		// Every request carries the app's username resource in the BVAPPNAME header.
		request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
		ResponseHandler<String> handler = new BasicResponseHandler();
		try {
			sResponse = httpClient.execute(request,handler);
		} catch (ClientProtocolException e) {
			Log.e("debug","ClientProtocolException HttpClient execute "+e.getMessage());
		} catch (IOException e) {
			Log.e("debug","IOException HttpClient execute "+e.getMessage());
		} catch (Exception e) {
			Log.e("debug","Gen Exception HttpClient execute "+e.getMessage());
		}
		Log.i(getClass().getSimpleName(), "Response: "+sResponse);
		return sResponse;
	}
	
	/**
	 * Chains the request and the ad setup: doInBackground runs sendRequest on a worker thread, and
	 * onPostExecute runs on the UI thread, where setBannerAd is allowed to add views.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... urls) {
	    	
	       // Only the first URL is used; onCreate always passes exactly one.
	       return sendRequest(urls[0]);
	    }
	    // Uses the response as the ad zone ID.
	    @Override
	    protected void onPostExecute(String result) {
	    	setBannerAd(result);
	    }
	}
}
