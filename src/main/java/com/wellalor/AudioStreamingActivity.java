/*
 * Plays one live audio stream. On creation and on resume it downloads a JSON description of the
 * current show, and loadStreamInfo shows the description and reveals the play button only when the
 * first result is of type LIVE, keeping its episode ID. Playback goes through the shared
 * MediaPlayerService singleton, which calls back through the delegate methods to change the button
 * label, the loading dialog and an ongoing notification. A phone-state listener pauses the player
 * during calls and resumes it afterwards, and one of two ad views is placed depending on the
 * stored publisher ID.
 */
package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioStreamingActivity extends SherlockActivity implements MediaPlayerService.MediaPlayerServiceDelegate {
	/**
	 * Name of the private file that holds the raw feed text after each download.
	 */
	private static final String	cacheFilename		= "livestreaming.xml";
	/**
	 * Used for both the connect and the read timeout, so each step can wait up to 20000 ms.
	 */
	private static final int	timeoutSeconds		= 20;
	
	/**
	 * Shared ID, so every callback that cancels the notification removes the one posted in
	 * trackStartedPlaying.
	 */
	public static final int		NOTIFICATION_ID		= 10;
	
	/**
	 * Ad sizes are in dp, and canFit converts them to pixels before comparing them with the screen
	 * width.
	 */
	private static final int	IAB_LEADERBOARD_WIDTH = 728;
	private static final int	IAB_LEADERBOARD_HEIGHT = 90;
	
	private static final int	MED_BANNER_WIDTH = 480;
	private static final int	MED_BANNER_HEIGHT = 60;

	private static final int	BANNER_AD_WIDTH = 320;
	private static final int	BANNER_AD_HEIGHT = 50;
	
	private TelephonyManager 	mTelephonyManager;
    private PhoneStateListener 	mPhoneCallListener;
    
    private ProgressDialog      loadingDialog;
	
	private AdView 				adView;
	private MMAdView 			adViewMM;
	private RefreshHandler 		mmHandler;
	/**
	 * Holds "millennial" or "admob", or stays empty when no ad is shown; onResume checks it before
	 * resuming the AdMob view.
	 */
	private String				mAdType				= "";
	/**
	 * Filled by loadStreamInfo from a LIVE result and cleared otherwise; it is spliced into the
	 * stream URL and into the check that decides whether a tap toggles or reloads.
	 */
	private String 				mEpisodeID			= "";
	private String 				mEpisodeTitle		= "";
	private String 				sTwitter;
	
	/**
	 * True once the player reports playing, and false again after a player error, so the next tap
	 * reloads instead of toggling.
	 */
	private boolean				bStreamLoaded		= false;
	
	private GoogleAnalytics     mGaInstance;
	private Tracker             myTracker;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup tab
		setTitle("Live");
		
		// Telephone manager
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Pauses playback while a call rings or is active and resumes it once the line goes idle,
		// but only if this listener did the pausing.
		mPhoneCallListener = new PhoneStateListener() {
            // Records whether the player was playing at the moment of pausing, so the idle state
            // resumes only what a call interrupted.
            private boolean mShouldResume   = false;
            // Set on ringing so that answering the same call (off-hook) does not pause a second
            // time.
            private boolean mIncommingCall  = false;
    		
            @Override
            public void onCallStateChanged(final int state, final String incomingNumber) {
                Log.d("PhoneStateListener", "Call from " + incomingNumber + ": " + state);
    			
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: {
                        mIncommingCall  = false;
                        resumeIfNeeded();
                        break;
                    }
    				
                    case TelephonyManager.CALL_STATE_RINGING: {
                        mIncommingCall  = true;
                        pauseIfNeeded();
                        break;
                    }
    				
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        // Off-hook after ringing means an answered incoming call that is already
                        // paused. A second pauseIfNeeded would read isPlaying as false and
                        // overwrite mShouldResume, which would lose the resume. Off-hook without
                        // ringing is an outgoing call, which still needs the pause.
                        if (mIncommingCall == false)
                            pauseIfNeeded();
                        
                        break;
                    }
    				
                    default:
                        break;
                }
            }
    		
            private void pauseIfNeeded() {
                // togglePlayPause flips the state, so it is called only when the player really is
                // playing; otherwise the toggle would start playback.
                mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
                Log.i(getClass().getSimpleName(), "pauseIfNeeded: " + mShouldResume);
				
                if (mShouldResume)
                    MediaPlayerService.getInstance().togglePlayPause();
            }
    		
            private void resumeIfNeeded() {
                Log.i(getClass().getSimpleName(), "resumeIfNeeded: " + mShouldResume);
                if (mShouldResume) {
                    // Cleared before toggling, so a repeated idle event cannot toggle the player
                    // back to paused.
                    mShouldResume = false;
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }
        };
        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// UI setup
        setContentView(R.layout.audio_streaming);
		
		// The dialog can't be cancelled. refreshStreamInfo and trackStartedLoading show it, and
		// loadStreamInfo, trackStartedPlaying, trackError or a failed playStream dismiss it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage("Loading...");
		
		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
        // Play audio
        MediaPlayerService.getInstance().setDelegate(this);
		
        // Ad has a unique ID, loaded from the preferences file
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sZoneID = sharedPref.getString("AdPublisherID", "");
		sTwitter = sharedPref.getString("OWNER_TWITTER", "");
		
        Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
        
        // Download the stream info
        refreshStreamInfo();
        
		// Override Ad?
        if (getResources().getString(R.string.bOverrideAd).equals("Y") || sZoneID.equals("0") || sZoneID.equals("")) {
        	
        }
        else {
	        // Reached only when the ad override flag is not "Y" and the zone ID is neither "0" nor
	        // empty; otherwise no ad view is created and mAdType stays empty.
	        Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
			
			// IDs that begin with "mm" go to the Millennial Media view, and every other ID is used
			// as an AdMob ad unit ID.
			if (sZoneID.startsWith("mm")) {
				
				Log.i(getClass().getSimpleName(), "Load Millennial Media");
				
				// Create the Ad View
				adViewMM = new MMAdView(this);

			    // Set the ad placement ID (zone ID without the "mm" marker)
				String sZoneIDalt = sZoneID.replace("mm", "");
			    adViewMM.setApid( sZoneIDalt );
				adViewMM.setId(MMSDK.getDefaultAdId());
	            
				// Setup Ad Size
				int placementWidth = BANNER_AD_WIDTH;
			    int placementHeight = BANNER_AD_HEIGHT;	
				
			    // Picks the widest size the screen can hold. For example, at density 2.0 a screen
			    // 1080 px wide fails 728 dp (1456 px) but fits 480 dp (960 px), so it gets the
			    // 480x60 banner. Narrower screens fall back to 320x50.
			    if (canFit(IAB_LEADERBOARD_WIDTH)) {
			    	placementWidth = IAB_LEADERBOARD_WIDTH;
					placementHeight = IAB_LEADERBOARD_HEIGHT;
			    }
			    else if (canFit(MED_BANNER_WIDTH)) {
			    	placementWidth = MED_BANNER_WIDTH;
					placementHeight = MED_BANNER_HEIGHT;				
			    }
			    
			    adViewMM.setWidth(placementWidth);
			    adViewMM.setHeight(placementHeight);
			    
			    Log.i(getClass().getSimpleName(),"Placement Width = " + placementWidth + ", Height = " + placementHeight);
			    
				// setWidth and setHeight above take the dp values, while the layout params are in
				// pixels, so both dimensions are converted with the current display metrics.
				int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, this.getResources().getDisplayMetrics());
			    int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, this.getResources().getDisplayMetrics());

			    // Create a RelativeLayout.LayoutParams layoutParams object with set minimum width and minimum height for the ad
			    RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admobMusic);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
			    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			    // Add adViewLayout to the RelativeLayout and set layoutParams
			    adRelativeLayout.addView(adViewMM, layoutParams);
				
			    // Create the MMRequest and set the meta values
			    Map<String, String> metaData = new HashMap<String, String>();
			    metaData.put("keywords", getResources().getString(R.string.description)); // Set the app keywords
				
			    MMRequest request = new MMRequest();
			    request.setMetaValues( metaData);
			    adViewMM.setMMRequest(request);

				// Create the listener
				adViewMM.setListener(new AdListener(adRelativeLayout, layoutHeight));
			    adViewMM.getAd();
			    // The handler wraps this view; it is started here and again from each onResume.
			    mmHandler = new RefreshHandler(adViewMM);
			    mmHandler.onResume();
				
			    mAdType = "millennial";
			}
			else {
				adView = new AdView(this);
				adView.setAdUnitId(sZoneID);
				// A smart banner sizes itself to the screen width, which matches the MATCH_PARENT
				// width and WRAP_CONTENT height below.
				adView.setAdSize(AdSize.SMART_BANNER);
		    
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobAudioStreaming);
			    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    layout.addView(adView, p);
			    adView.loadAd(new AdRequest.Builder().build());
			    
			    mAdType = "admob";
			}
        }
        
        // Button hooks
        Button btnListenNow = (Button) findViewById(R.id.btnListenNow);
        btnListenNow.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// The first tap loads the stream, and so does a tap after a player error or once the
        		// shared player holds another episode or track. Otherwise taps toggle it.
        		if (bStreamLoaded == false || !MediaPlayerService.getInstance().getCurrentURL().contains("/episode/" + mEpisodeID + "/")) {
        			// playStream rebuilds the URL from the current mEpisodeID, so after a refresh
        			// that changed the episode, the new stream is loaded.
        			playStream();
        		}
        		else {
        			MediaPlayerService.getInstance().togglePlayPause();
        		}
        	}
        });
        
        Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
				refreshStreamInfo();
        	}
        	
        });
	}

	/**
	 * Tears down what this screen set up: the ad, the notification, a playing stream, the service
	 * binding and the call listener.
	 */
	@Override
	public void onDestroy() {
		Log.i(getClass().getSimpleName(), "onDestroy()");

		// Destroy the ad
		if (adView != null) {
			adView.destroy();
		}

        // Hide the notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        // Destroy resources
        if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
        	// Only a playing player is reset; a paused one is left as it is.
        	MediaPlayerService.getInstance().reset();
		}
		
		// mBound and mConnection are static on the service, so the flag is cleared before
		// unbinding to keep a later onDestroy from unbinding again.
		if (MediaPlayerService.mBound) {
			MediaPlayerService.mBound = false;
            unbindService(MediaPlayerService.mConnection);
		}
		
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		
		super.onDestroy();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Each start of the activity sends one screen view named after the app.
        myTracker.sendView(getResources().getString(R.string.app_name)); // Send a tracker view
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The service holds a single delegate, so it is set again here to route callbacks back to
		// this screen.
		MediaPlayerService.getInstance().setDelegate(this);
				
	    // Media is paused
	    if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying() == false) {
			// Refreshes only when nothing is playing, so a running stream keeps its episode ID and
			// the loading dialog does not cover it.
			refreshStreamInfo();
	    }
	    
		// mmHandler exists only when the Millennial view was created, and mAdType is "admob" only
		// when adView was, so each resume touches just the ad that exists.
		if (mmHandler != null)
			mmHandler.onResume();
		if (mAdType.equalsIgnoreCase("admob"))
			adView.resume();
	}
	
	/**
	 * Converts a dp width to pixels and compares the result with the screen width. For example,
	 * 320 dp at density 1.5 is 480 px, which fits any screen at least 480 px wide.
	 */
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, this.getResources().getDisplayMetrics());
		DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
		return (outMetrics.widthPixels >= adWidthPx);
	}
	
	/**
	 * Downloads the feed text off the main thread, saves a copy to cacheFilename and passes the
	 * text to loadStreamInfo on the UI thread.
	 */
	public class DownloadURLTask extends AsyncTask<String, Void, String> {
		/**
		 * The activity to report back to; onPostExecute calls it even when the download failed.
		 */
		private AudioStreamingActivity activity;

		public DownloadURLTask(AudioStreamingActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... urls) {
			// Only the first URL is used.
			String sURL = urls[0];
			String feedStr = "";

			InputStream inStream = null;
			FileOutputStream outputStream = null;

			try {
				URL url = new URL(sURL);

				// Setup a connection with a timeout
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds) /* milliseconds */);
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds) /* milliseconds */);

				inStream = con.getInputStream();

				BufferedReader in = new BufferedReader(
						new InputStreamReader(inStream));
				String line = null;

				// readLine drops line breaks, so the lines are joined with no separator; the JSON
				// text does not need them.
				while ((line = in.readLine()) != null) {
					feedStr = feedStr + line;
				}

				in.close();

				// Write the cache file
				outputStream = openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				outputStream.write(feedStr.getBytes());
				outputStream.close();
			}
			catch (Exception e) {
				// Any failure is only logged. The method still returns whatever text was read,
				// possibly empty, and loadStreamInfo decides what to do with it.
				e.printStackTrace();
			}
			finally {
				// Closing here covers the paths where an exception skipped the close calls above.
				if (inStream != null) {
					try {
						inStream.close();
					}
					catch (IOException e) {
					}
				}

				if (outputStream != null) {
					try {
						outputStream.close();
					}
					catch (IOException e) {
					}
				}
			}

			return feedStr;
		}

		@Override
		protected void onPostExecute(String feedStr) {
			// Runs on the UI thread, which loadStreamInfo needs because it changes views.
			activity.loadStreamInfo(feedStr);
		}
	}
	
	/**
	 * Shows the blocking dialog, then starts a new download on every call; loadStreamInfo
	 * dismisses the dialog when the result arrives.
	 */
	public void refreshStreamInfo() {
		Log.v(this.getClass().getSimpleName(), "refreshStreamInfo()");

		loadingDialog.show();
		
		// Load up the remote url
        new DownloadURLTask(this).execute(getResources().getString(R.string.AudioLiveURL));
	}
	
	/**
	 * Parses response.pager.results and uses only the first entry: its author description fills
	 * the text view, and its title becomes the notification text. A result of type LIVE shows the
	 * play button and stores episode_id. Any other type shows the status text, hides the button
	 * and clears the ID.
	 */
	public void loadStreamInfo(String feedStr) {
		try {
			String sJson = Http.formatJSON(feedStr);

			JSONObject jData = new JSONObject(sJson);
			JSONObject jResponse = jData.getJSONObject("response");
			JSONObject jPager = jResponse.getJSONObject("pager");
			JSONArray jResults = jPager.getJSONArray("results");

			JSONObject jsonResult = null;
			int numItems = jResults.length();

			// With no results nothing on screen changes, and the previous episode ID and title
			// stay.
			if (numItems > 0) {
				jsonResult = jResults.getJSONObject(0);

				if (jsonResult != null) {
					JSONObject jAuthor = jsonResult.getJSONObject("author");
					
					String sDesc = jAuthor.getString("description");
					Log.v(this.getClass().getSimpleName(), "Track Description: " + sDesc);
					
					mEpisodeTitle = jsonResult.getString("title");
					
					// Load the content
			        TextView txtDesc = (TextView) findViewById(R.id.titleDescWebView);
			        txtDesc.setText(sDesc);
			        
			        TextView txtView = (TextView) findViewById(R.id.txtStatus);
			        Button btnPlay = (Button) findViewById(R.id.btnListenNow);
			        
					// The type check is exact and case-sensitive.
					if (jsonResult.getString("type").equals("LIVE")) {
						txtView.setVisibility(View.INVISIBLE);
						btnPlay.setVisibility(View.VISIBLE);
						
						mEpisodeID = jsonResult.getString("episode_id");
					}
					else {
						txtView.setVisibility(View.VISIBLE);
						btnPlay.setVisibility(View.INVISIBLE);
						
						mEpisodeID = "";
					}
				}
			}
		}
		catch (JSONException e) {
	        // A missing key or malformed text ends up here and shows an alert; the loading dialog
	        // below is dismissed either way.
	        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle("Error");
	        alertDialog.setMessage("Failed to retrieve show info. Please click Refresh or try again later.");
	        alertDialog.setButton("OK", (android.content.DialogInterface.OnClickListener)null);
	        
	        alertDialog.show();
	    }
        
		loadingDialog.dismiss();
	}
	
    /**
     * Hands the player a stream URL built from mEpisodeID; the service reports progress through
     * trackStartedLoading and trackStartedPlaying.
     */
    public void playStream() {
    	try {
    		Log.v(this.getClass().getSimpleName(), "Play URL: http://api.spreaker.com/listen/episode/" + mEpisodeID + "/shoutcast?force_http=true&preroll=false");

        	MediaPlayerService.getInstance().loadTrackURL("http://api.spreaker.com/listen/episode/" + mEpisodeID + "/shoutcast?force_http=true&preroll=false");
        	
    	} catch(Exception e) {
    		final Activity activity = this;
    		
    		// runOnUiThread runs the alert at once when already on the UI thread and posts it
    		// otherwise.
    		this.runOnUiThread(new Runnable() {
    		    public void run() {
			        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			        alertDialog.setTitle("Error");
			        alertDialog.setMessage("There was an error loading the stream. Please click Refresh or try again later.");
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	
			            }
			        });
	
			        alertDialog.show();
	
			        // Keeps a failed load from leaving the dialog up, since it can't be cancelled.
			        loadingDialog.dismiss();
    		    }
    		});
    		
    		e.printStackTrace();
        }
    }

	@Override
	public void trackStartedLoading() {
		loadingDialog.show();
	}
		
	@Override
	public void trackStartedPlaying() {
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		
		loadingDialog.dismiss();
		// From here on, the button toggles the stream while the player holds it.
		bStreamLoaded = true;
		
        Button btnPlay = (Button) findViewById(R.id.btnListenNow);
        // While playing, the same button reads "Stop Stream"; trackPaused, trackStopped and
        // trackEndedPlaying set it back to "Listen Now".
        btnPlay.setText("Stop Stream");

		// Ongoing - the notification can't be swiped
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("LIVE")
            .setContentText(mEpisodeTitle)
            .setOngoing(true);

        // Creates an explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity with the same action and category that a
        // launcher uses.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NOTIFICATION_ID allows the notification to be cancelled later on.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	@Override
	public void trackPaused() {
        // Pausing removes the notification, so it is shown only while audio plays.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        Button btnPlay = (Button) findViewById(R.id.btnListenNow);
        btnPlay.setText("Listen Now");
	}
	
	@Override
	public void trackStopped() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        Button btnPlay = (Button) findViewById(R.id.btnListenNow);
        btnPlay.setText("Listen Now");
	}
	
	/**
	 * This screen shows no duration or buffer progress, so both of these callbacks do nothing.
	 */
	@Override
	public void updateDuration(int duration) {

	}
	
	@Override
	public void trackUpdated(int percent) {

	}

	@Override
	public void trackEndedPlaying() {
        Button btnPlay = (Button) findViewById(R.id.btnListenNow);
        btnPlay.setText("Listen Now");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Clears the notification and shows the error codes in an alert, then resets the state so the
	 * next tap loads the stream afresh.
	 */
	@Override
	public void trackError(int errorID, int extra) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
		
		// The alert is wrapped so that a failure to show it does not skip the state reset below.
		try {
		    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle("Error");
		    alertDialog.setMessage("There was an error playing the stream (" + errorID + "/" + extra + "). Please click Refresh or try again later.");
		    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    	
		    	}
		    });
	
		    alertDialog.show();
		}
		catch (Exception e) {
		}

		loadingDialog.dismiss();
		bStreamLoaded = false;
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}
}
