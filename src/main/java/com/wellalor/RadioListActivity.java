/*
 * Activity that lists radio stations from an XML feed and opens the player for the one tapped.
 * onCreate builds the feed URL from resources, shows a cached copy of the feed if it can be read,
 * and otherwise downloads it with DownloadRSSTask behind a progress dialog; pull-to-refresh
 * downloads it again. parseXML turns each item element into a map, and setFeedItems copies its id,
 * name, streamurl and pic values into the FeedAccountRadio singleton's arrays before building a
 * new ListingRowAdapter. The adapter takes the arrays in its constructor, so those arrays must be
 * set first; onItemClick reads the same arrays by position.
 */
package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RadioListActivity extends SherlockActivity implements AdapterView.OnItemClickListener, OnRefreshListener {

	/**
	 * Used for both the connect and the read timeout of the feed download.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * The same name is written with openFileOutput and read with openFileInput, both in the app's
	 * files directory.
	 */
	private static final String cacheFilename = "radiolist.xml";
	/**
	 * Shared at activity level; the first adapter constructed fills it in.
	 */
	private LayoutInflater inflater = null;
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;
	private String mURL_XML;
	/**
	 * Shown before each download and dismissed in both branches of setFeedItems; not cancelable,
	 * so it stays until then.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Rows are built from array references taken at construction, so a new adapter is needed after
	 * the singleton's arrays are replaced.
	 */
	public class ListingRowAdapter extends BaseAdapter {

		private Activity activity;
		private String[] titleArray;
		private String[] imageURLArray;
		
		public ListingRowAdapter(Activity a) {
			 activity = a;
			// setFeedItems replaces these arrays with new ones, so an older adapter keeps the old
			// data.
			titleArray = FeedAccountRadio.getInstance().getTitleArray();
			imageURLArray = FeedAccountRadio.getInstance().getPicArray();
			if (inflater == null)
				inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// one row is still shown when there is no data
			return titleArray==null ? 1 : titleArray.length;
		}

		@Override
		public Object getItem(int position) {
			// The position itself is the item; callers go back to the singleton arrays with it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=null;
			try{
				// convertView is not reused, so each call inflates a new row and starts a new
				// image download.
				v = inflater.inflate(R.layout.radio_listing_row, null);
				TextView title = (TextView)v.findViewById(R.id.titleTextView);
				
				// With no data the placeholder layout replaces the row, and the title view found
				// above goes unused.
				if(titleArray==null || titleArray.length==0){
					v = inflater.inflate(R.layout.no_listing_row, null);
				}else{
					title.setText(titleArray[position]); 
				
					// Example: "a-s.jpg" becomes "a.jpg". A null pic entry throws here, and the
					// catch below returns the row with only its title set.
					String strImage=imageURLArray[position].replace("-s.jpg", ".jpg");
					ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
				
					new DownloadImageTask(thumbImageView).execute(strImage);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return v;
		}

	}

	/**
	 * Downloads, caches and parses the feed off the UI thread; any failure yields null, which
	 * setFeedItems shows as a network error.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		private RadioListActivity activity;
		
		public DownloadRSSTask (RadioListActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			String rssURL = urls[0];
			List<Map<String, String>> items = null;
			
			String feedStr = "";
			InputStream inStream = null;
			FileOutputStream outputStream = null;
			try {
				URL url = new URL(rssURL);
				
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				BufferedReader in =  new BufferedReader(new InputStreamReader(inStream));

				
		        String str;
		        // readLine drops line breaks, so lines are joined with none, unlike the cache read
		        // in onCreate, which adds "\n".
		        while ((str = in.readLine()) != null) {
		        	feedStr	+= str;
		        }
		        in.close();
			
		        // cache the downloaded feed
		        outputStream = openFileOutput(cacheFilename, Context.MODE_PRIVATE);
		        // The feed is written to the cache before it is parsed, so a body that fails to
		        // parse still replaces the cached copy.
		        outputStream.write(feedStr.getBytes());
		        outputStream.close();
		        
		        items = parseXML(feedStr);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The streams may already be closed above; these second close calls only cover
				// paths where an exception came first.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}	
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			// Runs on the UI thread, so setFeedItems can touch views.
			activity.setFeedItems(items);
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.radio_list);
	    
		mURL_XML = new String(getResources().getString(R.string.url_getRadioList));
		
		// replace changes every occurrence of the placeholder words in the resource URL.
		mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));
		
		Log.v(getClass().getSimpleName(),"Radio List RSS URL:"+mURL_XML);
		
		setTitle("Radio Stations");
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		
		// Now find the PullToRefreshLayout to setup
		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(this)
				// Mark All Children as pullable
				.allChildrenArePullable()
				// Set the OnRefreshListener
				.listener(this)
				// Set styles
				.options(Options.create().noMinimize().build())
				// Finally commit the setup to our
				// PullToRefreshLayout
				.setup(mPullToRefreshLayout);
				
		List<Map<String, String>> items = null;
		
	    // read cache
	    InputStreamReader inputStream = null;
	    boolean needToRefresh = false;
	    
	    try {
	    	// Existence is checked in FeedAccountVideos' save directory, but the file is read with
	    	// openFileInput, from the app's files directory. A refresh happens when that check
	    	// fails or the cached copy cannot be read or parsed.
	    	File fCache = new File(FeedAccountVideos.getInstance().getSaveFileDir(), cacheFilename);
	    	if (fCache.exists()) {
				inputStream = new InputStreamReader(openFileInput(cacheFilename));
				BufferedReader inputReader = new BufferedReader(inputStream);
				String inputString;
				StringBuffer stringBuffer = new StringBuffer();                                                 
				while ((inputString = inputReader.readLine()) != null) {
					stringBuffer.append(inputString + "\n");
				}
				// parse cached data
				items = parseXML(stringBuffer.toString());
				// Cached items are shown at once with no network call.
				setFeedItems(items);
	    	}
	    	else {
	    		needToRefresh = true;
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	needToRefresh = true;
	    } finally {
	    	if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
		// A download at start happens only when the cache could not be used; otherwise new data
		// comes only from pull-to-refresh.
		if (needToRefresh) {
			loadingDialog.show();

			new	DownloadRSSTask(this).execute(mURL_XML);
		}

	    mGaInstance = GoogleAnalytics.getInstance( this );
	    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Sends a screen view named after the app each time the activity becomes visible;
	    // myTracker is set at the end of onCreate, which runs first.
	    myTracker.sendView(getResources().getString(R.string.app_name));
 	}

	/**
	 * Builds one flat map per item element: text of a child element is stored under that element's
	 * name, and its attributes under "element:attribute". Example: an item holding a name element
	 * with text X and a pic element with attribute url="u" gives {"name":"X","pic:url":"u"}. A
	 * nested item element does not start a new map; malformed XML throws to the caller.
	 */
	private List<Map<String, String>> parseXML(String feedStr) 
	throws XmlPullParserException, IOException {
		List<Map<String, String>> items = null;

		// set up new instance of pull parser
	    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = pullParserFactory.newPullParser();
	    parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
	    
	    // specify input source to parser
	    parser.setInput(new StringReader(feedStr));
	               
	    // parser variables	
	    int eventType = parser.getEventType();
		Map<String, String> currentItem = null;
		// getName is null for TEXT events, so the previous event's name, kept here, is the tag
		// whose text it is.
		String lastName = "";
		String name = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			// save last element name - needed in case of text
			lastName = name;

			name = parser.getName();
			
			switch (eventType) {
				// when parser starts at new document
	            case XmlPullParser.START_DOCUMENT:
	                // initialize list of new items
	                items = new ArrayList<Map<String, String>>();
	                break;
				// when parser starts at new element
	            case XmlPullParser.START_TAG:
	                // store attributes of elements inside an item
	                if (currentItem != null) {
						for(int i=0; i<parser.getAttributeCount(); i++) {
							String attrib = parser.getAttributeName(i);
							String value = parser.getAttributeValue(null, attrib);
							
							// The item tag's own attributes are not stored, since currentItem is
							// still null when its start tag is read.
							currentItem.put(name+":"+attrib, value);
						}
					}
					// enter an item
					if (name.equalsIgnoreCase("item") && (currentItem == null)) {
	                    // The only place a map is created.
	                    currentItem = new HashMap<String, String>();
	                }
	                break; 
	            // when parser ends at element
	            case XmlPullParser.END_TAG:
	                // exit an item
					if (name.equalsIgnoreCase("item") && (currentItem != null)) {
						if (items != null) {
							// add it to list
	                        items.add(currentItem);
						}
						currentItem = null;
					}
	                break;
	            case XmlPullParser.TEXT:
	            	// Whitespace-only text is skipped; a later text with the same element name
	            	// overwrites the earlier value.
	            	if ((lastName != null) && (currentItem != null) &&
	            		(!parser.isWhitespace()))
					{
						currentItem.put(lastName, parser.getText());
					}
					break;
			}	
	        eventType = parser.next();
		}
		
		// getEventType starts at START_DOCUMENT, so a document that parses yields a list, possibly
		// empty.
		return items;
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// A pull shows the same blocking dialog as the download at start.
		loadingDialog.show();

		new	DownloadRSSTask(this).execute(mURL_XML);
	}
	
	/**
	 * On success the four singleton arrays are replaced with arrays of the item count, and keys
	 * absent from an item leave null there; on null the arrays stay as they were, so the rebuilt
	 * adapter shows the previous data or the placeholder row.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		if (items != null) {
			int numItems = items.size();
			
			// Example: 3 items give four new arrays of length 3, filled by index.
			FeedAccountRadio.getInstance().setItemIDArray(new String[numItems]);
			FeedAccountRadio.getInstance().setTitleArray(new String[numItems]);
			FeedAccountRadio.getInstance().setStreamArray(new String[numItems]);
			FeedAccountRadio.getInstance().setPicArray(new String[numItems]);
			
			for (int i=0; i<numItems; ++i) {
				Map<String, String> item = items.get(i);
				FeedAccountRadio.getInstance().getItemIDArray()[i] = item.get("id");
				FeedAccountRadio.getInstance().getTitleArray()[i] = item.get("name");
				FeedAccountRadio.getInstance().getStreamArray()[i] = item.get("streamurl");
				FeedAccountRadio.getInstance().getPicArray()[i] = item.get("pic");
			}
			
			// populate list
			ListingRowAdapter adapter = new ListingRowAdapter(this);
			ListView itemListView = (ListView)findViewById(R.id.listView);
			itemListView.setAdapter(adapter);
			itemListView.setOnItemClickListener(this);

			// Dismissing a dialog that was never shown, as on the cache path, does nothing.
			loadingDialog.dismiss();
			
			// Notify PullToRefreshLayout that the refresh has finished
			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			// Ends the pull-to-refresh indicator even when the refresh came from onCreate.
			mPullToRefreshLayout.setRefreshComplete();
		}
		else {
			String error = "Network Error";
			String message = "Failed to connect to network. Please try again later.";
			new AlertDialog.Builder(this)
			.setTitle(error)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
			
			loadingDialog.dismiss();
			// Notify PullToRefreshLayout that the refresh has finished
			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshComplete();
			
			ListingRowAdapter adapter = new ListingRowAdapter(this);
			ListView itemListView = (ListView)findViewById(R.id.listView);
			itemListView.setAdapter(adapter);
			itemListView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// With no stream data the one row shown is the placeholder, and taps on it are ignored.
		if (FeedAccountRadio.getInstance().getStreamArray()==null || FeedAccountRadio.getInstance().getStreamArray().length==0)
			return;
		
		Log.v(getClass().getSimpleName(), "ID: "+FeedAccountRadio.getInstance().getItemIDArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream Name: "+FeedAccountRadio.getInstance().getTitleArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream URL: "+FeedAccountRadio.getInstance().getStreamArray()[position]);
		Log.v(getClass().getSimpleName(), "Pic: "+FeedAccountRadio.getInstance().getPicArray()[position]);

		// The chosen station passes to the player as this index in the singleton, alongside the
		// extras below.
		FeedAccountRadio.getInstance().setSelectionIndex(position);

		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MusicPlayerActivity in the task forward and
		// closes the activities above it.
		startActivity(
				new Intent(this,MusicPlayerActivity.class).putExtra("accttype", "listenlive")
				.putExtra("btnBack", "Radio Stations")
				.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
	}
	
}
