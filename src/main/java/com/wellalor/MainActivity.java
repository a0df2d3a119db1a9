/*
 * Builds the app's tab bar at startup: the Main tab always, then each optional tab only when its
 * string resource flag is "Y" (or, for the listen-live tab, when the listenlive string is
 * non-empty), in the order the code adds them. Before their tabs are added, the photos, videos and
 * music feeds each get a cache directory under the app's files directory through their shared
 * singletons. Tab labels are then resized or recoloured, and back presses send the whole task to
 * the background instead of closing it.
 */
package com.wellalor;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Kept as a field so onCreate can add tabs and then style their labels once all are added.
	 */
	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabview);
	    
		TabHost.TabSpec spec;
		Intent intent;
	
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		
		intent = new Intent(this, WellaLorAndroidMain.class);
		spec = tabHost.newTabSpec("Main");
		spec.setIndicator(getResources().getString(R.string.tabMain));
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		if(getResources().getString(R.string.bVideoLive).equals("Y")){
			spec = tabHost.newTabSpec("LiveVideo");
			spec.setIndicator(getResources().getString(R.string.VideoLiveName));
			Intent in = new Intent(this, VideoStreamingActivity.class);
			spec.setContent(in);
			tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bAudioLive).equals("Y")){
			spec = tabHost.newTabSpec("LiveAudio");
			spec.setIndicator("Live");
			Intent in = new Intent(this, AudioStreamingActivity.class);
			spec.setContent(in);
			tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bPhotosTab).equals("Y")){
			SharedPreferences preferences = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			// Null when nothing has been stored yet; it is passed on unchanged.
			String storedLastUpdate = preferences.getString("lastUpdate", null); 
			Log.v(this.getClass().getSimpleName(), "storedLastUpdate: " + storedLastUpdate);

			FeedAccountPhotos.getInstance().setLastUpdate(storedLastUpdate, null);
			// Photos, videos and music all get the same "cache" path under getFilesDir.
			FeedAccountPhotos.getInstance().setSaveFileDir(this.getFilesDir().getAbsolutePath() + File.separator + "cache");
			
			Log.v(this.getClass().getSimpleName(), "Save File Dir: " + this.getFilesDir().getAbsolutePath() + File.separator + "cache");
			
			intent = new Intent(this, PhotoGalleryActivity.class);
			spec = tabHost.newTabSpec("Photos");
			spec.setIndicator(getResources().getString(R.string.tabPhotos));
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bVideosTab).equals("Y")){
			FeedAccountVideos.getInstance().setSaveFileDir(this.getFilesDir().getAbsolutePath() + File.separator + "cache");
			spec = tabHost.newTabSpec("Videos");
			spec.setIndicator(getResources().getString(R.string.tabVideos));
			// bVideoChannels chooses between a channel list and a single YouTube list behind the
			// same Videos tab.
			if(getResources().getString(R.string.bVideoChannels).equals("Y")){
				intent = new Intent(this, VideoChannelsListActivity.class);
			}else{
				intent = new Intent(this, YoutubeListActivity.class);
			}
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bMusicTab).equals("Y")){
			FeedAccount.getInstance().setSaveFileDir(this.getFilesDir().getAbsolutePath() + File.separator + "cache");
			spec = tabHost.newTabSpec("Music");
			spec.setIndicator(getResources().getString(R.string.tabMusic));
			intent = new Intent(this, MusicListingActivity.class);
			// An empty accttype selects the primary music listing; the second music tab passes its
			// type from SecondMusicTabType.
			intent.putExtra("accttype", "");
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		if(getResources().getString(R.string.bSecondMusicTab).equals("Y")){
			spec = tabHost.newTabSpec("Music2");
			spec.setIndicator(getResources().getString(R.string.SecondMusicTabName));
			intent = new Intent(this, MusicListingActivity.class);
			intent.putExtra("accttype", getResources().getString(R.string.SecondMusicTabType));
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		// Unlike the other optional tabs, this one is enabled by a non-empty listenlive string
		// rather than a "Y" flag.
		if(!getResources().getString(R.string.listenlive).equals("")){
	        spec = tabHost.newTabSpec("Live");
	        spec.setIndicator(getResources().getString(R.string.tabLive));
		    intent = new Intent(this, MusicPlayerActivity.class);
			intent.putExtra("accttype", "listenlive");
			intent.putExtra("btnBack", "");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	        spec.setContent(intent);
	        tabHost.addTab(spec);
		}
		if(getResources().getString(R.string.bRadioList).equals("Y")){
			spec = tabHost.newTabSpec("RadioList");
			// Uses the same tabLive label as the listen-live tab, so enabling both shows two tabs
			// with the same text.
			spec.setIndicator(getResources().getString(R.string.tabLive));
			Intent in = new Intent(this, RadioListActivity.class);
			spec.setContent(in);
			tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bAboutPageTab).equals("Y")){
			spec = tabHost.newTabSpec("About");
	        spec.setIndicator(getResources().getString(R.string.tabAbout));
	        intent = new Intent(this, AboutPage.class);
	        spec.setContent(intent);
	        tabHost.addTab(spec);
		}
		
		if(getResources().getString(R.string.bWebsitePageTab).equals("Y")){
	        spec = tabHost.newTabSpec("Search");
	        spec.setIndicator(getResources().getString(R.string.tabSite));
	        intent = new Intent(this, WebsitePage.class);
	        spec.setContent(intent);
	        tabHost.addTab(spec);
		}
		
		boolean bReduce = getResources().getString(R.string.bReduceTabNameSize).equals("Y");
		String sTabColor = getResources().getString(R.string.TabColor);
		// Runs after every addTab so the loop covers all tabs; an empty TabColor leaves colours
		// unchanged.
		if(bReduce || !sTabColor.equals("")){
	    	//Modify Tab Title Labels to have a smaller font and/or a custom color
	    	Log.i(this.getClass().getSimpleName(), "Number of Tabs: " + tabHost.getTabWidget().getTabCount());
	    	Log.i(this.getClass().getSimpleName(), "Reduce Size: " + bReduce);
	    	Log.i(this.getClass().getSimpleName(), "Tab Color: " + sTabColor);
	    	for(int i=0; i < tabHost.getTabWidget().getTabCount(); i++){
	    		// Relies on each tab indicator holding a TextView with id android.R.id.title, as
	    		// the default indicator built from a string does.
	    		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
	    		if(bReduce)
	    			tv.setTextSize(9);
	    		if(!sTabColor.equals(""))
	    			tv.setTextColor(Color.parseColor(sTabColor));
	    	}
		}
		
		tabHost.setOnTabChangedListener(this);
	}
	@Override
	public void onTabChanged(String tabId) {
		Log.i(this.getClass().getSimpleName(), "Tab Changed: " + tabId);
		if (tabId.equals("Listen Live")){
			
		}
	}
	@Override
	public void onBackPressed()
	{
	    Log.i(this.getClass().getSimpleName(),"onBackPressed()");
	    // Does not finish this activity, so returning to the app normally shows the tabs as they
	    // were left.
	    moveTaskToBack(true); 
	}
}
