package com.wellalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton built eagerly at class load, holding the state of the photos tab
 * (account, albums, selection) and the image cache every DownloadImageTask in the app shares.
 */
public class FeedAccountPhotos {
	private static FeedAccountPhotos ourInstance = new FeedAccountPhotos();

	/**
	 * The header date and URL are static like the videos ones; both start as empty strings.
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

	private String aid = "";
	private String userid = "";
	private String username = "";
	private String instagram = "";
	/**
	 * Time of the last successful album download, "M/d/yyyy h:mm:ss aa", or null when unknown.
	 */
	private String lastUpdate = null;

	/**
	 * Unbounded cache keyed by image URL, shared by every screen through DownloadImageTask.
	 */
	private HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();

	private List<Album> albums;
	private int currentAlbumIndex = 0;
	private int currentPhotoIndex = 0;

	private String saveFileDir;

	public static FeedAccountPhotos getInstance() {
		return ourInstance;
	}

	private FeedAccountPhotos() {
	}

	/**
	 * With userid "12" and username "bob" the owner's albums are "xml/photos/12-bob.xml".
	 */
	public String defaultAlbumXMLURL(){
		return "http://www.music-feeds.example/xml/photos/" + userid + "-" + username + ".xml?aid=" + aid;
	}

	public String defaultInstagramURL(){
		return "http://www.music-feeds.example/xml/instagram/" + encode(instagram) + ".xml";
	}

	/**
	 * The server answers "1" when the albums changed since lastUpdate. Null (always download) when
	 * no download time is known yet.
	 */
	public String refreshCheckURL(){
		if(lastUpdate == null)
			return null;
		return "http://www.music-feeds.example/api/photosupdated.php?aid=" + aid + "&userid=" + userid
				+ "&username=" + username + "&lastupdate=" + encode(lastUpdate);
	}

	/**
	 * The same per-account header file the videos tab reads; photos use its photosheader element.
	 */
	public String refreshHeaderURL(){
		return "http://www.music-feeds.example/xml/blogs/" + userid + "-" + username + ".xml";
	}

	/**
	 * Base of the owner's photo files: a PIC's dir and url give the full-size file, its thumbs
	 * folder the thumbnail.
	 */
	public static String photoBaseURL(){
		return "http://www.music-feeds.example/photos/";
	}

	private static String encode(String s){
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public void cacheImage(String url, Bitmap bm){
		imageCacheMap.put(url, bm);
	}
	public Bitmap getImage(String url){
		return imageCacheMap.get(url);
	}

	public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException {
		return shouldUpdateHeader(context, "lastheaderupdatephotos", newLastUpdate);
	}

	/**
	 * The videos header's rule under another preference key (photos and music each have their
	 * own): the first value always counts, later ones only when strictly later, and a counted
	 * value is stored.
	 */
	static boolean shouldUpdateHeader(Context context, String key, String newLastUpdate) {
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String storedLastUpdate = preferences.getString(key, "none");
		Log.v(FeedAccountPhotos.class.getSimpleName(), "Compare Dates.  Stored = " + storedLastUpdate + ". New = " + newLastUpdate);
		if(!storedLastUpdate.equalsIgnoreCase("none")){
			// The stored value's length picks the format for both values, as for videos, with
			// English AM/PM whatever the device's language.
			SimpleDateFormat dateFormat = new SimpleDateFormat(storedLastUpdate.length() > 10 ? "M/d/yyyy h:mm:ss aa" : "M/d/yyyy", Locale.US);
			dateFormat.setLenient(false);
			try {
				Date dStoredDate = dateFormat.parse(storedLastUpdate);
				Date dNewDate = dateFormat.parse(newLastUpdate);
				if(!dNewDate.after(dStoredDate))
					return false;
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		}
		preferences.edit().putString(key, newLastUpdate).commit();
		return true;
	}

	/**
	 * Keeps the download time; with a context it is also stored as "lastUpdate" in
	 * "MyPreferences", where MainActivity reads it back at start-up.
	 */
	public void setLastUpdate(String lastUpdate, Context context){
		this.lastUpdate = lastUpdate;
		if(context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
			editor.putString("lastUpdate", lastUpdate);
			editor.commit();
		}
	}

	public List<Album.Photo> getCurrentAlbumPhotos(){
		return albums.get(currentAlbumIndex).photoList;
	}

	public String getSaveFileDir() {
		return saveFileDir;
	}
	public String getInstagram() {
		return instagram;
	}
	public List<Album> getAlbums() {
		return albums;
	}
	public int getCurrentAlbumIndex() {
		return currentAlbumIndex;
	}
	public int getCurrentPhotoIndex() {
		return currentPhotoIndex;
	}

	public void setSaveFileDir(String file){
		saveFileDir = file;
		new File(file).mkdirs();
	}
	public void setAID(String aid) {
		this.aid = aid;
	}
	public void setUserID(String userid) {
		this.userid = userid;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}
	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}
	public void setCurrentAlbumIndex(int currentAlbumIndex) {
		this.currentAlbumIndex = currentAlbumIndex;
	}
	public void setCurrentPhotoIndex(int currentPhotoIndex) {
		this.currentPhotoIndex = currentPhotoIndex;
	}
}
