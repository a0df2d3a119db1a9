/*
 * Runs the full-screen player for one selected item: a SoundCloud track, an RSS or podcast item,
 * or a live radio stream, chosen by the account type held in the FeedAccount singleton. onCreate
 * settles that type, picks the layout, registers a call-state listener and an optional banner ad,
 * then calls loadCurrentTrack. loadCurrentTrack fills the labels, artwork and description and,
 * when the service is not already on that item, hands its stream URL to MediaPlayerService. The
 * activity registers itself as the service's delegate, so playback events come back through the
 * track* callbacks, which drive the play/pause icon, the seek bar, the ongoing notification and
 * auto-advance. Navigation, repeat and the buy/download button all read or write the selection
 * index in FeedAccount, so that index and the account type are the state every method shares.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPlayerActivity extends SherlockActivity implements MediaPlayerService.MediaPlayerServiceDelegate {
	
	/**
	 * Static, so it outlives a single instance, but onCreate resets it to false. When true, next
	 * and previous wrap around the ends of the list, and the end-of-track handler keeps advancing
	 * from the last item back to the first.
	 */
	private static boolean repeat = false;
	/**
	 * Recreated on each loadCurrentTrack call and used only to schedule the one-second seek bar
	 * refresh.
	 */
	private Handler handler;
	/**
	 * Non-cancelable spinner. It is built in onCreate before loadCurrentTrack runs, because both
	 * that method and trackStartedLoading show it. trackStartedPlaying, trackError or one of the
	 * load error paths dismisses it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Id of the ongoing now-playing notification, used both to post it and to cancel it.
	 */
	public static final int NOTIFICATION_ID = 10;
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;
	/**
	 * Link handed to the share menu. loadCurrentTrack sets it from the track's permalink_url, from
	 * the feed item's guid, or from the site resource for live streams.
	 */
	private String sPermalink;
	/**
	 * Read from preferences in onCreate, only on the standard-layout path. The share handler
	 * replaces it with a resource value when it is empty or 'undefined'.
	 */
	private String sTwitter;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneCallListener;
	/**
	 * Account type captured once in onCreate. The play/pause listener checks this copy, not
	 * FeedAccount, when deciding whether a tap should reload the live stream.
	 */
	private FeedAccount.AccountType mFeedType;
	/** Feed title captured beside mFeedType, set back with it when a live tap reloads. */
	private String mFeedTitle;
	
	/**
	 * Ad placement sizes in density-independent pixels. canFit tries them from largest to
	 * smallest, and the 320x50 banner is the fallback used without any check.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	
	/**
	 * Empty until an ad is created, then 'millennial' or 'admob'. onResume and onPause touch
	 * adView only when it is 'admob', and that value is set only after adView has been assigned.
	 */
	private String mAdType;
	
	//Google AdView Code
	private AdView adView;
    
    //Millennial Media Code
    private MMAdView adViewMM;
    /**
     * onPause and onResume forward their events to it whenever it is non-null.
     */
    private RefreshHandler mmHandler;
	
	/**
	 * Resolves which account type to play before anything is inflated. A 'listenlive' extra
	 * switches FeedAccount to live mode, either for the single stream in the listenlive resource
	 * or for the selected station of the radio list. This must come first, because mFeedType and
	 * the layout choice below both read the type set here. The extras bundle must be present,
	 * since getExtras() is dereferenced directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		mAdType = "";
		
		String sExtraAcctType = getIntent().getExtras().getString("accttype");
		if (sExtraAcctType != null) {
			Log.i(this.getClass().getSimpleName(), "Extra: " + sExtraAcctType);
			// The single-stream case applies only when the listenlive resource is non-empty.
			// Otherwise live mode is entered only when both radio-list arrays are non-null.
			if (sExtraAcctType.equals("listenlive") && !getResources().getString(R.string.listenlive).equals("")) {
				//Live Stream
				FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
				FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));
				// A track index of -1 marks live playback, and trackEndedPlaying returns without
				// advancing when the index is negative.
				MediaPlayerService.getInstance().setTrackIndex(-1);
			} else {
				if (sExtraAcctType.equals("listenlive") && FeedAccountRadio.getInstance().getTitleArray() != null && FeedAccountRadio.getInstance().getStreamArray() != null){
					//LIVE STREAM
					//Set info for stream for Favorites
					if (FeedAccountRadio.getInstance().getTitleArray().length > 0) {
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
						// The station title comes from the radio list at the radio list's own
						// selection index, which is separate from the FeedAccount index used for
						// tracks.
						FeedAccount.getInstance().setFeedTitle(FeedAccountRadio.getInstance().getTitleArray()[FeedAccountRadio.getInstance().getSelectionIndex()]);
					}
					// Set to -1 even when the title array is empty, so the end-of-track handler
					// still treats the session as live.
					MediaPlayerService.getInstance().setTrackIndex(-1);
				}
			}
		}
		
		Log.i(this.getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());
		mFeedType = FeedAccount.getInstance().getAcctType();
		mFeedTitle = FeedAccount.getInstance().getFeedTitle();
		
		// super.onCreate runs once the account type is settled but before any view work, since
		// setContentView below depends on the resolved type.
		super.onCreate(savedInstanceState);
		
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		//Phone the Call State Listener
		mPhoneCallListener = new PhoneStateListener() {
			// True only while a call has paused music that was running. pauseIfNeeded sets it, and
			// resumeIfNeeded clears it when it acts on it.
			private boolean mShouldResume = false;
			// Remembers that the phone rang, so the OFFHOOK event of an answered incoming call
			// does not run pauseIfNeeded a second time. That second run would read isPlaying() as
			// false, clear mShouldResume, and playback would never resume after the call.
			private boolean mIncommingCall = false;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				Log.d("PhoneStateListener", "Call from " + incomingNumber + ": " + state);
				
				switch (state) {
				/*
				 * TelephonyManager.CALL_STATE_IDLE             No activity.
				 * TelephonyManager.CALL_STATE_OFFHOOK          Off-hook.
				 * TelephonyManager.CALL_STATE_RINGING          Ringing or waiting.
				 * */
				case TelephonyManager.CALL_STATE_IDLE:
					// The call has ended or none is in progress: clear the ringing flag and
					// restart playback only if this listener paused it.
					mIncommingCall = false;
					
					resumeIfNeeded();

					break;

				// A ringing phone pauses at once, before the user answers or rejects the call.
				case TelephonyManager.CALL_STATE_RINGING:
					mIncommingCall = true;

					pauseIfNeeded();

					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Off-hook with no ring before it means an outgoing call, which also pauses
					// playback.
					if (!mIncommingCall) {
					   pauseIfNeeded();
					}

				   break;
				}
			}

			private void pauseIfNeeded() {
				// Records whether music was running when the call began. togglePlayPause works in
				// both directions, so it is called only when that state is known to be playing.
				mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
				Log.i(this.getClass().getSimpleName(), "pauseIfNeeded: " + mShouldResume);
				if (mShouldResume) {
					MediaPlayerService.getInstance().togglePlayPause();
				}
			}

			private void resumeIfNeeded() {
				Log.i(this.getClass().getSimpleName(), "resumeIfNeeded: " + mShouldResume);
				// Resumes only what this listener paused, so a user who had already paused stays
				// paused after the call.
				if (mShouldResume) {
					mShouldResume = false;
					MediaPlayerService.getInstance().togglePlayPause();
				}
			}
		};
		
		// onDestroy undoes this registration with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Live mode uses one of three live layouts, chosen by the large-player and radio-list
		// flags, and only the radio-list variant gets an up button and a title. Every other type
		// gets the home-as-up action bar, the title from the 'btnBack' extra, and either the large
		// or the standard player layout.
		if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
			//Listen Live
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				if (getResources().getString(R.string.bRadioList).equals("Y")) {
					//Radio Stations List
					ActionBar actionBar = getSupportActionBar();
					actionBar.setDisplayHomeAsUpEnabled(true);
					
					//Set title
					setTitle(getIntent().getExtras().getString("btnBack"));
					
					setContentView(R.layout.listen_live_large_notabs);
				} else {
					setContentView(R.layout.listen_live_large);
				}
			} else {
				setContentView(R.layout.listen_live);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		
			//Set title
			setTitle(getIntent().getExtras().getString("btnBack"));
			
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				// The large player tints the action bar with a color parsed from a resource
				// string. Color.parseColor throws IllegalArgumentException if that string is not a
				// valid color.
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(getResources().getString(R.string.actionBarColor)));
				actionBar.setBackgroundDrawable(colorDrawable);
				setContentView(R.layout.music_player_large);
			} else {
				setContentView(R.layout.music_player);
			}
		}
		
		// Created before loadCurrentTrack, which calls show() on it in its load path.
		this.loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage("Loading...");
		
		mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker id comes from a string resource. Every sendEvent in this class goes through
		// this tracker and uses the app name as the category.
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		// Registers for the service's playback callbacks before the track is loaded, so the first
		// loading and playing events reach this screen. repeat is reset so each new player screen
		// starts without wrap-around.
		MediaPlayerService.getInstance().setDelegate(this);
		repeat = false;
		
		// Fills the screen, starts or reattaches playback, and wires the buttons.
		loadCurrentTrack();
		
		//Is this the large version
		if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			//Determine whether the AdView should be displayed
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);		
			
			//Check the Ad Zone ID
			String sZoneID = preferences.getString("AdPublisherID", "");
			
			//Get the Twitter user
			sTwitter = preferences.getString("OWNER_TWITTER", "");
			
			Log.i(this.getClass().getSimpleName(), "Zone ID: " + sZoneID);
			Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
			
			// Ads appear only in the standard layout, only when the override flag is not 'Y', and
			// only when the stored zone id is neither '0' nor empty. A leading 'mm' selects a
			// Millennial Media view, and any other id is used directly as a Google ad unit id.
			if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !(sZoneID.equals("0")) && !(sZoneID.equals(""))) {
			
			Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
			
				if (sZoneID.startsWith("mm")) {
					
					//Millennial Media
					Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
					adViewMM = new MMAdView(this);
					// replace removes every 'mm' in the id, not just the prefix, so 'mm123'
					// becomes placement id '123'.
					String sZoneIDalt = sZoneID.replace("mm", "");
					adViewMM.setApid(sZoneIDalt);
					adViewMM.setId(MMSDK.getDefaultAdId());
				
					//Set banner width and height based on screen size					
					int placementWidth = BANNER_AD_WIDTH;
					int placementHeight = BANNER_AD_HEIGHT;
					// Picks the widest placement the screen can hold (see canFit). When neither
					// the leaderboard nor the medium banner fits, the 320x50 defaults stay.
					if (canFit(IAB_LEADERBOARD_WIDTH)) {
						placementWidth = IAB_LEADERBOARD_WIDTH;
						placementHeight = IAB_LEADERBOARD_HEIGHT;
					} else if (canFit(MED_BANNER_WIDTH)) {
						placementWidth = MED_BANNER_WIDTH;
						placementHeight = MED_BANNER_HEIGHT;
					}
					adViewMM.setWidth(placementWidth);
					adViewMM.setHeight(placementHeight);
					Log.i(this.getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);	
					
					//Set layout of ad to be centered at top of window with size of the ad view
					int layoutWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics()));
					int layoutHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics()));
					RelativeLayout adRelativeLayout = (RelativeLayout)findViewById(R.id.admobMusic);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// The ad is pinned top-centre in the admobMusic container, which must exist in
					// whichever layout was inflated above.
					adRelativeLayout.addView(adViewMM, layoutParams);
					
					// The app's description resource is sent as the keyword metadata of the ad
					// request.
					Map<String, String> metaData = new HashMap<String, String>();
					metaData.put("keywords", getResources().getString(R.string.description));
					MMRequest request = new MMRequest();
					request.setMetaValues(metaData);
					adViewMM.setMMRequest(request);
					adViewMM.setListener(new AdListener(adRelativeLayout, layoutHeight));
					
					adViewMM.getAd();
					mmHandler = new RefreshHandler(adViewMM);
					mmHandler.onResume();
					
					// Because this is not 'admob', the lifecycle methods leave adView alone and
					// forward only to mmHandler.
					mAdType = "millennial";
					
				} else {				
				
					//Create an ad					
					adView = new AdView(this);
					adView.setAdUnitId(sZoneID);
					// SMART_BANNER sizes the banner to the screen width, which the
					// MATCH_PARENT/WRAP_CONTENT params below accommodate.
					adView.setAdSize(AdSize.SMART_BANNER);
	
					//Set Layout of ad to fill the width of the window
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.admobMusic);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																						 RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					//Add the adView to it
					layout.addView(adView, params);
				    
				    // Initiate a generic request to load it with an ad
				    adView.loadAd(new AdRequest.Builder().build());
				    
				    // onResume and onPause begin forwarding to adView only once this value is set.
				    mAdType = "admob";
				    
				}
			}
		}
	}

	/**
	 * Converts a dp width to pixels at the current density and compares it with the screen width
	 * in pixels. Example: on a 1080 px wide screen at density 2.0, 728 dp becomes 1456 px and does
	 * not fit, while 480 dp becomes 960 px and does, so the medium banner is chosen.
	 */
	@SuppressWarnings("deprecation")
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics()));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (metrics.widthPixels >= adWidthPx);
	}

	/**
	 * Shows the item at the FeedAccount selection index and starts playing it if needed. If the
	 * service is neither playing nor paused on that selection, it shows the loader, fills the UI
	 * and passes the stream URL to the service. Otherwise it refills the UI only, then resumes a
	 * paused track or restarts the seek bar refresh. Afterwards it rebinds the transport buttons,
	 * decides whether the buy/download button appears, and refreshes the previous and next icons.
	 * onCreate, nextTrack, previousTrack and the live play button all call it.
	 */
	public void loadCurrentTrack() {
		
		// The dark theme only blackens the description frame here; the description HTML gets its
		// own styling further down.
		if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
			LinearLayout descFrame = (LinearLayout)findViewById(R.id.descFrame);
			descFrame.setBackgroundColor(Color.BLACK);
		}
		
		//Get the index of the selected track
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		
		handler = new Handler();
		
		//If the player isn't already playing or paused...
		if (!MediaPlayerService.getInstance().isCurrentSelectionPlaying() && !MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
		
			loadingDialog.show();
						
			switch (FeedAccount.getInstance().getAcctType()) {
			
				case AT_SOUNDCLOUD: {
										
					JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
										
					// optJSONObject returns null for an index outside the array. The getString
					// call below then throws and lands in the error dialog.
					JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);
					
					try {
					
						String artworkURL = trackObject.getString("artwork_url");
						// org.json returns the text 'null' for a JSON null value, so both forms
						// count as missing, and the first track's user avatar is used instead.
						if (artworkURL == null || artworkURL.equals("null")) {
							artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
						}
						if (artworkURL != null) {
							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								// The large player requests a different image variant by swapping
								// '-large' for '-crop' in the URL.
								artworkURL = artworkURL.replace("-large", "-crop");
							}
							
							Log.i(this.getClass().getSimpleName(), "Download Image: " + artworkURL);
							// The album view is also where trackStartedPlaying takes the
							// notification's large icon from, so whatever is shown here appears
							// there too.
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						}
					
						//Get the title of the song
						String title = trackObject.getString("title");
							
						//Set the title label
						TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
						titleTextView.setText(title);
						
						// The large layout shows only the title and artwork for these tracks: no
						// artist, duration, date or description.
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							//NO ARTIST (OVERRIDDEN OPTION)
						} else {
							//Set the artist field
							String sArtist = getResources().getString(R.string.musictitle);
							if (sArtist.equals("")) {
								sArtist = getResources().getString(R.string.app_name);
							}
							TextView artistTextView = (TextView) findViewById(R.id.artistTextView);
							artistTextView.setText(sArtist);
							
							//Set the duration
							int duration = trackObject.getInt("duration");
							long seconds = duration / 1000 % 60;
							long minutes = (duration/1000) / 60;
							
							TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
							timeLeftTextView.setText(minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds));
							
							//Get the created date
							String createdDate = trackObject.getString("created_at");
							
							//Convert the created at into a date
							SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
							Date date = format.parse(createdDate);
							String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
							
							//Set the date label
							TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
							dateTextView.setText(dateStr);
							
							String desc = trackObject.getString("description");
							// The 'null' text check again, because org.json returns a JSON null as
							// that string.
							if (desc != null && !desc.equals("null")) {
								
								Log.v(this.getClass().getSimpleName(), "Desc 4: " + desc);
								// Line breaks become <br/> because the text is rendered as HTML.
								// The dark theme also prefixes an inline style that gives a black
								// background and white text.
								desc = desc.replace("\n", "<br/>");
								if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
									desc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + desc;
								}
								
								WebView webView = (WebView)findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								// Showing a description locks the screen to portrait.
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
							}
						}
						
						//Get the permalink URL (for sharing)
						sPermalink = trackObject.getString("permalink_url");
						
						Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + title);		
						// Each track shown is reported as a 'Songs' event with its title.
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
						
						SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
						// Progress starts at 0 for the new track, and updateSeekBarProgress takes
						// over once playback begins.
						seekBar.setProgress(0);
						
						// The track's stream_url is not played directly. It is first resolved on a
						// background thread, and only the resolved stream URL reaches the service.
						String streamURL = trackObject.getString("stream_url");
							
						final MusicPlayerActivity activity = this; 
						
						//Resolve the SoundCloud stream before loading it
						SoundCloudAPIResolveTask scTask = new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
							
							public void resolveResult(Stream stream) {
								
								String url = stream.streamUrl;
								
								try {
									Log.i(this.getClass().getSimpleName(), "Load Track URL: " + url);
									// If the service rejects the URL, the dialog's OK closes the
									// activity and returns the user to the previous screen.
									MediaPlayerService.getInstance().loadTrackURL(url);
								} catch (Exception e){
									
									new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error loading the specified track. Please try again later.")
										.setPositiveButton("OK", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//Need to close the activity to go back to the main menu
												activity.finish();
											}
										}).show();
										loadingDialog.dismiss();
									e.printStackTrace();
								}
							}
							
							public void resolveError(Exception e) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										new AlertDialog.Builder(activity).setTitle("Error")
											.setMessage("There was an error loading the specified track. Please try again later.")
											.setPositiveButton("OK", new AlertDialog.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													//Need to close the activity to go back to the main menu
													activity.finish();
												}
											}).show();
											loadingDialog.dismiss();
									}
								});
							}
						});
						// execute returns immediately. The loader stays up until the service
						// reports playing or an error path dismisses it.
						scTask.execute(streamURL);
					
					} catch (final Exception e) {
						
						//Streaming Track Error
						final MusicPlayerActivity activity = this;
						// Any JSON, parse or null failure above lands here. It shows an error
						// whose OK closes the activity, then returns before the buttons are wired.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(activity).setTitle("Error")
									.setMessage("There was an error playing the specified track. Please try again later.")
									.setPositiveButton("OK", new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//Need to close the activity to go back to the main menu
											activity.finish();
										}
									}).show();
									loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				}
				
				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2: {
										
					List<Map<String,String>> feedItems;					
					String sFeedURL;
					// The three feed types share this path. MUSICFEED2 reads its own item list and
					// feed URL, and the other two read the primary ones.
					if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
						feedItems = FeedAccount.getInstance().getFeedItems2();
						sFeedURL = FeedAccount.getInstance().getFeedURL2();
					} else {
						feedItems = FeedAccount.getInstance().getFeedItems();
						sFeedURL = FeedAccount.getInstance().getFeedURL();
					}
										
					// The selection index must lie within the chosen list, because get is called
					// here before the try block below.
					Map<String,String> item = feedItems.get(selectionIndex);
					
					String title =  item.get("title");	
					
					String sArtworkURL;
					String sArtist;
							
					//Set the title label
					TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
					titleTextView.setText(title);
					
					try {
						
						//Set the image
						sArtworkURL = item.get("itunes:image:href");
						// Item artwork falls back to the feed-level image. If neither exists, the
						// default album drawable is shown.
						if (sArtworkURL == null) {
							sArtworkURL = FeedAccount.getInstance().getFeedImageURL();
						}
						if (sArtworkURL != null) {											
							
							// Requests a smaller rendition by rewriting '1400x1400' to '320x240'
							// in the URL, when that text is present.
							sArtworkURL = sArtworkURL.replace("1400x1400", "320x240");
							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							
								//Use the full-size artwork for the site's own images
								if (sArtworkURL.contains("musicsite.example")) {
									// For the site's own image URLs, the large player drops the
									// '-s' suffix to load the full-size file.
									sArtworkURL = sArtworkURL.replace("-s.jpg", ".jpg");
								}
								
							}
													
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(sArtworkURL);
						} else {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.default_album);						
						}				
						
						//Set the artist
						sArtist = item.get("itunes:author");
						// The artist falls back in order: the item's itunes:author, then the
						// musictitle resource, then the app name.
						if (sArtist == null || sArtist.equals("")) {
							sArtist = getResources().getString(R.string.musictitle);
						}
						if (sArtist == null || sArtist.equals("")) {
							sArtist = getResources().getString(R.string.app_name);
						}
						TextView artistTextView = (TextView) findViewById(R.id.artistTextView);
						artistTextView.setText(sArtist);
						
						//Set the duration
						SimpleDateFormat format;
						float fSec;
						int seconds;
						int minutes;
				        
				        format = new SimpleDateFormat("HH:mm:ss");
				        
						String sDuration =  item.get("itunes:duration");
						if (sDuration != null && !sDuration.equals("")) {
							// For feeds from the two hosts named here, itunes:duration is a plain
							// number of seconds. '185' gives 185 / 60 = 3 minutes and 185 − 180 =
							// 5 seconds, shown as '3:05'. A value such as '3:05' from these hosts
							// makes parseInt throw and ends in the error dialog.
							if (sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
								//Correct wrong duration for podomatic
								int iMins = Integer.parseInt(sDuration) / 60;
								fSec = Float.parseFloat(sDuration);
								fSec = Math.round(fSec - iMins*60);
								TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
								timeLeftTextView.setText(iMins + ":" + ((fSec < 10) ? "0" + (int)fSec : (int)fSec));
							} else {
								// Other feeds use HH:mm:ss. '01:02:03' parses to hour 1, minute 2
								// and second 3, giving 1 × 60 + 2 = 62 minutes, shown as '62:03'.
								// Any other shape throws ParseException.
								Date date = format.parse(sDuration);												        
								Calendar cal = Calendar.getInstance();
							    cal.setTime(date);
							    seconds = cal.get(Calendar.SECOND) % 60;											    
							    minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR_OF_DAY) * 60);
							    TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
								timeLeftTextView.setText(minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds));
							}
						}
						
						//Get the publish date
						String createdDate = item.get("pubDate");
						
						//Convert the created at into a date
						format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
						Date date = format.parse(createdDate);
						String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
						
						//Set the date label
						TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
						dateTextView.setText(dateStr);
						
						String desc = item.get("itunes:summary");
						if (desc != null) {
							
							Log.v(this.getClass().getSimpleName(), "Desc 3: " + desc);
							desc = desc.replace("\n", "<br/>");
							if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
								// The dark theme links a stylesheet from the app's drawable
								// resources, instead of the inline style that the SoundCloud load
								// path uses.
								desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
							}
							
							WebView webView = (WebView)findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						
						//Get the permalink URL (for sharing)
						sPermalink = item.get("guid");
						
						Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
						
						Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + title);			
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
						
						SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
						seekBar.setProgress(0);
						
						// media:url goes to the service unchanged. Errors from the service get a
						// separate dialog that also closes the activity.
						String url =  item.get("media:url");
						try {
							MediaPlayerService.getInstance().loadTrackURL(url);
						} catch (final Exception e){
							
							//Streaming Track Error
							final MusicPlayerActivity activity = this;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error loading the specified track. Please try again later.")
										.setPositiveButton("OK", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//Need to close the activity to go back to the main menu
												activity.finish();
											}
										}).show();
										loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					} catch (final Exception e) {
						
						//Streaming Track Error
						final MusicPlayerActivity activity = this;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(activity).setTitle("Error")
									.setMessage("There was an error playing the specified track. Please try again later.")
									.setPositiveButton("OK", new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//Need to close the activity to go back to the main menu
											activity.finish();
										}
									}).show();
									loadingDialog.dismiss();				
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				}
				case AT_LISTENLIVE: {
						
					//Set the title label
					String title = FeedAccount.getInstance().getFeedTitle();
					TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
					titleTextView.setText(title);
					
					try {
																	
						// Live artwork has three cases. The large player with a radio list loads
						// the station picture at the radio selection index, the large player
						// without one shows a fixed drawable, and the standard layout keeps the
						// image it was inflated with.
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							if (getResources().getString(R.string.bRadioList).equals("Y")) {
								//Radio Stations List
								
								//Set img
								if (FeedAccountRadio.getInstance().getPicArray() != null) {
									Log.i(this.getClass().getSimpleName(), "Download Image: " + FeedAccountRadio.getInstance().getPicArray()[FeedAccountRadio.getInstance().getSelectionIndex()]);
									new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(FeedAccountRadio.getInstance().getPicArray()[FeedAccountRadio.getInstance().getSelectionIndex()]);
								}
							} else {						
								//Set image
								ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);
							}
						}
						
						//Set the artist label
						TextView artistTextView = (TextView) findViewById(R.id.artistTextView);
						artistTextView.setText("Live Stream");
						
						//Get the desc
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);		
						// The owner description comes from preferences and defaults to an empty
						// string, in which case an empty page is loaded.
						String desc = preferences.getString("OWNER_DESCRIPTION", "");
						
						if (desc != null) {
							desc = desc.replace("\n", "<br/>");
							
							WebView webView = (WebView)findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						
						// All live streams share the site resource as their link.
						sPermalink = getResources().getString(R.string.site);
						
						Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
						
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);
						
						// The stream URL defaults to the listenlive resource. It is replaced by
						// the radio-list entry at the radio selection index when that array is
						// non-empty and the entry is not empty.
						String url = getResources().getString(R.string.listenlive);
						if (FeedAccountRadio.getInstance().getStreamArray() != null && FeedAccountRadio.getInstance().getStreamArray().length > 0 && !"".equals(FeedAccountRadio.getInstance().getStreamArray()[FeedAccountRadio.getInstance().getSelectionIndex()])){
							url = FeedAccountRadio.getInstance().getStreamArray()[FeedAccountRadio.getInstance().getSelectionIndex()];							
						}
						try {
							MediaPlayerService.getInstance().loadTrackURL(url);
						} catch (final Exception e){
							
							//Streaming Track Error
							final MusicPlayerActivity activity = this;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error loading the stream. Please try again later.")
										.setPositiveButton("OK", new AlertDialog.OnClickListener() {
											// Live errors leave the activity open, so the user can
											// retry with the play button, which reloads the stream
											// while nothing is playing.
											public void onClick(DialogInterface dialog, int which) {
												//Don't close the activity for Listen Live
											}
										}).show();
										loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					} catch (final Exception e) {
						
						//Streaming Track Error
						final MusicPlayerActivity activity = this;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(activity).setTitle("Error")
									.setMessage("There was an error playing the stream. Please try again later.")
									.setPositiveButton("OK", new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//Don't close the activity for Listen Live
										}
									}).show();
									loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				}
				default: break;
			}
			
		} else {
			
			// Reattach path: the service already holds this selection, so only the UI is refilled
			// and playback is left alone. The SoundCloud and feed cases repeat the load path
			// without the stream resolution and loadTrackURL calls. Errors show their dialog
			// directly, because this code already runs on the UI thread.
			switch (FeedAccount.getInstance().getAcctType()) {
			
				case AT_SOUNDCLOUD: {
										
					JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
										
					JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);
					
					try {
					
						String artworkURL = trackObject.getString("artwork_url");
						if (artworkURL == null || artworkURL.equals("null")) {
							artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
						}
						if (artworkURL != null) {
							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								artworkURL = artworkURL.replace("-large", "-crop");
							}
							
							Log.i(this.getClass().getSimpleName(), "Download Image: " + artworkURL);
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						}
					
						//Get the title of the song
						String title = trackObject.getString("title");
							
						//Set the title label
						TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
						titleTextView.setText(title);
						
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							//NO ARTIST (OVERRIDDEN OPTION)
						} else {
							
							//Set the duration
							int duration = trackObject.getInt("duration");
							long seconds = duration / 1000 % 60;
							long minutes = (duration/1000) / 60;
							
							TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
							timeLeftTextView.setText(minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds));
							
							//Get the created date
							String createdDate = trackObject.getString("created_at");
							
							//Convert the created at into a date
							SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
							Date date = format.parse(createdDate);
							String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
							
							//Set the date label
							TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
							dateTextView.setText(dateStr);
							
							String desc = trackObject.getString("description");
							if (desc != null && !desc.equals("null")) {
								
								Log.v(this.getClass().getSimpleName(), "Desc 2: " + desc);
								desc = desc.replace("\n", "<br/>");
								if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
									desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
								}
								
								WebView webView = (WebView)findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
							}
						}
						
						//Get the permalink URL (for sharing)
						sPermalink = trackObject.getString("permalink_url");
						
						Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + title);		
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
					
					} catch (final Exception e) {
						
						//Streaming Track Error
						final MusicPlayerActivity activity = this;
						new AlertDialog.Builder(this).setTitle("Error")
							.setMessage("There was an error playing the specified track. Please try again later.")
							.setPositiveButton("OK", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Need to close the activity to go back to the main menu
									activity.finish();
								}
							}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				}

				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2: {										
					
					List<Map<String,String>> feedItems;
					String sFeedURL;
					if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
						feedItems = FeedAccount.getInstance().getFeedItems2();
						sFeedURL = FeedAccount.getInstance().getFeedURL2();
					} else {
						feedItems = FeedAccount.getInstance().getFeedItems();
						sFeedURL = FeedAccount.getInstance().getFeedURL();
					}
										
					Map<String,String> item = feedItems.get(selectionIndex);
					
					String title =  item.get("title");	
					
					String sArtworkURL;
					String sArtist;
							
					//Set the title label
					TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
					titleTextView.setText(title);
					
					try {
						
						//Set the image
						sArtworkURL = item.get("itunes:image:href");
						if (sArtworkURL == null) {
							sArtworkURL = FeedAccount.getInstance().getFeedImageURL();
						}
						if (sArtworkURL != null) {											
							
							sArtworkURL = sArtworkURL.replace("1400x1400", "320x240");
							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								
								//Use the full-size artwork for the site's own images
								if (sArtworkURL.contains("musicsite.example")) {
									sArtworkURL = sArtworkURL.replace("-s.jpg", ".jpg");
								}
								
							}
													
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(sArtworkURL);
						} else {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.default_album);						
						}				
						
						//Set the artist
						sArtist = item.get("itunes:author");
						if (sArtist == null || sArtist.equals("")) {
							sArtist = getResources().getString(R.string.musictitle);
						}
						if (sArtist == null || sArtist.equals("")) {
							sArtist = getResources().getString(R.string.app_name);
						}
						TextView artistTextView = (TextView) findViewById(R.id.artistTextView);
						artistTextView.setText(sArtist);
						
						//Set the duration
						SimpleDateFormat format;
						float fSec;
						int seconds;
						int minutes;
				        
				        format = new SimpleDateFormat("HH:mm:ss");
				        
						String sDuration =  item.get("itunes:duration");
						if (sDuration != null && !sDuration.equals("")) {
							if (sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
								//Correct wrong duration for podomatic
								int iMins = Integer.parseInt(sDuration) / 60;
								fSec = Float.parseFloat(sDuration);
								fSec = Math.round(fSec - iMins*60);
								TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
								timeLeftTextView.setText(iMins + ":" + ((fSec < 10) ? "0" + (int)fSec : (int)fSec));
							} else {
								Date date = format.parse(sDuration);												        
								Calendar cal = Calendar.getInstance();
							    cal.setTime(date);
							    seconds = cal.get(Calendar.SECOND) % 60;											    
							    minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR_OF_DAY) * 60);
							    TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
								timeLeftTextView.setText(minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds));
							}
						}
						
						//Get the publish date
						String createdDate = item.get("pubDate");
						
						//Convert the created at into a date
						format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
						Date date = format.parse(createdDate);
						String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
						
						//Set the date label
						TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
						dateTextView.setText(dateStr);
						
						String desc = item.get("itunes:summary");
						if (desc != null) {
							
							Log.v(this.getClass().getSimpleName(), "Desc 1: " + desc);
							desc = desc.replace("\n", "<br/>");
							if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
								desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
							}
							
							WebView webView = (WebView)findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						
						//Get the permalink URL (for sharing)
						sPermalink = item.get("guid");
						
						Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
						
						Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + title);			
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);	
					} catch (final Exception e) {
						
						//Streaming Track Error
						final MusicPlayerActivity activity = this;
						new AlertDialog.Builder(this).setTitle("Error")
							.setMessage("There was an error playing the specified track. Please try again later.")
							.setPositiveButton("OK", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Need to close the activity to go back to the main menu
									activity.finish();
								}
							}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				}
				
				case AT_LISTENLIVE: {
						
					//Set the title label
					String title = FeedAccount.getInstance().getFeedTitle();
					TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
					titleTextView.setText(title);
					
					try {
																	
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							if (getResources().getString(R.string.bRadioList).equals("Y")) {
								//Radio Stations List
								
								//Set img
								if (FeedAccountRadio.getInstance().getPicArray() != null) {
									Log.i(this.getClass().getSimpleName(), "Download Image: " + FeedAccountRadio.getInstance().getPicArray()[FeedAccountRadio.getInstance().getSelectionIndex()]);
									new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(FeedAccountRadio.getInstance().getPicArray()[FeedAccountRadio.getInstance().getSelectionIndex()]);
								}
							} else {						
								//Set image
								ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);
							}
						}
						
						//Set the artist label
						TextView artistTextView = (TextView) findViewById(R.id.artistTextView);
						artistTextView.setText("Live Stream");
						
						//Get the desc
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);		
						String desc = preferences.getString("OWNER_DESCRIPTION", "");
						
						if (desc != null) {
							desc = desc.replace("\n", "<br/>");
							
							WebView webView = (WebView)findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						
						// Same site link as the load path, so sharing works identically after
						// reattaching.
						sPermalink = getResources().getString(R.string.site);
						
						Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);
						
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);
					} catch (final Exception e) {
						
						//Streaming Track Error
						new AlertDialog.Builder(this).setTitle("Error")
							.setMessage("There was an error playing the stream. Please try again later.")
							.setPositiveButton("OK", new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Don't close the activity for Listen Live
								}
							}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				}
				
				default: break;
			}
			
			//We are already playing or paused
			if (MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
				
				//Start playing it again
				MediaPlayerService.getInstance().play();
			
			} else {
				
				//Keep updating the seek bar
				updateSeekBarProgress();
			}
			
			// The icon is forced to 'pause' because after this block the selection is playing or
			// about to resume.
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				playPauseButton.setImageResource(R.drawable.pause_flat_circle);
			} else {
				playPauseButton.setImageResource(R.drawable.pause_flat);
			}			
		}
		
		// In live mode, a tap while nothing plays reloads the stream through loadCurrentTrack
		// instead of toggling, so a stopped stream is fetched afresh. Every other tap toggles the
		// service. Each loadCurrentTrack call replaces these listeners rather than adding more.
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mFeedType == FeedAccount.AccountType.AT_LISTENLIVE && !MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
					FeedAccount.getInstance().setAcctType(mFeedType);
					FeedAccount.getInstance().setFeedTitle(mFeedTitle);
					loadCurrentTrack();
				} else {
					MediaPlayerService.getInstance().togglePlayPause();
				}
			}			
		});

		ImageButton foward = (ImageButton) findViewById(R.id.fowardButton);
		foward.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nextTrack();
			}			
		});

		ImageButton back = (ImageButton) findViewById(R.id.backwardButton);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				previousTrack();
			}			
		});
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.repeatButton);
		repeatButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggling repeat changes the wrap rules, so the previous and next icons are
				// recomputed at once.
				repeat = !repeat;
				
				if (repeat) {
					((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
				} else {
					((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
				}
				
				updatePreviousForwardButtons();
			}			
		});
		
    	// A purchase link takes priority and labels the button 'Buy'. Otherwise a download option
    	// labels it 'Download', and with neither the button is hidden. Only SoundCloud and
    	// AT_MUSICFEED items are checked, so every other type always hides it.
    	boolean buyEnabled = false;
    	boolean downloadEnabled = false;
    	if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_SOUNDCLOUD) {
	    	JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();			
			JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);
			try {
				final String purchaseURL = trackObject.getString("purchase_url");
				// Requiring more than 4 characters rejects the text 'null' that org.json returns
				// for a JSON null, along with other very short values.
				if (purchaseURL != null && purchaseURL.length() > 4) {
					buyEnabled = true;
				    Button buyDownloadButton = (Button) findViewById(R.id.buyDownloadButton);
					buyDownloadButton.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
							String strPurchaseFinal = purchaseURL;
							
							Log.v(this.getClass().getSimpleName(), "Purchase URL: " + purchaseURL);
							
							//Add the affiliate parameters for the store
							if (strPurchaseFinal.contains("itunes.apple.com")) {
								if (strPurchaseFinal.contains("?")) {
									strPurchaseFinal = strPurchaseFinal.replace("?", "?at=ITUNES_AFFILIATE_TOKEN");
								} else {
									strPurchaseFinal += "?at=ITUNES_AFFILIATE_TOKEN";
								}
							} else if (strPurchaseFinal.contains("amazon.com")) {
								if (strPurchaseFinal.contains("?")) {
									if (!strPurchaseFinal.contains("tag=")) {
										strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=AMAZON_ASSOCIATE_TAG");
									}
								} else {
									strPurchaseFinal += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
								}
							}
							
							Intent i = new Intent(Intent.ACTION_VIEW);					
							i.setData(Uri.parse(strPurchaseFinal));
							startActivity(i);
							
							//Pass the event to GA
							Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);
							// The event records the final URL, affiliate parameters included.
							myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", strPurchaseFinal, null);
						}					
					});
				} else if (trackObject.getBoolean("downloadable")){
					downloadEnabled = true;
					//Download Only
					final MusicPlayerActivity activity = this;
				    Button buyDownloadButton = (Button) findViewById(R.id.buyDownloadButton);
					buyDownloadButton.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
		
							// The download uses whatever URL the service currently reports, not a
							// field of the track object. Before the service has a URL, a failure
							// toast is shown instead.
							String url = MediaPlayerService.getInstance().getCurrentURL();
							if (url == null) {
								Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
							} else {
								//Download the file
								String state = Environment.getExternalStorageState();
								boolean mExternalStorageWriteable;
								boolean mExternalStorageAvailable;
								// Only mounted, writable external storage allows the download. A
								// read-only mount or any other state shows the USB hint.
								if (Environment.MEDIA_MOUNTED.equals(state)) {
								    // We can read and write the media
								    mExternalStorageAvailable = mExternalStorageWriteable = true;
								} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
								    // We can only read the media
								    mExternalStorageAvailable = true;
								    mExternalStorageWriteable = false;
								} else {
								    // Something else is wrong. It may be one of many other states, but all we need
								    //  to know is we can neither read nor write
								    mExternalStorageAvailable = mExternalStorageWriteable = false;
								}
								
								if (mExternalStorageAvailable && mExternalStorageWriteable) {
								
									try {
										Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
										// The copy runs in DownloadFileTask. This toast only
										// reports that it has started.
										new DownloadFileTask(activity).execute(url);
									} catch (Exception e2){
										Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
								}
							}				
						}					
					});
				}
			} catch (Exception e) {
				downloadEnabled = false;
			}
	    } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED) {
	    	//Otherwise an RSS Feed
			//Check if there is a purchase link
			
			List<Map<String,String>> feedItems;
			if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
				feedItems = FeedAccount.getInstance().getFeedItems2();
			} else {
				feedItems = FeedAccount.getInstance().getFeedItems();
			}
								
			Map<String,String> item = feedItems.get(selectionIndex);
		    try {
		    	// Feed items use their own purchase:href and download:url keys. Purchase wins, and
		    	// the download branch fetches the item's download URL, not the playing stream.
		    	String purchaseURL = item.get("purchase:href");
		    	final String downloadURL = item.get("download:url");
		    	if (purchaseURL != null && purchaseURL.length() > 4) {
		    		buyEnabled = true;
				    final String purchaseURLFinal = purchaseURL;
				    Button buyDownloadButton = (Button) findViewById(R.id.buyDownloadButton);
					buyDownloadButton.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);					
							i.setData(Uri.parse(purchaseURLFinal));
							startActivity(i);
							Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURLFinal);
							myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", purchaseURLFinal, null);
						}					
					});
		    	} else if (downloadURL != null && !downloadURL.equals("")) {
		    		downloadEnabled = true;
		    		//Download File
		    		final MusicPlayerActivity activity = this;
					Button buyDownloadButton = (Button) findViewById(R.id.buyDownloadButton);
					buyDownloadButton.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
		
							String state = Environment.getExternalStorageState();
							boolean mExternalStorageWriteable;
							boolean mExternalStorageAvailable;
							if (Environment.MEDIA_MOUNTED.equals(state)) {
							    // We can read and write the media
							    mExternalStorageAvailable = mExternalStorageWriteable = true;
							} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							    // We can only read the media
							    mExternalStorageAvailable = true;
							    mExternalStorageWriteable = false;
							} else {
							    // Something else is wrong. It may be one of many other states, but all we need
							    //  to know is we can neither read nor write
							    mExternalStorageAvailable = mExternalStorageWriteable = false;
							}
							
							if (mExternalStorageAvailable && mExternalStorageWriteable) {							
								try {
									Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
									
									new DownloadFileTask(activity).execute(downloadURL);
								} catch (Exception e2){
									Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
							}				
						}					
					});
		    	}
		    } catch (Exception e2){
		    	downloadEnabled = false;
		    }
	    }
	   
	    Button btnBuy = (Button)findViewById(R.id.buyDownloadButton);
	    btnBuy.setText(buyEnabled ? "Buy" : "Download");
	    // Hiding the button gives the title up to 4 lines. Showing it limits the title to 2 so
	    // both fit.
	    if (!buyEnabled && !downloadEnabled) {
	    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    	titleTextView.setMaxLines(4);
	    	Button btnBuyDownload = (Button)findViewById(R.id.buyDownloadButton);
	    	btnBuyDownload.setVisibility(View.GONE);
	    } else {
	    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    	titleTextView.setMaxLines(2);
	    	Button btnBuyDownload = (Button)findViewById(R.id.buyDownloadButton);
	    	btnBuyDownload.setVisibility(View.VISIBLE);
	    }
		
	    // Live streams have no list position, so the previous and next icons are not recomputed
	    // for them.
	    if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
			updatePreviousForwardButtons();
	    }
	}
	
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Tears down everything tied to this screen: the Google ad view, the ongoing notification
	 * (NOTIFICATION_ID), the running player (through reset), the service binding and the call
	 * listener.
	 */
	public void onDestroy() {
		Log.i(this.getClass().getSimpleName(), "onDestroy()");
		
		//Cleanup the ad
		if (adView != null) {
		    adView.destroy();
		}
		
		//Remove the notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
		
		//Stop playing the media if needed
		if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
			MediaPlayerService.getInstance().reset();
		}
		
		//Unbind from the player service if needed
		if (MediaPlayerService.mBound) {
			MediaPlayerService.mBound = false;
			unbindService(MediaPlayerService.mConnection);
		}
		
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
	
		super.onDestroy();
	}

	/**
	 * Forwards the resume to whichever ad kind is active. mAdType starts empty, so with no ad
	 * neither call runs.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		MediaPlayerService.getInstance().setDelegate(this);
		
		//If Millennial Media, enable refresh
        if (mmHandler != null) {
            mmHandler.onResume();
        }
        
		//Resume any paused adView
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.resume();
		}
	}

	/**
	 * Mirrors onResume: pauses Millennial refresh through mmHandler, or pauses the Google view
	 * when mAdType is 'admob'.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
        //If Millennial Media, stop refresh
        if (mmHandler != null) {
            mmHandler.onPause();
        }
        
		//Pause the adView
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.pause();
		}
	}

	/**
	 * Moves the shared selection index forward one place and reloads. On the last item it wraps to
	 * 0 when repeat is on and otherwise returns without reloading: with 5 items, index 4 becomes 0
	 * or stays 4. Types other than the feeds take the list length from the SoundCloud track array.
	 */
	public void nextTrack() {
		
		//Get the current track index
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		
		//Determine the total number tracks
		int listLength;
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_BLOGTALK:
			case AT_MUSICFEED: listLength = FeedAccount.getInstance().getFeedItems().size(); break;
			case AT_MUSICFEED2: listLength = FeedAccount.getInstance().getFeedItems2().size(); break;
			default: listLength = FeedAccount.getInstance().getScTrackArray().length();
		}
		
		//Check if it is the last track
		if (selectionIndex == listLength - 1 && repeat) {
			
			//Swtich to the first one
			selectionIndex = 0;
			
		
		} else if (selectionIndex == listLength - 1 && !repeat) {
			
			//Do nothing
			return;
			
		} else {
		
			//Next
			if (selectionIndex < listLength) {
				selectionIndex++;
			}
		}
		
		// The index is written back before loadCurrentTrack, which reads it to choose what to
		// show.
		FeedAccount.getInstance().setSelectionIndex(selectionIndex);
		
		//Update the buttons
		updatePreviousForwardButtons();
		
		//Load the track
		loadCurrentTrack();
	}

	/**
	 * Mirrors nextTrack. From index 0 it wraps to the last item (index 4 of 5) when repeat is on
	 * and otherwise returns without reloading. Anywhere else it steps back one.
	 */
	public void previousTrack() {
		
		//Get the current track index
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		
		//Determine the total number tracks
		int listLength;
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_BLOGTALK:
			case AT_MUSICFEED: listLength = FeedAccount.getInstance().getFeedItems().size(); break;
			case AT_MUSICFEED2: listLength = FeedAccount.getInstance().getFeedItems2().size(); break;
			default: listLength = FeedAccount.getInstance().getScTrackArray().length();
		}
		
		//Check if it is the first track
		if (selectionIndex == 0 && repeat) {
			
			//Switch to the last one
			selectionIndex = listLength - 1;
			
		
		} else if (selectionIndex == 0 && !repeat) {
			
			//Do nothing
			return;
			
		} else {
		
			//Previous
			if (selectionIndex > 0) {
				selectionIndex--;
			}
		}
		
		FeedAccount.getInstance().setSelectionIndex(selectionIndex);
		
		//Update the buttons
		updatePreviousForwardButtons();
		
		//Load the track
		loadCurrentTrack();
	}

	/**
	 * Only swaps icons. The next icon is greyed on the last item and the previous icon on the
	 * first, but only while repeat is off, because repeat lets both ends wrap. The buttons stay
	 * clickable, and nextTrack and previousTrack enforce the same limits themselves.
	 */
	public void updatePreviousForwardButtons() {
		
		//Get the current track index
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		
		//Determine the total number tracks
		int listLength;
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_BLOGTALK:
			case AT_MUSICFEED: listLength = FeedAccount.getInstance().getFeedItems().size(); break;
			case AT_MUSICFEED2: listLength = FeedAccount.getInstance().getFeedItems2().size(); break;
			default: listLength = FeedAccount.getInstance().getScTrackArray().length();
		}
		
		//Enabled the next button
		if (selectionIndex == listLength - 1 && !repeat) {
			
			//Cannot go forward
			((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
						
		} else {

			((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);
		}
		
		//Enable the previous button
		if (selectionIndex == 0 && !repeat) {
			
			//Cannot go backwards
			((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
						
		} else {
		
			((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
		}
	}

	/**
	 * Refreshes the seek bar and elapsed time from the service's player and reschedules itself
	 * every second while playing. Once isPlaying() is false the chain ends. trackStartedPlaying, a
	 * user seek or the reattach path of loadCurrentTrack starts it again.
	 */
	public void updateSeekBarProgress() {
		
		//Get the current progress of the track
		MediaPlayer mediaPlayer = MediaPlayerService.getInstance().getMediaPlayer();
		
		//Check if it is still playing
		if (mediaPlayer.isPlaying()) {
			SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
			
			//Set the progress
			long currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
			long currentMinutes = currentSeconds / 60;
			
			long totalSeconds = mediaPlayer.getDuration() / 1000;
			
			// Progress is a 0–100 percentage computed on whole seconds: 90 s into a 180 s track
			// gives 50.
			int progress = (int)(((double)currentSeconds / (double)totalSeconds) * 100);
			
			seekBar.setProgress(progress);
			
			//Set the elapsed time
			currentSeconds = currentSeconds % 60;
			TextView timeElapsedTextView = (TextView) findViewById(R.id.timeElapsedTextView);
			timeElapsedTextView.setText(currentMinutes + ":" + ((currentSeconds < 10) ? "0" + currentSeconds : currentSeconds));
			
			//Fire it off again after 1 second
			Runnable seekBarRefresh = new Runnable() {
				public void run() {
					updateSeekBarProgress();
				}
			};
			
			// Posts on the handler created by the most recent loadCurrentTrack call.
			handler.postDelayed(seekBarRefresh, 1000);
		}
	}

	/**
	 * Service callback when a load begins. It shows the same dialog that trackStartedPlaying,
	 * trackError or a load error path dismisses.
	 */
	public void trackStartedLoading() {		
		//Let the user know
		loadingDialog.show();
	}
	
	/**
	 * Service callback once audio starts. It dismisses the loader, shows the pause icon, posts an
	 * ongoing notification titled with the current item, starts the seek bar refresh and installs
	 * the seek listener.
	 */
	public void trackStartedPlaying() {
		Log.i(this.getClass().getSimpleName(), "trackStatedPlaying()");
		
		//Dismiss the loading dialog
		loadingDialog.dismiss();
		
		//Update the play/pause button
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			playPauseButton.setImageResource(R.drawable.pause_flat_circle);
		} else {
			playPauseButton.setImageResource(R.drawable.pause_flat);
		}
				
		//Display the notification in the notification bar
		String title = "";
		boolean error = false;
		List<Map<String,String>> feedItems;	
		// The title comes from the same source loadCurrentTrack used. Only a SoundCloud JSON
		// failure sets error, which skips the notification but not the seek bar setup below.
		switch (FeedAccount.getInstance().getAcctType()) {
		
			case AT_SOUNDCLOUD: {
				JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();			
				JSONObject object = scTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());					
				try {					
					title = object.getString("title");
				} catch (Exception e2) {				
					error = true;
				}
				break;
			}
			
			case AT_LISTENLIVE: {
				title = "Listen Live";
				break;
			}
			
			case AT_BLOGTALK:
			case AT_MUSICFEED: {
				feedItems = FeedAccount.getInstance().getFeedItems();
				title = feedItems.get(FeedAccount.getInstance().getSelectionIndex()).get("title");
				break;
			}
			
			case AT_MUSICFEED2: {			
				feedItems = FeedAccount.getInstance().getFeedItems2();
				title = feedItems.get(FeedAccount.getInstance().getSelectionIndex()).get("title");
				break;
			}
		
			default: break;
		}
		
		if (!error) {
			
			//Get the album artwork from the albumImageView
			ImageView logoImageView = (ImageView) findViewById(R.id.albumImageView);
			// The large icon is the album view's current bitmap, so that view must hold a
			// BitmapDrawable when playback starts. The large player scales it to 100×100.
			Bitmap largeIcon = ((BitmapDrawable)logoImageView.getDrawable()).getBitmap();
			
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				//Need to resize the notification to 100x100 (TEMP)
				largeIcon = Bitmap.createScaledBitmap(largeIcon, 100, 100, false);
			}
			
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setLargeIcon(largeIcon)
			        .setContentTitle(title)
			        .setContentText(getResources().getString(R.string.app_name))
			        .setOngoing(true);
			
			// Tapping the notification opens MainActivity through a launcher-style intent, not
			// this player screen.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);			
			mBuilder.setContentIntent(pendingIntent);
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			
		}
		
		//Update the seek bar
		updateSeekBarProgress();
		
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {	
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			// A user drag maps the 0–100 progress onto the duration in milliseconds, so 25 on a
			// 200000 ms track seeks to 50000 ms. setProgress calls from the refresh loop arrive
			// with fromUser false and are ignored, so the loop never triggers seeks.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				if (fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
					float percent = (float)progress / 100;   
					int seekTo = (int)((float)MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
					MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
					
					updateSeekBarProgress();
				}
			}
		});
	}

	/**
	 * Service callback on pause: play icon, notification removed, and the seek listener
	 * reinstalled so the user can still scrub while paused. The once-a-second refresh stops on its
	 * next tick because isPlaying() is false.
	 */
	public void trackPaused() {
		//Update the play/pause button
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		} else {
			playPauseButton.setImageResource(R.drawable.play_flat);
		}				
		
		//Remove the notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
		
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {	
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				if (fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
					float percent = (float)progress / 100;   
					int seekTo = (int)((float)MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
					MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
					
					updateSeekBarProgress();
				}
			}
		});
	}
	
	/**
	 * Applies the value from the service unchanged as secondary progress, so the value must
	 * already be on the bar's 0–100 scale.
	 */
	public void trackUpdated(int percent) {
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setSecondaryProgress(percent);
	}
	
	/**
	 * Service callback with a duration in milliseconds, formatted like the SoundCloud path: 61000
	 * shows '1:01'. Zero or negative values leave the label as it was.
	 */
	public void updateDuration(int duration) {
		if (duration > 0) {
			long seconds = duration / 1000 % 60;
			long minutes = (duration/1000) / 60;
			
			TextView timeLeftTextView = (TextView) findViewById(R.id.timeLeftTextView);
			timeLeftTextView.setText(minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds));
		}
	}
	
	/**
	 * Service callback at the end of the audio. A negative track index, set for live streams and
	 * by trackError, makes it do nothing. Otherwise it resets the icon and notification and calls
	 * nextTrack, which loads the next item or returns on the last one.
	 */
	public void trackEndedPlaying() {
				
		int trackIndex = MediaPlayerService.getInstance().getTrackIndex();
		
		if (trackIndex >= 0) {
		
			//Update the play/pause button
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				playPauseButton.setImageResource(R.drawable.play_flat_circle);
			} else {
				playPauseButton.setImageResource(R.drawable.play_flat);
			}
			
			//Remove the notification
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(NOTIFICATION_ID);
			
			//If the last one in the list was selected, restore the seek bar to 0
			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			
			//Determine the total number tracks
			int listLength;
			switch (FeedAccount.getInstance().getAcctType()) {
				case AT_BLOGTALK:
				case AT_MUSICFEED: listLength = FeedAccount.getInstance().getFeedItems().size(); break;
				case AT_MUSICFEED2: listLength = FeedAccount.getInstance().getFeedItems2().size(); break;
				default: listLength = FeedAccount.getInstance().getScTrackArray().length();
			}		
			// The bar returns to 0 only when playback ended on the last item with repeat off. In
			// every other case nextTrack loads a new item, and the load path resets the bar
			// itself.
			if (selectionIndex == listLength - 1 && !repeat) {
				
				//Reset the seek bar
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
				seekBar.setProgress(0);
			}
			
			//Jump to the next track
			nextTrack();
		}
	}
	
	/**
	 * Shows the service's two error codes in a dialog. OK closes the screen except in live mode,
	 * where the user stays and can retry. Because the dialog is inside the try, a failure to show
	 * it still leads to the loader being dismissed and the track index being set to -1. That -1
	 * stops trackEndedPlaying from advancing afterwards.
	 */
	public void trackError(int errorID, int errorVal) {
		
		//Remove the notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
		try {
			final MusicPlayerActivity activity = this;
			new AlertDialog.Builder(this).setTitle("Error")
				.setMessage("There was an error playing the specified audio (" + errorID + "/" + errorVal +"). Please try again later.")
				.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Need to close the activity to go back to the main menu
						if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
							activity.finish();
						}
					}
				}).show();
		} catch (Exception e) {
			
		}
		loadingDialog.dismiss();
		MediaPlayerService.getInstance().setTrackIndex(-1);
		
	}
	
	/**
	 * Resets the play icon and removes the notification. Clearing the seek listener means drags no
	 * longer seek until trackStartedPlaying or trackPaused installs one again.
	 */
	public void trackStopped() {	
		Log.i(this.getClass().getSimpleName(), "trackStopped()");
		
		//Set button back to the "play" state
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		} else {
			playPauseButton.setImageResource(R.drawable.play_flat);
		}				
		
		//Remove the notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
		
		//Remove the seek bar listener
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(null);
	}
	
	/**
	 * Copies a URL to the public Downloads folder in 8 KB chunks on a background thread, naming
	 * the file after the current selection's title, and reports the outcome with toasts on the
	 * host activity. Being an inner class, it reads the activity's tracker and resources directly.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
		
		private Activity activity;
		
		public DownloadFileTask(Activity hostActivity) {
			this.activity = hostActivity;
		}

	    protected Boolean doInBackground(String... params) {
	        BufferedInputStream bis = null;
			URL url;
			try {
				// A malformed URL, or a failure to open the stream, returns false before anything
				// is created on disk, and onPostExecute then shows the failure toast.
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				return false;
			}
			
		    try {
				bis = new BufferedInputStream(url.openStream());
			} catch (IOException e1) {
				return false;
			}

			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			File dir = new File(path);
			// The result of mkdirs is not checked. If the folder cannot be made, opening the
			// output file fails into the IOException path below.
			dir.mkdirs();
			
			// The title is read from the current selection using the same per-type source as the
			// player, with SoundCloud as the default branch.
			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			
			String title = "";
			switch (FeedAccount.getInstance().getAcctType()) {
				case AT_BLOGTALK:
				case AT_MUSICFEED: {
					List<Map<String,String>> feedItems = FeedAccount.getInstance().getFeedItems();
					title = feedItems.get(selectionIndex).get("title");
					break;
				}
				
				case AT_MUSICFEED2: {
					List<Map<String,String>> feedItems = FeedAccount.getInstance().getFeedItems2();
					title = feedItems.get(selectionIndex).get("title");
					break;
				}
				
				default: {
					JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
					JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);
					title = trackObject.optString("title");
					break;
				}
			}	
			
			// An empty title falls back to the index, e.g. 'track_3.mp3'. '/' becomes '_', so
			// 'A/B' is written as 'A_B.mp3' directly inside Downloads rather than in a subfolder.
			if (title == null || title.length() == 0)
				title = "track_" + selectionIndex;
			
			//Keep the file inside the downloads folder
			title = title.replace('/', '_');
			
			// An existing file with the same name is overwritten, because FileOutputStream
			// truncates it when opened.
			File file = new File(dir, title + ".mp3");
			
	        FileOutputStream fOutStream = null;
	        
	        byte[] barray = null;
			
	        try {
				fOutStream = new FileOutputStream(file);

				barray = new byte[8 * 1024];

				// Copies until read returns -1, writing only the number of bytes actually read on
				// each pass.
				while (true) {
					int read;
					
					read = bis.read(barray);
					if (read == -1) {
						break;
					}

					fOutStream.write(barray, 0, read);
				}
				
	            Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, " + title);				
				// Reported as a 'Download Song' event with the file's title.
				myTracker.sendEvent(getResources().getString(R.string.app_name), "Download Song", title, null);
	            
	        } catch (IOException e) {
	        	// A copy cut short keeps no partial file under the track's name.
	        	file.delete();
	        	return false;
	        }
	        finally {
	            // Both streams are closed even after a copy error. A failure while closing returns
	            // false.
	            try {
	                if (fOutStream != null) {
	                	fOutStream.close();
	                }

	                if (bis != null) {
	                	bis.close();
	                }
	            } catch (IOException e) {
	                return false;
	            }
	        }
	   
	        return true;
	    }

	    /**
	     * onPostExecute already runs on the UI thread, so runOnUiThread here executes the toast
	     * immediately.
	     */
	    protected void onPostExecute(Boolean result) {
	        if (result) {
	        	this.activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
					}				
				});
	        } else {
	        	this.activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
					}
					
				});
	        }
	    }
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//Inflate the menu; this adds items to the action bar if it is present
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.music_player_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Home finishes the screen. The share item opens a picker of four channels, each sending the
	 * title and sPermalink and logging a 'Share Song' event named after the channel.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		Log.v(this.getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
		
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				finish();
				break;
			}
			
			case R.id.shareButton: 
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Send via");
				String[] aOptions = { "Email", "Text Message", "Twitter", "Facebook"};
				final MusicPlayerActivity activity = this;						
				alert.setItems(aOptions, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int position) {
						
						Log.v(this.getClass().getSimpleName(), "Share via: " + position);
						
						// The title is read back from the label, so it is whatever
						// loadCurrentTrack last displayed.
						String sTitle = (String)((TextView) findViewById(R.id.titleTextView)).getText();								
						switch (position) {
							case 0:
								{						
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, ""); 
				                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
				                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
				                    
				                    //need this to prompts email client only
								    emailIntent.setType("message/rfc822");
								
								    startActivity(Intent.createChooser(emailIntent, "Send email..."));
								    
								    myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Email", null);
								}								
								break;
							case 1:
								{								
									try {
										// An empty 'sms:' SENDTO lets the messaging app pick the
										// recipient. If no app handles it, startActivity throws
										// and the error dialog appears.
										Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
										smsIntent.putExtra("sms_body", sPermalink);
										startActivity(smsIntent);
									} catch (Exception e) {
										new AlertDialog.Builder(activity).setTitle("Error")
											.setMessage("Unable to send a Text Message from this device.")
											.setPositiveButton("OK", new AlertDialog.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {												
												}
											}).show();
									}
									myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Text Message", null);
								}
								break;
							case 2:
								{
									Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
									// The tweet is the title, the link and, when a handle is
									// known, ' via @handle'. An empty or 'undefined' stored handle
									// is first replaced by the twitter resource.
									String sTweet = sTitle + " " + sPermalink;
									if (sTwitter != null && (sTwitter.equals("") || sTwitter.equals("undefined"))) {
										sTwitter = getResources().getString(R.string.twitter);
									}
									
									if (sTwitter != null && (!sTwitter.equals("") && !sTwitter.equals("undefined"))) {
										sTweet = sTweet + " via @" + sTwitter;
									}
									// First tries an installed app whose package or class name
									// contains 'twi'. Only if none matches does it open the web
									// share page in a browser, with the link and title
									// URL-encoded.
									if (!initShareIntent("twi", "", sTweet)) {
										
										String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.musicsite.example%2F" + getResources().getString(R.string.username) + "%2F";
										try {
											sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
											sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");								
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}						
										if (sTwitter != null && !sTwitter.equals("")) {
											sURLTwitter += "&via=" + sTwitter;
										}
										Log.i(this.getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
										
										Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
										startActivity(browserIntentTwitter);
									}
									myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Twitter", null);
								}
								break;
							case 3:
								{
									try {
										Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") + "&t=" +URLEncoder.encode(sTitle, "utf-8")));
										startActivity(browserIntentFB);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									
									myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Facebook", null);
								}
								break;
							
							default: break;
						}
					}
				});
		
				alert.show(); 
				
				// This only shows the dialog. The value returned for the share item is whatever
				// the superclass reports.
				handled = super.onOptionsItemSelected(item);
			
				break;
			}
		
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}		
		return handled;
	}
	
	/**
	 * Finds a share target by substring. It lists activities that accept SEND with type
	 * image/jpeg, takes the first whose lowercased package or activity name contains type, and
	 * opens a chooser limited to that package. Returns false when nothing matches or nothing is
	 * listed, so the caller can fall back.
	 */
	private boolean initShareIntent(String type, String sSubject, String sText)
    {
        boolean found = false;
        boolean result = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
         
        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty())
        {
            for (ResolveInfo info : resInfo)
            {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) )
                {
                    share.putExtra(Intent.EXTRA_SUBJECT,  sSubject);
                    share.putExtra(Intent.EXTRA_TEXT,     sText);
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
             
            if (found)
            {
                startActivity(Intent.createChooser(share, "Select"));
                result = true;
            }
        }
        return result;
    }
	
	/**
	 * For a live stream outside the radio list, Back moves the parent's task to the background
	 * instead of finishing, so onDestroy does not run and the player is not reset. This relies on
	 * getParent() being non-null.
	 */
	@Override
	public void onBackPressed() {
		//Check if we are a Listen Live module, if so just go to the background
		Log.i(this.getClass().getSimpleName(), "onBackPressed()");

		if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE && !getResources().getString(R.string.bRadioList).equals("Y")) {
		
			//Move to background if not a tab activity
			getParent().moveTaskToBack(true);
		} else {
		
				//Normal behavior go back the previous activity.
				super.onBackPressed();
			
		}
	}
	
	/**
	 * Makes the top frame a second play/pause control by invoking the button's own listener, so
	 * the same live-reload rule applies.
	 */
	public void btnTopFrame_onClick(View v) {
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        playPauseButton.callOnClick();
    }
	
	/**
	 * Resolves a SoundCloud stream URL off the UI thread through FeedAccount.preformStreamResolve
	 * and hands the resulting Stream to a delegate. Being static, it holds no reference to the
	 * activity beyond the delegate it is given.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
		
		/**
		 * resolveError is called on the background thread and resolveResult on the UI thread, so
		 * implementations must move error handling to the UI thread themselves.
		 */
		public interface SoundCloudAPIResolveStreamDelegate {
			void resolveResult(Stream stream);
			void resolveError(Exception e);
		}
		
		private SoundCloudAPIResolveStreamDelegate delegate;
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
			this.delegate = delegate;
		}
		
	    protected Stream doInBackground(String... urls) {	    	    		
    		Stream stream;
			try {
				
				stream = FeedAccount.getInstance().preformStreamResolve(urls[0]);
				
			} catch (IOException e) {
				// An IOException is reported at once from the worker thread, and null is returned
				// so onPostExecute skips resolveResult. A null result without an exception
				// triggers neither callback.
				this.delegate.resolveError(e);

				stream = null;
			}
    		    			
	        return stream;
	    }

	    protected void onPostExecute(Stream stream) {
	        if (stream != null) {
		       	this.delegate.resolveResult(stream);
	        }
	    }
	}
}
