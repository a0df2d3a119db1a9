/*
 * Shows a list of tracks from one configured music source: a podcast-style RSS feed, a second feed
 * named in resources, a BlogTalkRadio show feed, or a SoundCloud user's uploads. onCreate picks
 * the source from the "accttype" extra and stored preferences, writes it into the shared
 * FeedAccount singleton, and calls reloadData. reloadData either rebuilds the list from data
 * already cached on FeedAccount or starts background work: DownloadRSSTask parses feed XML into
 * item maps for setFeedItems, while SoundCloud goes login, then resolve user id, then fetch tracks
 * JSON, then setTrackItems. Both fill three parallel string arrays (title, image URL, duration
 * text) for MusicListingRowAdapter and close the loading dialog and pull-to-refresh indicator.
 * Tapping a row stores its position on FeedAccount and opens MusicPlayerActivity. With the
 * large-header option, RefreshHeaderTask checks for a newer header image, downloads it, and caches
 * it as a JPEG file that is shown on the next launch.
 */
package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.wellalor.DownloadImageTask.DownloadImageDelegate;
import com.wellalor.FeedAccount.AccountType;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MusicListingActivity extends SherlockActivity implements AdapterView.OnItemClickListener, OnRefreshListener {
	/**
	 * Created by the first MusicListingRowAdapter and reused by the adapters that later reloads
	 * build for this screen.
	 */
	private LayoutInflater inflater = null;
	private ProgressDialog loadingDialog;
	/**
	 * Stays null while no source is configured; the refresh button, pull-to-refresh and onResume
	 * all test it before loading, and reloadData needs it non-null.
	 */
	private FeedAccount.AccountType mFeedType;
	/**
	 * The SoundCloud profile URL or the RSS feed URL for this screen's source; onItemClick writes
	 * it back to FeedAccount before opening the player.
	 */
	private String mFeedURL;
	/**
	 * Label handed to MusicPlayerActivity as the "btnBack" extra: the second tab's name for an
	 * alternate source, otherwise the music tab's name.
	 */
	private String mBackButton;
	/**
	 * Avatar URL of the first SoundCloud track's user, used by getView in place of a row image
	 * that is null or the text "null".
	 */
	private String mArtistImageURL;
	/**
	 * Static, so the first measured height of the feed image survives while the process lives and
	 * later SoundCloud loads reuse it; -1 means not yet measured.
	 */
	static private int feedImageViewHeight = -1;
	/* Timeout (in seconds) for header download */
	private static final int timeoutSeconds = 20;
	/**
	 * Created in onCreate and used in onStart, which runs after onCreate.
	 */
	private Tracker myTracker;
	private GoogleAnalytics mGaInstance;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The resource flag "Y" (any case) selects the layout with a large header; the same flag
		// later decides whether the header image is loaded and refreshed.
		if(getResources().getString(R.string.bLargeMusicHeader).equalsIgnoreCase("Y"))
			setContentView(R.layout.music_listing_large_header);
		else
			setContentView(R.layout.music_listing);
		// Pushes the app's user id and name into the FeedAccount singleton before any source is
		// chosen.
		FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));
		// Each stored source value counts as unset when it is empty or the text "undefined".
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		/* Soundcloud Username */
		String sSoundCloud = sp.getString("OWNER_SOUNDCLOUD", "");
		Log.v(getClass().getSimpleName(),"Soundcloud: " + sSoundCloud);

		/* Radio Username */
		String sBlogTalk = sp.getString("OWNER_BLOGTALK", "");
		Log.v(getClass().getSimpleName(),"BlogTalkRadio: " + sBlogTalk);
		
		/* RSS Feed */
		String sMusicFeed = sp.getString("OWNER_MUSICFEED", "");
		Log.v(getClass().getSimpleName(),"Music Feed: " + sMusicFeed);

		
		/* If extras are present, look for 2nd music feed option */
		Bundle bundle = getIntent().getExtras();
		// An "accttype" of "soundcloud" needs a stored SoundCloud username and "musicfeed" needs a
		// non-empty SecondMusicTabSource resource; any other value, or a missing prerequisite,
		// leaves mFeedType null so the preference-based choice below runs.
		String sExtraAcctType = bundle.getString("accttype");
		if(sExtraAcctType != null && !sExtraAcctType.equals(""))
		{
			Log.i(getClass().getSimpleName(),"Extra: "+sExtraAcctType);
			if(sExtraAcctType.equals("soundcloud") && !sSoundCloud.equals(""))
			{
				mFeedType = AccountType.AT_SOUNDCLOUD;
				// A profile URL, not an API URL; loginFinished resolves it to a numeric user id
				// before tracks are requested.
				mFeedURL = "http://soundcloud.com/"+sSoundCloud;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			}
			else if(sExtraAcctType.equals("musicfeed") && !getResources().getString(R.string.SecondMusicTabSource).equals(""))
			{
				// The second feed keeps its URL and item list in separate FeedAccount slots
				// (feedURL2, feedItems2), so loading it does not replace the primary feed's cached
				// items.
				mFeedType = AccountType.AT_MUSICFEED2;
				mFeedURL = getResources().getString(R.string.SecondMusicTabSource);
				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setFeedURL2(mFeedURL);
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
				Log.v(getClass().getSimpleName(),"Override Feed: "+mFeedURL);
			}
		}		
		
		/* Set Feed Type */
		if(mFeedType == null)
		{
			// Priority is music feed, then BlogTalkRadio, then SoundCloud, and the first usable
			// value wins; with both OWNER_MUSICFEED and OWNER_SOUNDCLOUD set, the music feed is
			// shown.
			if(sMusicFeed != null && !sMusicFeed.equals("") && !sMusicFeed.equals("undefined"))
			{
				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;
				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
			}
			else if(sBlogTalk != null && !sBlogTalk.equals("") && !sBlogTalk.equals("undefined"))
			{
				mFeedType = AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/"+sBlogTalk+".rss";
				FeedAccount.getInstance().setAcctType(AccountType.AT_BLOGTALK);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
			}
			else if(sSoundCloud != null && !sSoundCloud.equals("") && !sSoundCloud.equals("undefined"))
			{
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/"+sSoundCloud;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
			}
			else
			{
				// Show alert explaining we need to download account info
                new AlertDialog.Builder(this)
                        .setTitle("Refresh Needed")
                        .setMessage("Please click Refresh on the Main Tab and try again.")
                        .setPositiveButton("OK", null)
                        .show();
			}
			// Set even when no source was found, so onResume can later fill the source and keep
			// this label.
			mBackButton = getResources().getString(R.string.tabMusic);
		}
		
		/* Set the Header Text */
		String sFeedTitle = getResources().getString(R.string.musictitle);
		// An empty musictitle resource falls back to the app name; setTrackItems later uses this
		// stored value as the SoundCloud header.
		if(sFeedTitle.equals(""))
			sFeedTitle = getResources().getString(R.string.app_name);
		FeedAccount.getInstance().setFeedTitle(sFeedTitle);
		Log.v(getClass().getSimpleName(),"Feed Type: "+FeedAccount.getInstance().getAcctType());
		
		/* Set the application title (in the system status bar) */
		setTitle("Music List");

		/* Loading Dialog */
		loadingDialog = new ProgressDialog(this);
		// Not cancelable, so the dialog stays up until a load path calls dismiss, whether it
		// succeeds or fails.
		loadingDialog.setMessage("Loading...");
	    loadingDialog.setCancelable(false);
	    
	    /* Setup Pull to Refresh */
		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		// A pull on any child view calls onRefreshStarted, and the layout stays open until
		// setRefreshComplete is called.
		ActionBarPullToRefresh.from(this)
			// Set the OnRefreshListener to receive a callback when the user 
			// should refresh the content.
			.allChildrenArePullable()	
			.listener(this)
			.options(Options.create()
					.noMinimize()
			.build())
			// Finally commit the setup to our PullToRefreshLayout
			.setup(mPullToRefreshLayout);
	    
	    /* Load Data */
	    if(mFeedType != null)
	    	reloadData();

		/* Header Setup */
		if(getResources().getString(R.string.bLargeMusicHeader).equalsIgnoreCase("Y"))
		{
			// The bundled drawable shows first; the cached header file, if present, replaces it,
			// and RefreshHeaderTask may replace that from the network.
			ImageView logoImageView = (ImageView)findViewById(R.id.logoImageView);
			logoImageView.setImageResource(R.drawable.music_header);
			
			// The same file name is written by RefreshHeaderTask.onPostExecute, so a header
			// downloaded on one launch is shown immediately on the next.
			File headerImageFile = new File(FeedAccount.getInstance().getSaveFileDir(),
					"feed_header_music.jpg");
			if(headerImageFile.exists())
			{
				Log.v(getClass().getSimpleName(),"Load Stored Header");
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(headerImageFile);
					// BitmapFactory.decodeStream returns null for data it cannot decode, in which
					// case the image view is cleared.
					Bitmap bm = BitmapFactory.decodeStream(fis);
					if(logoImageView != null)
						logoImageView.setImageBitmap(bm);
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if(fis != null)
						try {
							fis.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
				}
			}
			
			/* Get reference to spinner in Logo ImageView parent */
			View parent = (View) findViewById(R.id.logoImageView).getParent();
			// The progress spinner is a sibling of the logo in the same parent;
			// RefreshHeaderTask.onPostExecute or its image callback hides it again.
			if(parent != null)
			{
				ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
				if(spinner != null)
					spinner.setVisibility(View.VISIBLE);
			}
			
			/* Update the image in the background */
			new RefreshHeaderTask(this).execute();
		}
		
		/* Setup GoogleAnalytics */
		mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker id comes from the GoogleAnalytics string resource.
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		/* Refresh button */
		final MusicListingActivity activity = this;
		
		((ImageButton)findViewById(R.id.refreshButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a source there is nothing to reload, so the user is sent to the main
				// tab's refresh.
				if(mFeedType == null)
				{
					// Show alert explaining we need to download account info
					new AlertDialog.Builder(activity)
							.setTitle("Refresh Needed")
		                    .setMessage("Please click Refresh on the Main Tab and try again.")
		                    .setPositiveButton("OK", null)
		                    .show();
				}
				else
				{
					if(mFeedType == AccountType.AT_MUSICFEED)
						FeedAccount.getInstance().setFeedItems(null);
					if(mFeedType == AccountType.AT_MUSICFEED2)
						FeedAccount.getInstance().setFeedItems2(null);
					// Nulling the cached list for the current source makes reloadData download
					// again instead of reusing it; unlike pull-to-refresh, this button does not
					// restart the header check.
					switch(mFeedType)
					{
						case AT_SOUNDCLOUD:
							FeedAccount.getInstance().setScTrackArray(null);
							break;				
						case AT_BLOGTALK:
							FeedAccount.getInstance().setFeedItems(null);
							break;	
						case AT_MUSICFEED:
							FeedAccount.getInstance().setFeedItems(null);
							break;	
						case AT_MUSICFEED2:
							FeedAccount.getInstance().setFeedItems2(null);
							break;	
					}
					
			    	reloadData();
				}
			}
		 });
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		// A screen view named after the app is sent on every start, including returns from the
		// player.
		myTracker.sendView(getResources().getString(R.string.app_name));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onCreate may have found no source because the preferences were not yet filled; this
		// retries the same priority order on each resume, ignoring the "accttype" extra, and loads
		// at once when a source appears. With a source already set, resuming does not reload.
		if(mFeedType == null)
		{
			/* Get Account Information (music feeds) since we weren't here when we checked them onCreate */
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			
			/* Soundcloud Username */
			String sSoundCloud = sp.getString("OWNER_SOUNDCLOUD", "");
			Log.v(getClass().getSimpleName(),"Soundcloud: " + sSoundCloud);
	
			/* Radio Username */
			String sBlogTalk = sp.getString("OWNER_BLOGTALK", "");
			Log.v(getClass().getSimpleName(),"BlogTalkRadio: " + sBlogTalk);
			
			/* RSS Feed */
			String sMusicFeed = sp.getString("OWNER_MUSICFEED", "");
			Log.v(getClass().getSimpleName(),"Music Feed: " + sMusicFeed);
	
			/* Set Feed Type */
			if(sMusicFeed != null && !sMusicFeed.equals("") && !sMusicFeed.equals("undefined"))
			{
				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();
			}
			else if(sBlogTalk != null && !sBlogTalk.equals("") && !sBlogTalk.equals("undefined"))
			{
				mFeedType = AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/"+sBlogTalk+".rss";
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();
			}
			else if(sSoundCloud != null && !sSoundCloud.equals("") && !sSoundCloud.equals("undefined"))
			{
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/"+sSoundCloud;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				
				reloadData();
			}
		}
	}


	/* Pull to Refresh Stuff */
	@Override
	public void onRefreshStarted(View view) {
		// Refresh!
		if(mFeedType == null)
		{
			// Show alert explaining we need to download account info
			new AlertDialog.Builder(this)
					.setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null)
                    .show();
			// No load starts on this path, so the refresh indicator has to be closed here or it
			// would stay open.
			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshComplete();
		}
		else
		{
			// Clears the cache for the current source so reloadData fetches fresh data.
			switch(mFeedType)
			{
				case AT_SOUNDCLOUD:
					FeedAccount.getInstance().setScTrackArray(null);
					break;				
				case AT_BLOGTALK:
					FeedAccount.getInstance().setFeedItems(null);
					break;	
				case AT_MUSICFEED:
					FeedAccount.getInstance().setFeedItems(null);
					break;	
				case AT_MUSICFEED2:
					FeedAccount.getInstance().setFeedItems2(null);
					break;	
			}
			
	    	reloadData();

	    	/* Update the image in the background */
	    	if(getResources().getString(R.string.bLargeMusicHeader).equalsIgnoreCase("Y"))
			{
	    		// An empty header date makes RefreshHeaderTask skip its stored-date check and
	    		// download the header XML again.
	    		FeedAccount.setHeaderDate("");
	    		
				/* Get reference to spinner in Logo ImageView parent */
				View parent = (View) findViewById(R.id.logoImageView).getParent();
				if(parent != null)
				{
					ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
					if(spinner != null)
						spinner.setVisibility(View.VISIBLE);
				}
	    		new RefreshHeaderTask(this).execute();
			}
		}
	}
    
    /**
     * Callers check mFeedType for null first; switching on a null enum throws
     * NullPointerException. For each source it rebuilds the list from the FeedAccount cache
     * without a dialog, or starts a download and shows the loading dialog.
     */
    public void reloadData()
    {
    	Log.v(getClass().getSimpleName(),"reloadData()");
    	
		switch(mFeedType)
		{
			case AT_SOUNDCLOUD:
				if(FeedAccount.getInstance().getScTrackArray() == null)
				{
					// With a token already held, login is skipped and loginFinished goes straight
					// to resolving the user id.
					if(FeedAccount.getInstance().getScToken() != null)
					{
						loginFinished(FeedAccount.getInstance().getScToken());
						loadingDialog.show();
					}
					else
					{
						/* Refresh token instead */
						new LoginSoundCloudTask(this).execute();
						loadingDialog.show();
					}
				}
				else
				{
					// Generate the array from existing data
					setTrackItems(FeedAccount.getInstance().getScTrackArray());
				}
				break;				
			case AT_BLOGTALK:
				// BlogTalkRadio and the primary music feed share the feedItems slot and feedURL on
				// FeedAccount.
				if(FeedAccount.getInstance().getFeedItems() == null)
				{
					Log.v(getClass().getSimpleName(),"BlogTalkRadio Feed URL: "+FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
					loadingDialog.show();
				}
				else
				{
					// Generate the array from existing data
					setFeedItems(FeedAccount.getInstance().getFeedItems(),
							FeedAccount.getInstance().getFeedImageURL(),
							mFeedType);
				}
				break;	
			case AT_MUSICFEED:
				if(FeedAccount.getInstance().getFeedItems() == null)
				{
					Log.v(getClass().getSimpleName(),"Music Feed URL: "+FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
					loadingDialog.show();
				}
				else
				{
					// Generate the array from existing data
					setFeedItems(FeedAccount.getInstance().getFeedItems(),
							FeedAccount.getInstance().getFeedImageURL(),
							mFeedType);
				}
				break;	
			case AT_MUSICFEED2:
				// The second feed uses its own item and URL slots but shares feedImageURL with the
				// primary feed.
				if(FeedAccount.getInstance().getFeedItems2() == null)
				{
					Log.v(getClass().getSimpleName(),"Music Feed URL: "+FeedAccount.getInstance().getFeedURL2());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL2());
					loadingDialog.show();
				}
				else
				{
					// Generate the array from existing data
					setFeedItems(FeedAccount.getInstance().getFeedItems2(),
							FeedAccount.getInstance().getFeedImageURL(),
							mFeedType);
				}
				break;	
			// Any account type not handled above gets the same "Refresh Needed" alert and no
			// loading dialog.
			default:
				// Show alert explaining we need to download account info
	            new AlertDialog.Builder(this)
	                    .setTitle("Refresh Needed")
	                    .setMessage("Please click Refresh on the Main Tab and try again.")
	                    .setPositiveButton("OK", null)
	                    .show();
				break;
		}
    }
    
    /**
     * Called after a load finishes, so the parsed title replaces the "Music List" window title set
     * in onCreate and becomes the stored feed title.
     */
    public void setFeedTitle(String sTitle)
    {
		setTitle(sTitle);
		TextView tv = (TextView)findViewById(R.id.feedTitleTextView);
		tv.setText(sTitle);
		FeedAccount.getInstance().setFeedTitle(sTitle);
    }
    
    /**
     * Runs the SoundCloud login off the UI thread; an IOException is swallowed and yields a null
     * token, which loginFinished reports as a login error.
     */
    public class LoginSoundCloudTask extends AsyncTask<String, Void, Token>
    {
    	private MusicListingActivity activity;
    		
		public LoginSoundCloudTask(MusicListingActivity activity)
		{
			this.activity = activity;
		}
		
		@Override
		protected Token doInBackground(String... params) {
			Token scToken = null;
			try {
				// loginSoundCloud stores the token on FeedAccount, and it is read back from there.
				FeedAccount.getInstance().loginSoundCloud();
				scToken = FeedAccount.getInstance().getScToken();
			} catch (IOException e) {
			}
			return scToken;
		}
		
		@Override
		protected void onPostExecute(Token scToken)
		{
			activity.loginFinished(scToken);
		}
    }
    
    /**
     * A null token ends the load with an error; otherwise it starts the chain that resolves the
     * profile URL to a user id and then requests that user's tracks, each step with its own error
     * alert.
     */
    public void loginFinished(Token scToken)
    {
    	if(scToken == null)
    	{
    		// Show alert explaining we had an issue logging into the server
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Failed to login to server. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
            loadingDialog.dismiss();
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        	mPullToRefreshLayout.setRefreshComplete();
    	}
    	else
    	{
    		final MusicListingActivity activity = this;
    		
			// The resolve task turns the profile URL (getScTrackListURL) into the numeric
			// SoundCloud user id.
			new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
			    /**
			     * Long resolve completed
			     */
				@Override
			    public void resolveResult(long idNum) {
					// An id of zero or below counts as a failed resolve.
					if(idNum <= 0)
			    	{
			    		// Show alert explaining the user ID could not be retrieved
			            new AlertDialog.Builder(activity)
			                    .setTitle("Error")
			                    .setMessage("Failed to retrieve user ID. Please try again later.")
			                    .setPositiveButton("OK", null)
			                    .show();
			            
			            loadingDialog.dismiss();
			            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			        	mPullToRefreshLayout.setRefreshComplete();
			    	}
			    	else
			    	{
			    		// For an id of 12345 the request path is "/users/12345/tracks".
			    		new SoudCloudAPITask("/users/" + idNum + "/tracks", new SoudCloudAPITask.SoundCloudAPIDelegate() {
			    	        /**
			    	         * Feed request completed
			    	         */
			    	        @Override
			    	        public void requestResult(String jsonData) {
			    	    		try {
									// The body is expected to be a JSON array of track objects; a
									// parse failure goes through requestError and shows the same
									// message as a network failure.
									JSONArray ja = new JSONArray(jsonData);
									activity.setTrackItems(ja);
								} catch (JSONException e) {
									requestError(e);
								}
			    	        }

			    	        /**
			    	         * A problem occured with the feed
			    	         */
			    	        @Override
			    	        public void requestError(Exception error) {
			    	        	// SoudCloudAPITask calls requestError from doInBackground on a
			    	        	// worker thread, so dialogs and views are touched only through
			    	        	// runOnUiThread.
			    	        	activity.runOnUiThread(new Runnable() {
			    	        	     public void run() {
			    	        	    	// All code to run on the UI thread goes here
			    	        	    	new AlertDialog.Builder(activity)
						                    .setTitle("Error")
						                    .setMessage("Failed to retrieve tracks. Please try again later.")
						                    .setPositiveButton("OK", null)
						                    .show();
			    	        	    	loadingDialog.dismiss();
			    	        	    	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			    	        	    	mPullToRefreshLayout.setRefreshComplete();
			    	        	     }
			    	        	 });
			    	        }
			    	    }).execute();
				    	
			    	}
			    }
			    /**
			     * A problem occured with the resolve
			     */
    	        @Override
			    public void resolveError(Exception error) {
    	        	// resolveError is likewise called from the resolve task's worker thread.
    	        	activity.runOnUiThread(new Runnable() {
    	        	     public void run() {
    	        	    	// All code to run on the UI thread goes here
    	        	    	new AlertDialog.Builder(activity)
			                    .setTitle("Error")
			                    .setMessage("Failed to retrieve tracks. Please try again later.")
			                    .setPositiveButton("OK", null)
			                    .show();
    	        	    	loadingDialog.dismiss();
    	        	    	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
    	        	    	mPullToRefreshLayout.setRefreshComplete();
    	        	     }
    	        	 });
				}
			}).execute(FeedAccount.getInstance().getScTrackListURL());
			
			// The dialog is closed by whichever resolve or request callback ends the chain.
			loadingDialog.show();
    	}
    }
    
    // Fill the list from the JSON list of tracks
    public void setTrackItems(JSONArray ja)
    {
    	// runOnUiThread runs the block immediately when the caller is already on the UI thread.
    	if(ja == null)
    	{
    		// Show alert explaining the tracks could not be retrieved
    		final MusicListingActivity activity = this;
    		activity.runOnUiThread(new Runnable() {
    	        public void run() {
    	        	// All code to run on the UI thread goes here
    	        	new AlertDialog.Builder(activity)
	                    .setTitle("Error")
	                    .setMessage("Failed to retrieve tracks. Please try again later.")
	                    .setPositiveButton("OK", null)
	                    .show();
    	        	loadingDialog.dismiss();
    	        	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
 	        	    mPullToRefreshLayout.setRefreshComplete();
    	        }
    	    });
            
    	}
    	else
    	{
    		// Set the Header
			setFeedTitle(FeedAccount.getInstance().getFeedTitle());				
    		
    		// Save the list
    		FeedAccount.getInstance().setScTrackArray(ja);
    		
            // The three arrays are parallel: index n holds the title, artwork URL and duration
            // text of track n.
            int len = ja.length();
            String[] titleArray = new String[len];
            String[] imageURLArray = new String[len];
            String[] timeTextArray = new String[len];
            
            // The header image comes from the first track's user avatar, on the basis that the
            // listed tracks belong to the resolved user.
            if(len > 0)
            {
	        	/* Set the feed image (same for all items) */
	            try {
					ImageView albumImage = (ImageView)findViewById(R.id.feedImageView);
					
					/* Store the image URL for reuse if needed */
					mArtistImageURL = ja.getJSONObject(0).getJSONObject("user").getString("avatar_url");
					
					// The image is made square at the view's measured height with FIT_XY; a
					// measured height of 120 gives 120 by 120 layout params, and that 120 is
					// reused on later loads.
					new DownloadImageTask(albumImage, new DownloadImageDelegate() {
						@Override
						public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
							int height;
							
							/* Save the height to avoid unnecessary recalculation */
							if(feedImageViewHeight > 0)
								height = feedImageViewHeight;
							else
							{
								height = imageView.getMeasuredHeight();
								feedImageViewHeight = height;
							}
							imageView.setImageBitmap(bitmap);
							imageView.setScaleType(ScaleType.FIT_XY);
							imageView.setLayoutParams(new RelativeLayout.LayoutParams(height,height));
						}
					}).execute(ja.getJSONObject(0).getJSONObject("user").getString("avatar_url"));
	            } catch (JSONException e1) {
					// Show alert explaining the tracks could not be retrieved
		            final MusicListingActivity activity = this;
		            activity.runOnUiThread(new Runnable() {
		    	        public void run() {
		    	        	// All code to run on the UI thread goes here
		    	        	new AlertDialog.Builder(activity)
			                    .setTitle("Error")
			                    .setMessage("Failed to retrieve tracks. Please try again later.")
			                    .setPositiveButton("OK", null)
			                    .show();
		    	        	loadingDialog.dismiss();
		    	        	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
	                		mPullToRefreshLayout.setRefreshComplete();
		    	        }
		    	    });
	            	// A malformed first track aborts the whole list, and the list view keeps
	            	// whatever adapter it had before.
	            	return;
				}
            }
            
        	// d advances together with n, because a JSON failure on a track returns from the
        	// method; row positions therefore match indexes in the stored track array.
        	int d=0;
        	for(int n = 0; n < len; ++n)
        	{
    			try {
    				JSONObject jo = ja.getJSONObject(n);
    				titleArray[d] = jo.getString("title");
    				// org.json returns a JSON null as the text "null", which getView replaces with
    				// the artist avatar.
    				imageURLArray[d] = jo.getString("artwork_url");
    				try
    				{
						// Duration is in milliseconds: 215000 gives 215 seconds, so 3 minutes and
						// 35 seconds and the text "3:35"; 62000 gives "1:02".
						long duration = jo.getInt("duration");
						long sec = (duration/1000) % (60);
						long min = (duration/1000)/(60);
						timeTextArray[d] = min+":"+(sec<10 ? "0"+sec : sec);
    				}
    				catch(Exception e)
    				{
			    		// Show alert explaining the tracks could not be retrieved
			            final MusicListingActivity activity = this;
			            activity.runOnUiThread(new Runnable() {
			    	        public void run() {
			    	        	// All code to run on the UI thread goes here
			    	        	new AlertDialog.Builder(activity)
			                    .setTitle("Error")
			                    .setMessage("Failed to retrieve tracks. Please try again later.")
			                    .setPositiveButton("OK", null)
			                    .show();
			    	        	loadingDialog.dismiss();
			    	        	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		                		mPullToRefreshLayout.setRefreshComplete();
			    	        }
			    	    });
    				}
    				// A track whose duration could not be read still keeps its row, with no time
    				// text.
    				d++;
				} catch (JSONException e) {
		    		// Show alert explaining the tracks could not be retrieved
		            final MusicListingActivity activity = this;
		            activity.runOnUiThread(new Runnable() {
		    	        public void run() {
		    	        	// All code to run on the UI thread goes here
		    	        	new AlertDialog.Builder(activity)
			                    .setTitle("Error")
			                    .setMessage("Failed to retrieve tracks. Please try again later.")
			                    .setPositiveButton("OK", null)
			                    .show();
		    	        	loadingDialog.dismiss();
		    	        	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
                			mPullToRefreshLayout.setRefreshComplete();
		    	        }
		    	    });
					return;
				}
        	}
        	
    		MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
    		ListView list = (ListView)findViewById(R.id.musicListView);
    		list.setAdapter(adapter);
    		// Row clicks go to onItemClick, where the row position selects the track in the stored
    		// array.
    		list.setOnItemClickListener(this);
    		loadingDialog.dismiss();
    		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
    		mPullToRefreshLayout.setRefreshComplete();
    		FeedAccount.getInstance().setScTrackArray(ja);
    	}
    }
    
    /**
     * Downloads a whole feed into a string on a worker thread, then pull-parses it into one map
     * per item that carries a media URL. The title and feedImageURL fields are written during
     * doInBackground and read in onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {  
    	private MusicListingActivity activity;  
    	private String title;
    	private String feedImageURL;
    	
    	public DownloadRSSTask(MusicListingActivity activity) {
    		this.activity = activity;
    		title = null;
    		feedImageURL = null;
    	}
    	
    	@Override  
        protected List<Map<String, String>> doInBackground(String... url) {  
			List<Map<String, String>> items = null;
			String sFeedURL = url[0];
			String feed = "";
			
			/* Default Feed Title */
			title = getResources().getString(R.string.musictitle);
			if(title == null)
				title = "";

			/* Download the Data */
			BufferedReader in = null;
			try {				
				URL u = new URL(sFeedURL);
				String str;		
				in = new BufferedReader(new InputStreamReader(u.openStream()));  
				while ((str = in.readLine()) != null)
				    feed += str+"\n";
				in.close(); 		
			} catch (Exception e) {
				e.printStackTrace();
				if(in != null)
					try {
						in.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				// A download failure returns null, and setFeedItems then shows the retrieval
				// error.
				return null;
			}
        
	        /* Parse the information into a list of items */
			try
			{
		        String parseFeed = feed;
		        if(mFeedType == AccountType.AT_BLOGTALK)
		        {
		        	// Correct for errant data at the beginning of BlogTalkRadio feed
		        	parseFeed = feed.substring(1);
		        }
		        
		        Map<String, String> currentItem = null;

		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();	        
		        XmlPullParser xrp = factory.newPullParser();
		        // With namespace processing off, prefixed tags such as "itunes:image" and
		        // "media:content" come through as literal names, which is what the string
		        // comparisons below rely on.
		        xrp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        xrp.setInput(new StringReader(parseFeed));
		        int eventType = xrp.getEventType();
		        // lastName holds the previous event's tag name; text events have a null name, so
		        // text is stored under the start tag just before it. For <title>Song</title>
		        // inside an item: START_TAG sets lastName to "title", TEXT puts "title" to "Song",
		        // then lastName becomes null.
		        String name, lastName = "";
		        
		        while(eventType != XmlPullParser.END_DOCUMENT)
		        {
		        	name = xrp.getName();
		        	switch(eventType)
		        	{
		        		case XmlPullParser.START_DOCUMENT:
		        			// The list is created at the start of the document, so a null list
		        			// returned from here means parsing never began.
		        			items = new ArrayList<Map<String, String>>();
		        			break;
		        		case XmlPullParser.START_TAG:
		        			// Check for attributes
		        			if(currentItem != null)
		        			{
		        				// Attributes of tags inside an item are stored as "tag:attribute";
		        				// <itunes:image href="x"/> becomes the key "itunes:image:href",
		        				// which setFeedItems reads.
		        				for(int a=0;a<xrp.getAttributeCount();++a)
		        				{
		        					String attrib = xrp.getAttributeName(a);
		        					String text = xrp.getAttributeValue(null, attrib);
		        					currentItem.put(name+":"+attrib, text);
		        				}
		        			}
		        			
		        			// Check for album title
		        			if(title.equals("") && name.equalsIgnoreCase("title") && currentItem == null)
		        			{
		        				title = xrp.nextText();
		        			}
		        			
		        			// Check for album image
        					if(name.equalsIgnoreCase("itunes:image") && currentItem == null)
        					{
        						// A channel-level itunes:image supplies the default artwork; a
        						// "1400x1400" in its URL is swapped for "320x240".
        						String sImageTemp = xrp.getAttributeValue(null, "href");
        						if(sImageTemp != null)
        						{
        							sImageTemp = sImageTemp.replace("1400x1400", "320x240");
        							feedImageURL = sImageTemp;
        						}
        					}
		        			
		        			// Check for new item
		        			if(name.equalsIgnoreCase("item") && currentItem == null)
		        			{
		        				// A new map starts only when no item is open, so an <item> nested
		        				// inside another item does not start a separate entry.
		        				currentItem = new HashMap<String, String>();
		        			}
		        			
		        			// Look for MediaURL as single attribute
		        			if(currentItem != null && name.equalsIgnoreCase("media:content") &&
		        					!currentItem.containsKey("media:url"))
		        			{
		        				// Whichever of media:content or enclosure appears first supplies
		        				// media:url; the containsKey check keeps the later one from
		        				// replacing it.
		        				currentItem.put("media:url", xrp.getAttributeValue(null, "url"));
		        				Log.v(getClass().getSimpleName(),"Media URL: "+xrp.getAttributeValue(null, "url"));
		        			}
		        			
		        			// Look for MediaURL as single attribute
		        			if(currentItem != null && name.equalsIgnoreCase("enclosure") &&
		        					!currentItem.containsKey("media:url"))
		        			{
		        				currentItem.put("media:url", xrp.getAttributeValue(null, "url"));
		        				Log.v(getClass().getSimpleName(),"Media URL: "+xrp.getAttributeValue(null, "url"));
		        			}
		        			break;
		        		case XmlPullParser.END_TAG:
		        			// Check for attributes
		        			if(currentItem != null)
		        			{
		        				for(int a=0;a<xrp.getAttributeCount();++a)
		        				{
		        					String attrib = xrp.getAttributeName(a);
		        					String text = xrp.getAttributeValue(null, attrib);
		        					currentItem.put(lastName+":"+attrib, text);
		        				}
		        			}
		        			
		        			// Check if item is done
		        			if(name.equalsIgnoreCase("item") && currentItem != null)
		        			{
		        				// Add to list
		        				if(currentItem.containsKey("media:url"))
		        				{
		        					if (items != null) {
		        						items.add(currentItem);
		        					}
		        				}
		        				currentItem = null;
		        			}		        			
		        			break;
		        		case XmlPullParser.TEXT:
		        			if (lastName != null)
		        			{
		        				// Add this to the Map
		        				if (currentItem != null && !xrp.isWhitespace())
		        				{
		        					currentItem.put(lastName, xrp.getText());
		        				}
		        			}
		        			break;
		        	}
		        	lastName = name;
		        	eventType = xrp.next();
		        }
		        
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
			return items;                           
        }

    	@Override  
        protected void onPostExecute(List<Map<String, String>> items) {
    		// A null list, from a failed download or parse, is passed on and setFeedItems reports
    		// the error.
    		activity.setFeedItems(items, feedImageURL, mFeedType);			
    		
        	if(title == null || title.equals(""))
        		title = getResources().getString(R.string.app_name);
    		// "My Show | Blog Talk Radio Feed" becomes "My Show " with its trailing space kept.
    		title = title.replace("| Blog Talk Radio Feed", "");
    		title = title.replace("| Spreaker", "");
    		activity.setFeedTitle(title);
        }
    }
    
    /**
     * Caches the items in the slot that matches the account type, starts the feed image download,
     * and converts each item map into the title, image URL and duration arrays for the adapter.
     */
    public void setFeedItems(List<Map<String, String>> items, String feedImageURL, AccountType acctType)
    {
    	if(items != null)
		{
    		/* Store the items for later use */
			if (acctType == AccountType.AT_MUSICFEED2) {
				FeedAccount.getInstance().setFeedItems2(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			} else {
				FeedAccount.getInstance().setFeedItems(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			}

            ImageView albumImage = (ImageView)findViewById(R.id.feedImageView);
			// The image is applied only when a bitmap arrives, squared at the view's measured
			// height without using the cached static height.
			new DownloadImageTask(albumImage, new DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
					if(bitmap != null)
					{
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(ScaleType.FIT_XY);
						int height = imageView.getMeasuredHeight();
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(height,height));
					}
				}
			}).execute(feedImageURL);
            
            // Create list and arrays to store data
            
            int len = items.size();
            String[] titleArray = new String[len];
            String[] imageURLArray = new String[len];
            String[] timeTextArray = new String[len];

            // Used for durations written as hours, minutes and seconds.
            SimpleDateFormat readFormat = new SimpleDateFormat("HH:mm:ss");
            
	        // used to store name value pairs for item
	    	Map<String, String> item;
	        	
        	for(int n = 0; n < len; ++n)
        	{
        		item = items.get(n);

        		titleArray[n] = item.get("title");
        		
        		// An item's own itunes:image attribute wins; otherwise the channel image is used,
        		// and a row with neither keeps a null URL.
        		String sImageTemp = item.get("itunes:image:href");
        		if(sImageTemp == null)
        			sImageTemp = feedImageURL;
        		if(sImageTemp != null)
        		{
        			/* Need to resize for performance reasons */
        			sImageTemp = sImageTemp.replace("1400x1400", "320x240");
        			imageURLArray[n] = sImageTemp;
        		}
        		
        		try
				{
        			String duration = item.get("itunes:duration");
    				if(duration != null)
    				{
	    				// The duration format is chosen from the text of FeedAccount's feed URL:
	    				// URLs containing "podomatic" or "spreaker" give plain seconds. "215"
	    				// gives 3 minutes and 215 minus 180, so 35 seconds, and the text "3:35"; a
	    				// non-integer such as "215.5" makes parseInt throw and the time text
	    				// becomes empty.
	    				if(FeedAccount.getInstance().getFeedURL().contains("podomatic") ||
	    						FeedAccount.getInstance().getFeedURL().contains("spreaker"))
	    				{
	    					// Duration is in seconds
	    					int iMins = Integer.parseInt(duration);
	    					iMins = iMins / 60;
	    					
	    					float fSec = Float.parseFloat(duration);
	    					fSec = Math.round(fSec - (iMins * 60));
	    					timeTextArray[n] = iMins+":"+(fSec<10 ? "0"+(int)fSec : (int)fSec);
	    				}
	    				else
	    				{
	    					// Duration is in HH:MM:SS
	    					Date date = readFormat.parse(duration);
	    					Calendar cal = Calendar.getInstance();
	    					cal.setTime(date);
	    					int sec = cal.get(Calendar.SECOND) % (60);
	    					int min = (cal.get(Calendar.MINUTE)) + (cal.get(Calendar.HOUR_OF_DAY) * 60);
	    					timeTextArray[n] = min+":"+(sec<10 ? "0"+sec : sec);
	    				}
    				}
        		} 
        		catch(Exception e)
        		{
        			// A duration that fails to parse shows as empty; an item with no
        			// itunes:duration keeps a null entry.
        			timeTextArray[n] = "";
				}
        	}
        	
    		MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
    		ListView list = (ListView)findViewById(R.id.musicListView);
    		list.setAdapter(adapter);
    		list.setOnItemClickListener(this);
    		
    		loadingDialog.dismiss();
    		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
    		mPullToRefreshLayout.setRefreshComplete();
		}
		else
		{
    		// Show alert explaining the tracks could not be retrieved
    		final MusicListingActivity activity = this;
    		activity.runOnUiThread(new Runnable() {
    	        public void run() {
    	        	// All code to run on the UI thread goes here
    	        	new AlertDialog.Builder(activity)
	                    .setTitle("Error")
	                    .setMessage("Failed to retrieve tracks. Please try again later.")
	                    .setPositiveButton("OK", null)
	                    .show();
    	        	loadingDialog.dismiss();
    	        	PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
    	    		mPullToRefreshLayout.setRefreshComplete();
    	        }
    	    });
		}
    }
        
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
    	
    	// The player reads the source from the shared FeedAccount singleton, so this screen's type
    	// and URL are written back there before it starts.
    	if(mFeedType == AccountType.AT_SOUNDCLOUD)
    	{
    		Log.i(getClass().getSimpleName(),"Feed Account Reset (if): "+mFeedType);
    		FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
    	}
    	else if(mFeedType == AccountType.AT_MUSICFEED2)
    	{
    		Log.i(getClass().getSimpleName(),"Feed Account Reset (else): "+mFeedType);
    		FeedAccount.getInstance().setAcctType(mFeedType);
    		FeedAccount.getInstance().setFeedURL(mFeedURL);
    	}
    	else
    	{
    		Log.i(getClass().getSimpleName(),"Feed Account Reset (else): "+mFeedType);
    		FeedAccount.getInstance().setAcctType(mFeedType);
    		FeedAccount.getInstance().setFeedURL(mFeedURL);
    	}
    	// Set the selected item in the Track List Array
    	FeedAccount.getInstance().setSelectionIndex(position);
    	
    	// Launch new activity
		startActivity(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack",mBackButton));
	}
    
    /**
     * The three arrays must have the same length; getCount uses the title array's length.
     */
    public class MusicListingRowAdapter extends BaseAdapter {
    	private Activity activity;
    	private String[] titleArray;
    	private String[] imageURLArray;
    	private String[] timeTextArray;
    	
		public MusicListingRowAdapter(Activity a, String[] titles, String[] imageURLs, String[] time) {
			activity = a;
			titleArray = titles;
			imageURLArray = imageURLs;
			timeTextArray = time;
			// The inflater is created once for this screen, by its first adapter.
			if(inflater==null)
	            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public int getCount() {
			return titleArray.length;
		}

		@Override
		public Object getItem(int position) {
			// The item is just the boxed position, matching getItemId.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
	        // A recycled row view is reused and only its contents are replaced.
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.music_listing_row, null);
	        
		    // Set Title
	        TextView tv;		    
	        tv = (TextView)vi.findViewById(R.id.titleTextView);
			tv.setText(titleArray[position]);
			
			// Set default image
	        ImageView albumImage = (ImageView)vi.findViewById(R.id.albumImageView);
	        // Resetting to the default artwork first keeps a recycled row from showing the
	        // previous row's image while the new one downloads.
	        albumImage.setImageResource(R.drawable.default_album);
	        
	        // Set Time
	        TextView timeTextView = (TextView)vi.findViewById(R.id.timeTextView);
	        timeTextView.setText(timeTextArray[position]);
			 
	        // Download Image
	        if(imageURLArray[position] == null || imageURLArray[position].equals("null"))
				imageURLArray[position] = mArtistImageURL;
			// A new download starts each time a row is bound, including when the same row scrolls
			// back into view.
			new DownloadImageTask(albumImage).execute(imageURLArray[position]);

	        return vi;
		}
    }
    
    /**
     * Static, so it keeps no reference to the activity and reports only through its delegate.
     * resolveError runs on the worker thread when an IOException occurs; a non-null result reaches
     * resolveResult on the UI thread through onPostExecute.
     */
    public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {
        /**
         * Delegate interface for responses
         */
    	private SoundCloudAPIResolveDelegate delegate;
                
        /**
         * Constructor
         */
    	public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate)
        {
        	this.delegate = delegate;
        }
        
    	@Override
    	protected Long doInBackground(String... params) {
    		try {
				return FeedAccount.getInstance().preformResolve(params[0]);
			} catch (IOException e) {
				delegate.resolveError(e);
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Long res)
        {
    		// On an IOException doInBackground returns null after calling resolveError, so this
    		// check keeps resolveResult from running as well.
    		if (res != null) {
    			delegate.resolveResult(res);
    		}
        }
    	
    	public interface SoundCloudAPIResolveDelegate {
            /**
             * Request completed
             */
            public void resolveResult(long idNum);
            
            /**
             * A problem occured
             */
            public void resolveError(Exception error);
        }        
    }
    
    /**
     * The API path is fixed at construction and the execute arguments are ignored; requestError
     * runs on the worker thread, requestResult on the UI thread.
     */
    public static class SoudCloudAPITask extends AsyncTask<String, Void, String> {
    	private String request;
        /**
         * Delegate interface for responses
         */
    	private SoundCloudAPIDelegate delegate;
       
        /**
         * Constructor
         */
    	public SoudCloudAPITask(String request, SoundCloudAPIDelegate delegate)
        {
    		this.request = request;
        	this.delegate = delegate;
        }
        
    	@Override
    	protected String doInBackground(String... params) {
    		try {
				return FeedAccount.getInstance().preformRequest(request);
			} catch (IOException e) {
				delegate.requestError(e);
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(String res)
        {
    		if (res != null)
    		{
    			delegate.requestResult(res);
    		}
        }
    	
    	public interface SoundCloudAPIDelegate {
            /**
             * Request completed
             */
            public void requestResult(String res);
            
            /**
             * A problem occured
             */
            public void requestError(Exception error);
        }        
    }
    
    /**
     * Produces the URL of a newer header image, or null when none is needed or the check fails,
     * and onPostExecute downloads and caches that image.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		private MusicListingActivity activity;

		public RefreshHeaderTask(MusicListingActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... url) {
			Log.v(getClass().getSimpleName(), "Music sHeaderDate: "+FeedAccount.getHeaderDate());
			Log.v(getClass().getSimpleName(), "Music sHeaderURL: "+FeedAccount.getHeaderURL());
			
			// When both a stored header date and URL exist, only the date is compared; otherwise
			// the header XML is downloaded and parsed. onRefreshStarted clears the date to force
			// the download path.
			if(!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase(""))
			{		
				Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
				try {
					if(FeedAccount.getInstance().shouldUpdateHeader(activity,
							FeedAccount.getHeaderDate()))
					{
						Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
			}
			else
			{
				String urlString = FeedAccount.getInstance().refreshHeaderURL();
				Log.v(getClass().getSimpleName(), "refreshCheckURL: "+urlString);
			    
			    // Download the header xml
			    String feed = "";			    
			    InputStream is = null;
			    
			    if(urlString != null)
			    {
				    try
					{
			            URL headerUrl = new URL(urlString);
			            URLConnection con = headerUrl.openConnection();
			            // Both timeouts are 20 seconds, that is 20000 milliseconds.
			            con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			            con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			            is = con.getInputStream();
			            
			            // Read the data
			            String str;		
			    		BufferedReader in = new BufferedReader(new InputStreamReader(is));  
			    		while ((str = in.readLine()) != null)
			    		    feed += str;
			    		in.close(); 		
			    		
			    		// Parse the header to get the link to the most recent version
	    				return parseHeaderURL(feed);
			    }
			    catch (Exception e) {
			    	e.printStackTrace();
				} finally {
					if(is != null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			    }
			}
			
			return null;
		}
		
		// Get the header url from the XML feed
		private String parseHeaderURL(String feed) throws Exception
		{	     
		    Log.v(getClass().getSimpleName(),"parseHeaderURL");
		            
		    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = xmlFactoryObject.newPullParser();
		    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    xpp.setInput(new StringReader( feed ));
		    int eventType = xpp.getEventType();
		    
	    	String name = "";
		    while(eventType != XmlPullParser.END_DOCUMENT)
		    {	          
		    	// Keep the last tag name so text events can be matched to their tag
		    	if(xpp.getName() != null)
		    		name = xpp.getName();
		        if(eventType == XmlPullParser.START_TAG) {
		        	if(name.equalsIgnoreCase("musicheader")) {
		        		for(int a=0;a<xpp.getAttributeCount();++a)
		        		{
		        			String attrib = xpp.getAttributeName(a);
		        			if(attrib.equalsIgnoreCase("lastupdate")) {
				        		String text = xpp.getAttributeValue(null, attrib);
				        		if(!FeedAccount.getInstance().shouldUpdateHeader(activity, text)) {
				        			Log.v(getClass().getSimpleName(),"Checked Header Date.  No need to update");
				        			return null;
				        		}
		        			}
		        		}
		        	}			        			
		        } else if(eventType == XmlPullParser.TEXT) {
        			if (name.equalsIgnoreCase("musicheader")) {
        				if (!xpp.isWhitespace()) {
        					Log.v(getClass().getSimpleName(),"More recent header available.  Update It.");
        					return xpp.getText();
        				}
        			}
		        }
		        eventType = xpp.next();
		    }
		    Log.v(getClass().getSimpleName(),"Reached End of Document so Return");
		    return null;
		}
		 
		@Override
		protected void onPostExecute(String url) {
			// With no URL the current header stays (the drawable or the cached file) and only the
			// spinner is hidden.
			if(url == null)
			{
				// Get reference to spinner in Logo ImageView parent
				View parent = (View) findViewById(R.id.logoImageView).getParent();
				if(parent != null)
				{
					ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
					if(spinner != null)
						spinner.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// The image is downloaded from the returned URL into the logo's view; a null
				// bitmap only hides the spinner, while a bitmap is cached to disk before the
				// spinner is hidden.
				new DownloadImageTask((ImageView)activity.findViewById(R.id.logoImageView), new DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
						// Get reference to spinner in Logo ImageView parent
						View parent = (View) findViewById(R.id.logoImageView).getParent();
						if(bitmap == null)
						{
							if(parent != null)
							{
								ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
								if(spinner != null)
									spinner.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							// Store the image
							File headerImageFile = new File(FeedAccount.getInstance().getSaveFileDir(),
									"feed_header_music.jpg");
							// The old file is removed first, then the bitmap is written as JPEG at
							// quality 100 under the name onCreate reads.
							if(headerImageFile.exists())
								headerImageFile.delete();
							
							FileOutputStream out = null;
							try {
							       out = new FileOutputStream(headerImageFile);
							       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							       out.flush();
							} catch (Exception e) {
							       e.printStackTrace();
							} finally {
							       try{
							           if (out != null)
							               out.close();
							       } catch(IOException e) {
							           e.printStackTrace();
							       }
							}
							
							if(parent != null)
							{
								ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
								if(spinner != null)
									spinner.setVisibility(View.INVISIBLE);
							}
						}
					}
				}).execute(url);
			}
		}
	}
}
