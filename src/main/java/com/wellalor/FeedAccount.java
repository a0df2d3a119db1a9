package com.wellalor;

import android.content.Context;
import android.util.Log;

import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton built eagerly at class load, holding the state of the music tabs
 * (account type, feeds, SoundCloud session and tracks, selection); every screen that calls
 * getInstance sees and changes the same fields.
 */
public class FeedAccount {
	private static FeedAccount ourInstance = new FeedAccount();

	/**
	 * Where the music comes from; null until a source is found.
	 */
	public enum AccountType {
		AT_SOUNDCLOUD, AT_BLOGTALK, AT_MUSICFEED, AT_MUSICFEED2, AT_LISTENLIVE
	}

	/* SoundCloud application credentials */
	private static final String SC_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String SC_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * The header date and URL are static, so they stay shared even apart from the singleton
	 * instance; both start as empty strings, not null.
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

	private AccountType acctType = null;
	private String feedURL = "";
	private String feedURL2 = "";
	private String feedTitle;
	private String feedImageURL;
	private List<Map<String, String>> feedItems;
	private List<Map<String, String>> feedItems2;

	private ApiWrapper scWrapper;
	private Token scToken;
	private String scTrackListURL;
	private JSONArray scTrackArray;

	/**
	 * A value of -1 means no item is selected yet.
	 */
	private int selectionIndex = -1;

	private String saveFileDir;

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private FeedAccount() {
	}

	/**
	 * Header xml file is chosen by the account's user id and username, as for the other tabs.
	 */
	public String refreshHeaderURL(){
		return "http://www.music-feeds.example/xml/blogs/" + userid + "-" + username + ".xml";
	}

	/**
	 * Obtains a token with the application's client credentials and keeps it (getScToken).
	 */
	public void loginSoundCloud() throws IOException {
		scWrapper = new ApiWrapper(SC_CLIENT_ID, SC_CLIENT_SECRET, null, null);
		scToken = scWrapper.clientCredentials();
		// clientCredentials does not keep the token in the wrapper itself
		scWrapper.setToken(scToken);
		Log.v(this.getClass().getSimpleName(), "SoundCloud token: " + scToken);
	}

	private ApiWrapper wrapper() {
		if(scWrapper == null)
			scWrapper = new ApiWrapper(SC_CLIENT_ID, SC_CLIENT_SECRET, null, scToken);
		return scWrapper;
	}

	/**
	 * Resolves a SoundCloud page URL (e.g. http://soundcloud.com/user) to its numeric id.
	 */
	public long preformResolve(String url) throws IOException {
		return wrapper().resolve(url);
	}

	/**
	 * GETs an API resource such as "/users/123/tracks" and returns the response body.
	 */
	public String preformRequest(String resource) throws IOException {
		HttpResponse resp = wrapper().get(Request.to(resource));
		if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("Request " + resource + " failed: " + resp.getStatusLine());
		return Http.getString(resp);
	}

	/**
	 * Resolves a track's stream_url to the location of the audio.
	 */
	public Stream preformStreamResolve(String url) throws IOException {
		return wrapper().resolveStreamUrl(url, false);
	}

	/**
	 * Returns true when the header should be refreshed and records newLastUpdate as the stored
	 * date. The first call, with nothing stored, always returns true. Later calls return true only
	 * if the new date is strictly later than the stored one.
	 */
	public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException {
		return FeedAccountPhotos.shouldUpdateHeader(context, "lastheaderupdatemusic", newLastUpdate);
	}

	public String getSaveFileDir() {
		return saveFileDir;
	}
	public AccountType getAcctType() {
		return acctType;
	}
	public String getFeedURL() {
		return feedURL;
	}
	public String getFeedURL2() {
		return feedURL2;
	}
	public String getFeedTitle() {
		return feedTitle;
	}
	public String getFeedImageURL() {
		return feedImageURL;
	}
	public List<Map<String, String>> getFeedItems() {
		return feedItems;
	}
	public List<Map<String, String>> getFeedItems2() {
		return feedItems2;
	}
	public Token getScToken() {
		return scToken;
	}
	public String getScTrackListURL() {
		return scTrackListURL;
	}
	public JSONArray getScTrackArray() {
		return scTrackArray;
	}
	public int getSelectionIndex() {
		return selectionIndex;
	}

	/**
	 * The folder is created here, so the header image can be saved into it.
	 */
	public void setSaveFileDir(String file){
		saveFileDir = file;
		new File(file).mkdirs();
	}
	public void setAcctType(AccountType acctType) {
		this.acctType = acctType;
	}
	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}
	public void setFeedURL2(String feedURL2) {
		this.feedURL2 = feedURL2;
	}
	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}
	public void setFeedImageURL(String feedImageURL) {
		this.feedImageURL = feedImageURL;
	}
	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}
	public void setFeedItems2(List<Map<String, String>> feedItems2) {
		this.feedItems2 = feedItems2;
	}
	public void setScTrackListURL(String scTrackListURL) {
		this.scTrackListURL = scTrackListURL;
	}
	public void setScTrackArray(JSONArray scTrackArray) {
		this.scTrackArray = scTrackArray;
	}
	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}
	public void setBVUserID(String userid) {
		this.userid = userid;
	}
	public void setBVUsername(String username) {
		this.username = username;
	}
}
