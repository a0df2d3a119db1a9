/*
 * Holds the state shared by the video screens in one process-wide instance: account identity, the
 * YouTube user or playlist, the parsed feed arrays, the current selection and a bitmap cache, all
 * set and read through plain accessors. Its URL builders turn that state into feed, playlist and
 * thumbnail addresses, and youtubeIDFromURL pulls a video id out of a watch link.
 * shouldUpdateHeader keeps the last header date in the "MyPreferences" store and reports whether a
 * newly fetched date is later, so callers can refetch the header only when it changed.
 */
package com.wellalor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccountVideos {
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares
	 * these fields.
	 */
	private static FeedAccountVideos ourInstance = new FeedAccountVideos();

	/**
	 * Header date and URL are static, unlike the other fields, so they are read and written
	 * without going through getInstance.
	 */
	private static String sHeaderDate = "";
	private static String sHeaderURL = "";

	public static void setHeaderDate(String sDate){
		sHeaderDate = sDate;
	}
	public static String getHeaderDate(){
		return sHeaderDate;
	}
	public static void setHeaderURL(String sURL){
		sHeaderURL = sURL;
	}
	public static String getHeaderURL(){
		return sHeaderURL;
	}

	private String userid = "";
	private String username = "";
	private String youtube = "";
	private String channelID = "";
	private String channelName = "";
	private boolean bShowHeader = true;
	private String playlistId = "";

	/**
	 * Keyed by image URL; cacheImage overwrites any entry already stored for the same URL, and
	 * getImage returns null on a miss.
	 */
	private HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();

	private List<Map<String, String>> feedItems;
	private String[] videoIDArray = null;
	private String[] descriptionArray;
	private String[] titleArray;
	/**
	 * Stays -1 until setSelectionIndex is called.
	 */
	private int selectionIndex = -1;
	private boolean firstLoad = true;
	
	private String saveFileDir;
	
	private Context baseContext;
	private PendingIntent crashIntent;

	public static FeedAccountVideos getInstance() {
		return ourInstance;
	}

	private FeedAccountVideos() {
	}
	
	public String youtubeRSSURL(){
        // Strips "channel/" from the stored field itself, so later getYoutube calls also return
        // the stripped value; for "channel/abc" the URL contains ".../users/abc/uploads?...".
        youtube = youtube.replace("channel/", "");
        return "http://gdata.youtube.com/feeds/base/users/" + youtube + "/uploads?max-results=20&alt=rss&v=2";
    }
	
	public String youtubeJSONURL(){
        // Requests up to 50 snippet items for the playlist set by setPlaylistId; an empty
        // playlistId leaves the parameter blank.
        return "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&key=YOUR_API_KEY&playlistId=" + playlistId;
    }
	
	public String youtubeIDFromURL(String url){
		 // Example: ".../watch?v=abc123&feature=share" finds "v=", then the "&" after it, and
		 // returns "abc123"; null comes back when "v=" is absent or at position 0, or when no "&"
		 // follows it.
		 int vIndex = url.indexOf("v=");
	     if (vIndex > 0)
	     {
	         int ampIndex = url.indexOf("&", vIndex);
	         if (ampIndex > 0)
	         {
	             return url.substring(vIndex + 2, ampIndex);
	         }
	     }
	     return null;
	}
	
	public String youtubeThumbnailURL(String ytID){
        return "http://i1.ytimg.com/vi/" + ytID + "/default.jpg";
	}
	
	public String youtubeLargeThumbnailURL(String ytID){
        return "http://i1.ytimg.com/vi/" + ytID + "/0.jpg";
	}
	
	public String refreshHeaderURL(){
		//Header xml file is chosen by the account's user id and username
		return "http://www.music-feeds.example/xml/blogs/" + userid + "-" + username + ".xml";
	}
	public void cacheImage(String url, Bitmap bm){
		imageCacheMap.put(url, bm);
	}
	public Bitmap getImage(String url){
		return imageCacheMap.get(url);
	}
	
	public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException {
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// "none" marks a first run, when no header date has been stored yet.
		String storedLastUpdate = preferences.getString("lastheaderupdatevideos", "none"); 
		// On a first run the new date is stored and true is returned without any parsing, so any
		// string is accepted then.
		if(storedLastUpdate.equalsIgnoreCase("none")){
			try{
				SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("lastheaderupdatevideos", newLastUpdate);
			    editor.commit();
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}

		// use DateFormat to compare two dates
		// The header dates are written with English AM/PM, whatever the device's language.
		SimpleDateFormat dateFormatLong = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
		dateFormatLong.setLenient(false);
		// Parsing is strict in both formats, so a date like "13/40/2014" throws instead of rolling
		// over into a later month.
		SimpleDateFormat dateFormatShort = new SimpleDateFormat("M/d/yyyy");
		dateFormatShort.setLenient(false);
		
		Date dStoredDate;
		Date dNewDate;

		Log.v(this.getClass().getSimpleName(), "Compare Dates.  Stored = " + storedLastUpdate + ". New = " + newLastUpdate);

		try {
			// The stored value's length picks the format for both dates: "3/5/2014" (8 chars)
			// selects M/d/yyyy, "3/5/2014 1:02:03 PM" the long form. With a long stored date a
			// short new date fails to parse; with a short stored date only the leading date part
			// of a long new value is read.
			if(storedLastUpdate.length() > 10){
				dStoredDate = dateFormatLong.parse(storedLastUpdate);
			}else{
				dStoredDate = dateFormatShort.parse(storedLastUpdate);
			}
			if(storedLastUpdate.length() > 10){
				dNewDate = dateFormatLong.parse(newLastUpdate);
			}else{
				dNewDate = dateFormatShort.parse(newLastUpdate);
			}
			// Only a strictly later date counts; an equal date falls through to false and the
			// stored value is kept.
			if(dNewDate.after(dStoredDate)){
				try{
					SharedPreferences.Editor editor = preferences.edit();
				    editor.putString("lastheaderupdatevideos", newLastUpdate);
				    editor.commit();
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getSaveFileDir() {
		return saveFileDir;
	}
	public String getYoutube() {
		return youtube;
	}
	public String getChannelID() {
		return channelID;
	}
	public String getChannelName() {
		return channelName;
	}
	public String[] getVideoIDArray() {
		return videoIDArray;
	}
	public String[] getDescriptionArray() {
		return descriptionArray;
	}
	public String[] getTitleArray() {
		return titleArray;
	}
	public List<Map<String, String>> getFeedItems() {
		return feedItems;
	}
	public int getSelectionIndex() {
		return selectionIndex;
	}
	public boolean getFirstLoad() {
		return firstLoad;
	}
	public Context getBaseContext() {
		return baseContext;
	}
	public PendingIntent getCrashIntent() {
		return crashIntent;
	}
	public boolean showHeader() {
		return bShowHeader;
	}
	public String getPlaylistId(){
		return playlistId;
	}

	public void setSaveFileDir(String file){
		saveFileDir = file;
	}
	public void setYoutube(String youtube){
		this.youtube = youtube;
	}
	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}
	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}
	public void setVideoIDArray(String[] videoIDArray) {
		this.videoIDArray = videoIDArray;
	}
	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
	}
	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}
	public void setFirstLoad(boolean first) {
		this.firstLoad = first;
	}
	public void setBaseContext(Context c) {
		this.baseContext = c;
	}
	public void setCrashIntent(PendingIntent i) {
		this.crashIntent = i;
	}
	public void setUserID(String userid) {
		this.userid = userid;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setShowHeader(boolean bShowHeader) {
		this.bShowHeader = bShowHeader;
	}
	public void setPlaylistId(String playlistId){
		this.playlistId = playlistId;
	}
}
