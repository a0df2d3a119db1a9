/*
 * Shows a live-video landing screen: it reads the owner description, site and Twitter handle from
 * default shared preferences, may attach a smart-banner ad, and sends a Play tap to
 * VideoViewActivity. onCreate fills the fields that the lifecycle methods and the share menu read
 * later. mAdType becomes "admob" only after the ad view is built, so onPause and onResume touch
 * adView only then. The share item opens a four-choice dialog that builds an email, SMS, Twitter
 * or Facebook intent from the app name and owner site, and logs each choice as an analytics event.
 */
package com.wellalor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class VideoStreamingActivity extends SherlockActivity {
	
	private VideoView vv = null;
	
	/**
	 * Owner website from preferences; it is the link every share option sends, and it is an empty
	 * string when the preference is unset.
	 */
	private String sOwnerSite;
	/**
	 * Not final: the first Twitter share may overwrite it with the bundled twitter string, and
	 * that value then stays for later shares in this instance.
	 */
	private String sTwitter;
	
	private RefreshHandler mmHandler;
	private AdView adView;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int BANNER_AD_WIDTH = 320;
  private static final int IAB_LEADERBOARD_WIDTH = 728;
  private static final int IAB_LEADERBOARD_HEIGHT = 90;
  /**
   * Empty until an ad view exists; the "admob" value gates adView.pause and adView.resume, since
   * adView is null otherwise.
   */
  private String mAdType = "";

  //*** Google Analytics
  private Tracker myTracker;
 	private GoogleAnalytics mGaInstance;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_streaming);
        
        // Starts with no ad marked, so the lifecycle calls skip adView unless the ad branch below
        // runs.
        mAdType = "";
    	setTitle("Live Now");
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// sZoneID is used as the ad unit id, where "0" or an empty string means no ad.
		String
			sZoneID = preferences.getString("AdPublisherID", ""),
			sDesc = preferences.getString("OWNER_DESCRIPTION", "")
		;
		
		sTwitter = preferences.getString("OWNER_TWITTER", "");
		sOwnerSite = preferences.getString("OWNER_SITE", "");

		Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		Log.i(getClass().getSimpleName(), "Website: " + sOwnerSite);
				
		// An ad is built only when the bOverrideAd resource is not "Y" and the zone ID is neither
		// empty nor "0"; with a stored "0", adView stays null and mAdType stays "".
		if(!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("")) {
			Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
	    //*** Create an ad.
	    adView = new AdView(this);
	    
	    adView.setAdUnitId(sZoneID);
	    
	    // SMART_BANNER lets the ad size itself to the screen width rather than to a fixed dp size.
	    adView.setAdSize(AdSize.SMART_BANNER);
	    // Add the AdView to the view hierarchy. The view will have no size
	    // until the ad is loaded.
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobVideos);
	    // The ad spans the full width of the admobVideos container, and its height follows the
	    // loaded ad.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    layout.addView(adView, params);

	    // Initiate a generic request to load it with an ad.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    // Set only after loadAd, so no earlier step depends on it.
	    mAdType = "admob";

		}
		
		TextView tv = (TextView) findViewById(R.id.titleDescWebView);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextColor(Color.WHITE);
		tv.setText(sDesc);
		
		// The Play button starts VideoViewActivity with no extras, so that activity must find its
		// stream on its own.
		Button playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
			    Intent myIntent = new Intent(VideoStreamingActivity.this, VideoViewActivity.class);
			    startActivity(myIntent);
		     }
		});

		//*** Google Analytics
    mGaInstance = GoogleAnalytics.getInstance(this);
    // The tracker id comes from a string resource; the event uses the app name as category, "Live
    // Video" as action and the description resource as label.
    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
    myTracker.sendEvent(getResources().getString(R.string.app_name), "Live Video",
        getResources().getString(R.string.description), null);
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Lifecycle calls reach mmHandler only when it is non-null.
	    if(mmHandler != null) {
	    	mmHandler.onPause();
	    }
	    if(mAdType.equalsIgnoreCase("admob")) {
		    adView.pause();
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if(mmHandler != null) {
	    	mmHandler.onResume();
	    }

	    if(mAdType.equalsIgnoreCase("admob")) {
			    adView.resume();
	    }
	}
	
	/** Called before the activity is destroyed. */
	@Override
  public void onDestroy() {
		//Call the AdView destruction.
		if(adView != null) {
			// Checks adView directly rather than mAdType, which gives the same result because
			// adView is assigned only in the ad branch; it is destroyed before super.onDestroy.
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Converts a dp width to pixels with the display density and compares it to the screen width;
	 * for example, 320 dp at density 2.0 gives 640 px, which fits a 720 px-wide screen.
	 */
	protected boolean canFit(int adWidth)
	{
	    int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels >= adWidthPx;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onCreateOptionsMenu(Menu menu){
	  MenuInflater inflater = getSupportMenuInflater();
	  // The inflated menu must contain shareButton for the share dialog to be reachable.
	  inflater.inflate(R.menu.youtube_menu, menu);
	  return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns true, so every item counts as handled; the home item finishes the activity,
	 * and the share check that follows cannot match it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		
	  if(item.getItemId() == R.id.shareButton){
	  	// Kept because inside the dialog listener `this` is the listener, not the activity; the
	  	// SMS error alert needs the activity as its context.
	  	VideoStreamingActivity activity = this;
	  	AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Send via");
			// The index order here must match the switch cases 0 to 3 below.
			String[] aOptions = {"Email", "Text Message", "Twitter", "Facebook"};
			alert.setItems(aOptions, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			      Log.v(getClass().getSimpleName(), "Share via: " + id);
			      
			      Intent intent;
			      String sTitle = getResources().getString(R.string.app_name);
			      String sPermalink = sOwnerSite;
			      
			      switch(id) {
			        case 0:		//*** Email
			    			intent = new Intent(android.content.Intent.ACTION_SEND);
			    			// No recipient is preset, so the user fills it in within the email
			    			// app.
			    			intent.putExtra(Intent.EXTRA_EMAIL, "");
			    			intent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
			    			intent.putExtra(Intent.EXTRA_TEXT, sPermalink);
			    			// The message/rfc822 type narrows the chooser to email-capable apps.
			    			intent.setType("message/rfc822");
			    			startActivity(Intent.createChooser(intent, "Send email..."));
			        	
			        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Live Video", "Email", null);
			    	  	break;
			    	  	
			        case 1:		//*** Text Message
			          try {
			    				// The sms: URI has no number, and the body travels in the sms_body
			    				// extra; if startActivity throws, for example with no SMS app, an
			    				// alert is shown and the analytics event is still sent.
			    				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
			    				intent.putExtra("sms_body", sPermalink);
					    		startActivity(intent);
			        	}
			        	catch(Exception e) {
			        		new AlertDialog.Builder(activity)
			        			.setTitle("Error")
			        			.setMessage("Unable to send a Text Message from this device.")
			        			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        			    public void onClick(DialogInterface dialog, int whichButton) {
			        			    }
			        			}).show();
			        	}
			        	
			        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Live Video", "Text Message", null);
			    	  	break;
			    	  	
			        case 2:		//*** Twitter
			    	  	Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
			    	  	
			    	  	String sTweet = sTitle + " " + sPermalink;
			    	  	// Falls back to the bundled handle when the preference is empty or
			    	  	// "undefined".
			    	  	if(sTwitter.equals("") || sTwitter.equals("undefined")) {
			    	  		sTwitter = getResources().getString(R.string.twitter);
			    	  	}
			      		if(!sTwitter.equals("") && !sTwitter.equals("undefined")) {
			      			sTweet += " via @" + sTwitter;
			      		}
			      		
			    	  	// initShareIntent returns false when no installed app's package or
			    	  	// activity name contains "twi", and only then is the web share URL built
			    	  	// and opened.
			    	  	if(!initShareIntent("twi", "", sTweet)){
							//*** There's no app installed to handle this, open a browser tab:
						    String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.streamsite.example%2F" + getResources().getString(R.string.username) + "%2F";
					    	try {
					    		// UTF-8 is a charset every Java platform must support, so the
					    		// catch below is not expected to run.
					    		sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
					    		sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
					    	}
						  	catch (UnsupportedEncodingException e1) {
						  		e1.printStackTrace();
						  	}
				    		
				    		// The handle is appended unencoded and is left out when it is empty.
				    		if(!sTwitter.equals(""))
						    	sURLTwitter += "&via=" + sTwitter;
				    		
				    		Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
				        
						    Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
						  	startActivity(browserIntentTwitter);
					    }

			        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Live Video", "Twitter", null);
			    	  	break;
			    	  	
			        case 3:		//*** Facebook
			        	try {
									// Facebook always goes through the browser sharer URL, with
									// the link and title URL-encoded; no installed-app lookup is
									// made.
									Intent browserIntentFB = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") +
							  			"&t=" + URLEncoder.encode(sTitle, "utf-8")));
									startActivity(browserIntentFB);
								}
			        	catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
			        	
			        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Live Video", "Facebook", null);
			    	  	break;
			    	}
			    }
			});
			alert.show();
	  }
	  
	  return true;
	}

	/**
	 * Queries activities for ACTION_SEND with image/jpeg and picks the first whose lowercased
	 * package or class name contains type, so type must be lowercase to match. It sets the
	 * subject, text and package, then shows a chooser. It returns false when the list is empty or
	 * nothing matches, and true once the chooser is started.
	 */
	private boolean initShareIntent(String type, String sSubject, String sText){
	   boolean result = false, found = false;
	   Intent share = new Intent(android.content.Intent.ACTION_SEND);
	   // This MIME type decides which activities the query returns, and the same intent, still
	   // carrying this type, is the one launched.
	   share.setType("image/jpeg");

	   // gets the list of intents that can be loaded.
	   List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	   if (!resInfo.isEmpty()){
	       for (ResolveInfo info : resInfo) {
	           if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) ) {
	        		share.putExtra(Intent.EXTRA_SUBJECT,  sSubject);
	        		share.putExtra(Intent.EXTRA_TEXT,     sText);
	            // Setting the package limits the chooser to the matched app.
	            share.setPackage(info.activityInfo.packageName);
	            found = true;
	           	break;
	           }
	       }
	       if (!found)
	           return result;

	       startActivity(Intent.createChooser(share, "Select"));
	       result = true;
	   }
	   return result;
	}
	
}
