/*
 * Shows one selected video from the shared FeedAccountVideos singleton: a thumbnail, a title and
 * description page in a WebView, a play button and a share menu. onCreate reads preferences to
 * decide whether to show a banner ad. A zone ID starting with "mm" picks Millennial Media and any
 * other ID picks AdMob, and the choice is recorded in mAdType so the lifecycle callbacks touch
 * only the view that was built. Every lookup indexes the singleton's parallel title, description
 * and video ID arrays with the same selection index, so those arrays must be filled and the index
 * in range before this activity starts. The analytics tracker created at the end of onCreate is
 * reused by the share dialog.
 */
package com.wellalor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YoutubeActivity extends SherlockActivity {
	private Tracker myTracker;
    private GoogleAnalytics mGaInstance;
	/**
	 * Owner handle read from preferences; at share time it is replaced by the twitter string
	 * resource when it is empty or "undefined".
	 */
	private String sTwitter;
	
	private AdView adView;
	private RefreshHandler mmHandler;
	private MMAdView adViewMM;
	/**
	 * Holds "" when no ad was requested, "millennial" or "admob" otherwise; onPause and onResume
	 * compare it with "admob" so adView is only dereferenced when it was actually created.
	 */
	private String mAdType = "";
	
	/**
	 * Ad sizes are in dp; canFit and the layout code convert them to pixels with the current
	 * display metrics.
	 */
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	
	/**
	 * Uses the text between the first "span>" and the following "<span", strips its HTML with
	 * Html.fromHtml, then re-escapes it for the WebView. Example: "a<span>Hi &amp; bye<span>z"
	 * gives the section "Hi &amp; bye", which becomes "Hi & bye" and then "Hi &amp; bye".
	 */
	private String parseDescription() {
		String desc = FeedAccountVideos.getInstance().getDescriptionArray()[FeedAccountVideos.getInstance().getSelectionIndex()];
		final String startText = "span>";
		final String endText = "<span";
		int startTextIndex = desc.indexOf(startText);
		int endTextIndex = desc.indexOf(endText, (startTextIndex+startText.length()));
		// If either marker is missing, the whole description is used instead, and in that branch
		// newlines are not turned into line breaks.
		if(startTextIndex<0||endTextIndex<0) {
			return TextUtils.htmlEncode(Html.fromHtml(desc).toString());
		}
		String section = desc.substring((startTextIndex+startText.length()),endTextIndex);
		// The newline replacement runs after escaping so that the inserted <br> tags stay markup
		// and are not escaped themselves.
		return TextUtils.htmlEncode(Html.fromHtml(section).toString()).replace("\n", "<br>");
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.youtube);
        // Reset so the lifecycle callbacks see "" unless an ad view is built below.
        mAdType = "";
        setTitle("Videos");
        
        /** Check and Display Ad Banner */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sZoneID = preferences.getString("AdPublisherID", "");
        sTwitter = preferences.getString("OWNER_TWITTER", "");
        
        Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
        // Ads are skipped when the bOverrideAd resource is "Y" or the zone ID is "0" or empty.
        if(!getResources().getString(R.string.bOverrideAd).equals("Y")
        		&& !sZoneID.equals("0")
        		&& !sZoneID.equals("")) {
        	Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
        	if(sZoneID.startsWith("mm")) {
        		Log.i(getClass().getSimpleName(), "Load Millennial Media");
				 adViewMM = new MMAdView(this);
    			 // replace removes every "mm" in the ID, not only the leading prefix, before it is
    			 // used as the APID.
    			 String sZoneIDalt = sZoneID.replace("mm", "");
    			 adViewMM.setApid(sZoneIDalt);
    			 adViewMM.setId(MMSDK.getDefaultAdId()); // add a static ID (optional)
    			 int adWidth = BANNER_AD_WIDTH;
     			 int adHeight = BANNER_AD_HEIGHT;
     			 // Chooses the largest placement whose width fits the screen. Example: a
     			 // 1000-pixel-wide screen at density 1.5 needs 1092 px for 728 dp, so that fails,
     			 // while 480 dp needs 720 px and fits, giving 480x60.
     			 if(canFit(IAB_LEADERBOARD_WIDTH)) {
     				 adWidth = IAB_LEADERBOARD_WIDTH;
     				 adHeight = IAB_LEADERBOARD_HEIGHT;
     			 } else if(canFit(MED_BANNER_WIDTH)) {
     				 adWidth = MED_BANNER_WIDTH;
     				 adHeight = MED_BANNER_HEIGHT;
     			 }
    			 adViewMM.setWidth(adWidth);
    			 adViewMM.setHeight(adHeight);
    			 Log.i(getClass().getSimpleName(), "Placement Width = " + adWidth + ", Height = " + adHeight);
    			 
				 // setWidth and setHeight above take dp values, while the layout params need
				 // pixels, hence this conversion.
				 int adSizeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
				 int adSizeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());
				 RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admobVideos);
    			 
    			 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adSizeWidth, adSizeHeight);
    		     layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		     layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		     adRelativeLayout.addView(adViewMM, layoutParams);

    		     // Set Keywords
    			 final Map<String, String> metaData = new HashMap<String, String>();
    			 metaData.put("keywords", getResources().getString(R.string.description));
    			 MMRequest mmRequest = new MMRequest();
    			 mmRequest.setMetaValues(metaData);
    			 adViewMM.setMMRequest(mmRequest);
    			 // The listener is given the container and the pixel height of the placement.
    			 adViewMM.setListener(new AdListener(adRelativeLayout, adSizeHeight));
    			 adViewMM.getAd();
    			 mmHandler = new RefreshHandler(adViewMM);
    			 mmHandler.onResume();
    			 mAdType = "millennial";
        	} else {
				 adView = new AdView(this);
				 adView.setAdUnitId(sZoneID);
				 // A smart banner sizes itself to the screen width, so the container gets
				 // MATCH_PARENT width and WRAP_CONTENT height.
				 adView.setAdSize(AdSize.SMART_BANNER);
				 RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobVideos);
				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				 layout.addView(adView, params);

				 adView.loadAd(new AdRequest.Builder().build());
			     mAdType = "admob";
        	}
        }

        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        final WebView wv = (WebView) findViewById(R.id.titleDescWebView);
        // Black background so the white title and description text injected below is readable.
        wv.setBackgroundColor(0xFF000000);
        
        Button playButton = (Button) findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		// On QNX or Amazon devices the video opens as a watch URL through ACTION_VIEW.
		    		// Any exception, such as no app handling the URL, is printed and ignored.
		    		if(System.getProperty("os.name").equalsIgnoreCase("qnx")
		    				|| android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
		    			try {
		    				String videoID = FeedAccountVideos.getInstance().getVideoIDArray()[FeedAccountVideos.getInstance().getSelectionIndex()];
		    				Intent browserIntentBB  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
		    				startActivity(browserIntentBB);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		} else {
				    	// Elsewhere the in-app player is started with the video ID in the
				    	// "video_id" extra. FLAG_ACTIVITY_NO_HISTORY keeps the player out of the
				    	// back stack once the user leaves it.
				    	Intent intent = new Intent(YoutubeActivity.this, YouTubePlayerActivity.class);
				    	String videoID = FeedAccountVideos.getInstance().getVideoIDArray()[FeedAccountVideos.getInstance().getSelectionIndex()];
				    	intent.putExtra("video_id", videoID);
				        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				        YoutubeActivity.this.startActivity(intent);
		    		}
		    	}
		    });

        ImageView youtubeImageView = (ImageView) findViewById(R.id.youtubeView);
        String imageURL = FeedAccountVideos.getInstance().youtubeLargeThumbnailURL(FeedAccountVideos.getInstance().getVideoIDArray()[FeedAccountVideos.getInstance().getSelectionIndex()]);
        // The large thumbnail URL is built from the selected video ID and handed to
        // DownloadImageTask along with the target image view.
        new DownloadImageTask(youtubeImageView).execute(imageURL);

        // The title is escaped here, while parseDescription returns text that is already escaped.
        String htmlData = "<html><body><h2 style=\"color:#ffffff;\">"
        					+ TextUtils.htmlEncode(FeedAccountVideos.getInstance().getTitleArray()[FeedAccountVideos.getInstance().getSelectionIndex()])
        					+ "</h2><p style=\"color:#ffffff;\">"
							+ parseDescription()
							+ "</p></body></html>"; 
        // Taken as it is: loadData would read it as a URL and drop all after the first '#'.
        wv.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        
        mGaInstance = GoogleAnalytics.getInstance(this);
	    myTracker =  mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	    // The event uses the app name as category, "Videos" as action and the video title as
	    // label.
	    myTracker.sendEvent(getResources().getString(R.string.app_name), 
			      "Videos", FeedAccountVideos.getInstance().getTitleArray()[FeedAccountVideos.getInstance().getSelectionIndex()] ,null);
    } // method

	@Override
    protected void onPause() {
	    super.onPause();
	    // mmHandler is only paused or resumed when it has been set.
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

	@Override
	public void onDestroy() {
	    // Only the AdMob view is destroyed here; it is called before super.onDestroy.
	    if(adView != null) {
	    	adView.destroy();
	    }
	    super.onDestroy();
	}

	/**
	 * Converts the dp width to pixels at the current density and compares it with the screen width
	 * in pixels. Example: at density 2.0, 480 dp becomes 960 px, which fits a 1080-pixel-wide
	 * screen.
	 */
	protected boolean canFit(int adWidth) {
		int adSizeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
	    boolean result = false;
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    if (metrics.widthPixels >= adSizeWidth) {
	        result = true;
	    }
	    return result;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getSupportMenuInflater();
	   inflater.inflate(R.menu.youtube_menu, menu);
	   return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity. The method returns true for every item, so no selection is
		// passed on to the superclass.
		if (item.getItemId() == android.R.id.home) finish();
	    if (item.getItemId() == R.id.shareButton) {
	        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        
	        alert.setTitle("Send via");
	        // The position of each option is the id value the switch below receives: 0 email, 1
	        // text message, 2 Twitter, 3 Facebook.
	        final CharSequence[] aOptions = {"Email", "Text Message", "Twitter", "Facebook" };
	        final YoutubeActivity activity = this;
	        alert.setItems(aOptions, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                Log.v(getClass().getSimpleName(), "Share via: " + id);
	                String sTitle = FeedAccountVideos.getInstance().getTitleArray()[FeedAccountVideos.getInstance().getSelectionIndex()];
	                String sPermalink = "https://www.youtube.com/watch?v=" + FeedAccountVideos.getInstance().getVideoIDArray()[FeedAccountVideos.getInstance().getSelectionIndex()];
	                switch(id) {
	                case 0:
	                	 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				                	 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				                	 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
				                	 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
				                	 // The message/rfc822 type limits the chooser to apps that
				                	 // handle email, and the permalink goes in the body text.
				                	 emailIntent.setType("message/rfc822");
				                	 startActivity(Intent.createChooser(emailIntent, "Send email..."));
				                	 myTracker.sendEvent(getResources().getString(R.string.app_name), 
		        						      "Share Video", "Email" ,null);
	                	break;
	                case 1:
	                	
	        			try {
	        				// ACTION_SENDTO with an "sms:" URI opens a messaging app with the
	        				// permalink as its body. If launching fails, an error dialog is shown,
	        				// and the analytics event is still sent.
	        				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
	        				smsIntent.putExtra("sms_body", sPermalink);
	        				startActivity(smsIntent);
	        			} catch (Exception e) {
	        				new AlertDialog.Builder(activity)
	        			    .setTitle( "Error" )
	        			    .setMessage( "Unable to send a Text Message from this device." )
	        			    .setPositiveButton( "OK", new DialogInterface.OnClickListener(){
	        			        @Override
	        			        public void onClick(DialogInterface dialog, int which) {}
	        			        })
	        			    .show();
	        			}
	                	 myTracker.sendEvent(getResources().getString(R.string.app_name), 
			        						"Share Video", "Text Message" ,null);
	                	break;
	                case 2:
	                	Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
	                	String sTweet = sTitle + " " + sPermalink;
	                	// Falls back to the twitter string resource; "via @handle" is appended
	                	// only when the result is neither empty nor "undefined".
	                	if(sTwitter.equals("")||sTwitter.equals("undefined")) {
	                		sTwitter = getResources().getString(R.string.twitter);
	                	}
	                	if(!sTwitter.equals("")&&!sTwitter.equals("undefined")) {
	                		sTweet += " via @" + sTwitter;
	                	}
	                	// First tries an installed app whose package or activity name contains
	                	// "twi". Otherwise it opens the web share URL with the permalink, title
	                	// and handle as query parameters, the first two URL-encoded.
	                	if(!initShareIntent("twi", "", sTweet)) {
		                	String sURLTwitter="http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.videoapp.example%2F" + getResources().getString(R.string.username) + "%2F";
		                	try { 
		                		sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
		                		sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
		                	} catch(UnsupportedEncodingException e) {
		                		e.printStackTrace();
		                	}
		                	if(!sTwitter.equals("")) sURLTwitter+="&via=" + sTwitter;
		                	Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
			                Intent browserIntentTwitter  = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
			                startActivity(browserIntentTwitter);
	                	} 
	                	myTracker.sendEvent(getResources().getString(R.string.app_name), 
        						"Share Video", "Twitter" ,null);
	                	break;
	                case 3:
	                	try {
	                		 // Opens the Facebook sharer page in a browser with the permalink and
	                		 // title URL-encoded as the u and t parameters.
	                		 Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") +"&t=" + URLEncoder.encode(sTitle, "utf-8")));
	                		 startActivity(browserIntentFB);
	                	} catch (UnsupportedEncodingException e) {
	                		e.printStackTrace();
	                	}
	                	myTracker.sendEvent(getResources().getString(R.string.app_name), 
        						"Share Video", "Facebook" ,null);
	                	break;
	                default:
	                	break;
	                }
	              }  
	          });
	                
	        alert.show();
	    }
	    return true;
	}
	
    /**
     * Queries activities that accept ACTION_SEND with type image/jpeg and takes the first whose
     * lowercased package or class name contains type. It then fills in the subject and text, pins
     * the intent to that package and launches a chooser. Returns true only when it launched
     * something, and false when nothing matched or no activity was found. Because only the
     * candidate names are lowercased, type must be passed in lowercase.
     */
    private boolean initShareIntent(String type, String sSubject, String sText) {
	    boolean found = false;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("image/jpeg");

	    // gets the list of intents that can be loaded.
	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty()){
	        for (ResolveInfo info : resInfo) {
	            if (info.activityInfo.packageName.toLowerCase().contains(type) || 
	                    info.activityInfo.name.toLowerCase().contains(type) ) {
	                share.putExtra(android.content.Intent.EXTRA_SUBJECT,  sSubject);
	                share.putExtra(android.content.Intent.EXTRA_TEXT,     sText);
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
	    return false;
	}
}
