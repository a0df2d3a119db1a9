package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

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

/**
 * Lists video channels from an XML feed cached in a private file. It refreshes the list and the
 * header image on pull-to-refresh.
 */
public class VideoChannelsListActivity
		extends SherlockActivity
		implements AdapterView.OnItemClickListener, OnRefreshListener {
	
	
	//Cache
	private final static String cacheFilename = "videochannelslist.xml";
	/**
	 * Used for both connect and read timeouts. 20 seconds converts to 20000 ms.
	 */
	private final static int timeoutSeconds = 20;
	private ProgressDialog loadingDialog;
	
	//RSS URLs
	private String mURL_XML = null;
	
	//XML Item Arrays
	private String[] aID = null;
	/**
	 * Parallel arrays indexed by list position. All are replaced together in setFeedItems, so they
	 * always have the same length.
	 */
	private String[] aName = null;
	private String[] aYoutube = null;
	private String[] aPic = null;
	/**
	 * True until a row is opened once. The value is passed to the next screen and then cleared.
	 */
	private boolean[] aFirstLoad = null;
	
	//Layout Inflater
	private LayoutInflater inflater = null;
	
	//Google Analytics
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;
	


	
	//***********************************************************************************
	//*	parseXML											                            *
	//* Params:	String feedStr												    		*					
	//*	Returns: List of item maps											    		*
	//* Description: Parse the incoming XML string and add results to a list            *			
	//***********************************************************************************
	private List<Map<String, String>> parseXML(
			String feedStr)
					throws XmlPullParserException, IOException
	{

		// Declarations
		XmlPullParserFactory pullParserFactory;
		XmlPullParser parser;
		List<Map<String, String>> items = null;
		Map<String, String> currentItem = null;

		// Get XMLPullParserFactory Instance
		pullParserFactory = XmlPullParserFactory.newInstance();

		// Get XMLPullParser Instance
		parser = pullParserFactory.newPullParser();

		// Set the parser we just created to not use namespace
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		// Feed the input to parser
		parser.setInput(new StringReader(feedStr));

		// Declare and initialize required variables
		int eventType = parser.getEventType();
		// Seeds the previous-name tracking with an empty name before the first event.
		String lastName = "";
		String currentName = "";

		// Until end of document
		while(eventType != XmlPullParser.END_DOCUMENT) {
			// Name of the current event (null for text events)
			currentName = parser.getName();

			// Handle various types of XML elements
			switch(eventType) {

			// Start of document
			case XmlPullParser.START_DOCUMENT:
				items = new ArrayList<Map<String, String>>();
				break;


			// Start tag
			case XmlPullParser.START_TAG:

				// Attributes are only collected inside an item. Each one is stored under
				// "<previous event name>:<attribute>", so an attribute "url" on a tag that follows
				// the item's "pic" text is stored as "pic:url".
				if (currentItem != null) {

					// Cycle through all the attributes of this element in order
					// to create
					// new tags from them
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Get current attribute and its value
						String attrib = parser.getAttributeName(i);
						String value = parser.getAttributeValue(null, attrib);
						String keyName = lastName + ":" + attrib;

						// Create a HashMap pair out of this attribute
						currentItem.put(keyName, value);
					}

				}

				// Only the first "item" start tag creates a map. A nested "item" while one is open
				// is ignored, and its fields merge into the outer map.
				if (currentName.equalsIgnoreCase("item")) {
					if (currentItem == null) {
						// Create a new item hashmap
						currentItem = new HashMap<String, String>();
						break;
					}

				}

				break;

				// End tag
			case XmlPullParser.END_TAG:
				// An item is added to the list only on its closing tag. An item left open at end
				// of document is dropped.
				if (currentName.equalsIgnoreCase("item")) {
					if (currentItem != null) {
						if (items != null) {
							// Add the previously created item into the list
							items.add(currentItem);
						}
						// Reset current item
						currentItem = null;
					}
				}
				break;
				// Values with tags
			case XmlPullParser.TEXT:
				// Text goes under the name of the preceding event, which is the enclosing start
				// tag for simple elements. A repeated child tag overwrites the earlier value in
				// the same map.
				if (lastName != null && currentItem != null &&
				!parser.isWhitespace()) {
					// Create a new pair for the inner text
					currentItem.put(lastName, parser.getText());
				}
				break;

			}

			// For text events getName() is null, so lastName becomes null after text. The null
			// check on the TEXT branch relies on this, and so does the attribute key prefix, which
			// then reads "null:".
			lastName = currentName;
			eventType = parser.next();
		}

		// Stays null if the parser never reports START_DOCUMENT. setFeedItems treats null as a
		// network error.
		return items;
	}
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.video_channels_list);
		FeedAccountVideos.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccountVideos.getInstance().setUsername(getResources().getString(R.string.username));
		
		
		//Setup URLs to Feed
		String urlVideoChannels = getResources().getString(R.string.url_getVideoChannels);
		// The resource URL holds USERID and USERNAME placeholders. Both are replaced with the
		// values also stored on the shared feed account.
		urlVideoChannels = urlVideoChannels.replace("USERID", getResources().getString(R.string.userid));
		urlVideoChannels = urlVideoChannels.replace("USERNAME", getResources().getString(R.string.username));
		mURL_XML = urlVideoChannels;
		Log.v(getClass().getSimpleName(),"Video Channels RSS URL:" + mURL_XML);

		
        //Set Title
		setTitle("Videos");
		
		//Setup Progress Dialog
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		
		//Configure Header ImageView
		ImageView logoImageView = (ImageView)findViewById(R.id.logoImageView);
		logoImageView.setImageResource(R.drawable.videos_header);
		
		//Ptr
        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(this)
			.allChildrenArePullable()
		  	.listener(this)
		  	.options(Options.create()
                .noMinimize()
                .build())
		  	.setup(mPullToRefreshLayout);
				
 		InputStreamReader feedStream = null;
		try {
			//Get cached feed or call Async Task to get updated feed
			File saveFile = new File(FeedAccountVideos.getInstance().getSaveFileDir(), cacheFilename);
			// With no cache file, the list stays empty until the download finishes, behind a
			// non-cancelable dialog.
			if (saveFile.exists()==false) {
				loadingDialog.show();
				new DownloadRSSTask(this).execute(mURL_XML );
			}
			else {			
				// The existence check uses getSaveFileDir(), but reading uses openFileInput. They
				// only agree if that directory is the app's private files directory.
				feedStream = new InputStreamReader(openFileInput(cacheFilename));
	 						
		        String inputString;
		        StringBuffer outputBuffer = new StringBuffer();
		         
		        BufferedReader inputReader = new BufferedReader(feedStream);
		        while ((inputString = inputReader.readLine()) != null) 
		        { 
		            // Lines are re-joined with "\n". The download path joins them with no
		            // separator, so text split across lines differs between the two paths.
		            outputBuffer.append(inputString + "\n");
		        }
		        
	            //Parse the feed and update the item list
	            List<Map<String, String>> items = parseXML(outputBuffer.toString());
	            setFeedItems(items);
			}
		} catch (Exception e) {
			// An unreadable or unparsable kept copy is downloaded again, as if it were missing.
			e.printStackTrace();
			loadingDialog.show();
			new DownloadRSSTask(this).execute(mURL_XML );
		} 
		finally {
			if (feedStream != null) {
				try { feedStream.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}

		//Load cached header image
		File headerImageFile = new File(FeedAccountVideos.getInstance().getSaveFileDir(), "feed_header_videos.jpg");
		// A previously saved header image replaces the default drawable before the refresh check
		// runs.
		if (headerImageFile.exists()==true)
		{
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(headerImageFile);
				Bitmap bm = BitmapFactory.decodeStream(fis);
				logoImageView.setImageBitmap(bm);
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (fis != null) {
					try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
			

		
		// Get The Tracker Instance
	    mGaInstance = GoogleAnalytics.getInstance(VideoChannelsListActivity.this);
	    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	    
	    //Show Refresh Header Progress Indicator
	    View header = (View)findViewById(R.id.logoImageView).getParent();
        if(header!=null) {
        	ProgressBar spinner = (ProgressBar) header.findViewById(R.id.progressBar);
        	if(spinner!=null) {
	         	  spinner.setVisibility(View.VISIBLE);
        	}
        }
        
		//Check if Header needs updating
        new RefreshHeaderTask(this).execute();
	}
	
	@Override
	public void onStart() {

	    super.onStart();
	    // myTracker is set in onCreate, which always runs before onStart.
	    myTracker.sendView(getResources().getString(R.string.app_name));

	}
	
	@Override
	public void onRefreshStarted(View view) {
		
		//Show loading dialog
		loadingDialog.show();
		
		//Update the Feed
		new DownloadRSSTask(this).execute(mURL_XML );
		
		//Clear the header date
		FeedAccountVideos.setHeaderDate("");
		
	    //Show Refresh Header Progress Indicator
	    View header = (View)findViewById(R.id.logoImageView).getParent();
        if(header!=null) {
        	ProgressBar spinner = (ProgressBar) header.findViewById(R.id.progressBar);
        	if(spinner!=null) {
	         	  spinner.setVisibility(View.VISIBLE);
        	}
        }
        
		//Check if Header needs updating
        new RefreshHeaderTask(this).execute();
	}
	
	
	/**
	 * A null items value means download or parse failure. An empty list gives zero rows and no
	 * error dialog.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		
        if (items!=null) {

            String[] idArray = null;
            String[] titleArray = null;
            String[] youtubeArray = null;
            String[] picArray = null;
            boolean[] firstLoadArray = null;
            int numItems = items.size();

            idArray = new String[numItems];
            titleArray = new String[numItems];
            youtubeArray = new String[numItems];
            picArray = new String[numItems];
            firstLoadArray = new boolean[numItems];

            for (int i=0; i<numItems; i++) {

                Map<String, String> item = items.get(i);
                // Missing keys yield null entries. A row with a null "youtube" value opens nothing.
                idArray[i] = item.get("id");
                titleArray[i] = item.get("name");
                
                youtubeArray[i] = item.get("youtube");
                picArray[i] = item.get("pic");
                firstLoadArray[i] = true;

            }

            //Save Arrays
            aID = idArray;
            aName = titleArray;
            aYoutube = youtubeArray;
            aPic = picArray;
            aFirstLoad = firstLoadArray;

            //Initialize and set the custom list adapter
    		YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(this, titleArray, picArray);
    		ListView channelListView = (ListView) findViewById(R.id.listView);
    		channelListView.setAdapter(adapter);
    		channelListView.setOnItemClickListener(this);
    		
            // The dialog and the refresh indicator must be closed on both branches, because both
            // the first load and pull-to-refresh end here.
            loadingDialog.dismiss();
            
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshComplete();
    		
    	}
    	else {
    		String title = "Network Error";
    		String msg = "Failed to connect to network. Please try again later.";
    		
    		new AlertDialog.Builder(this)
    		.setTitle(title)
    		.setMessage(msg)
    		.setPositiveButton("OK", null)
    		.show();

    		//Close progress dialog
		    loadingDialog.dismiss();
	        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
	        mPullToRefreshLayout.setRefreshComplete();
	    	
            //Initialize and set the custom list adapter to nothing
    		aYoutube = null;
    		YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(this, null, null);
    		ListView channelListView = (ListView) findViewById(R.id.listView);
    		channelListView.setAdapter(adapter);
    		channelListView.setOnItemClickListener(this);
		
    	}
	}

	/**
	 * Downloads the channel feed, overwrites the cache, and parses it off the UI thread. A null
	 * result signals failure.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		
		 private VideoChannelsListActivity activity;
		    
		 public DownloadRSSTask(VideoChannelsListActivity activity)
		    {
		        this.activity = activity;
		    }
		 
		@Override
		protected List<Map<String, String>> doInBackground(String... urlString)
		{

			String rssURL = urlString[0];

			InputStream inStream = null;
			FileOutputStream outputStream =null;
			String feedStr = "";			
			List<Map<String, String>> items = null;
			
			try {
				
		    	URL url = new URL( rssURL );
		    	URLConnection con = url.openConnection();
		        con.setConnectTimeout( (int)TimeUnit.SECONDS.toMillis( timeoutSeconds ) );
		        con.setReadTimeout( (int)TimeUnit.SECONDS.toMillis( timeoutSeconds ) );
		        inStream = con.getInputStream();
		    	
		    	 BufferedReader in = new BufferedReader(
		    	 new InputStreamReader(
		    	 inStream));
		    	 String str;
		    	 while ((str = in.readLine()) != null) {
		    	     // Lines are concatenated without newlines before caching and parsing.
		    	     feedStr += str;
		    	 }
		    	 in.close();
		    	 
		         // The cache is written before parsing, so a feed that fails to parse is still
		         // cached. The next start fails to read it and downloads again.
		         outputStream = openFileOutput(cacheFilename, Context.MODE_PRIVATE);
		         outputStream.write(feedStr.getBytes());
		         outputStream.close();

		         items = parseXML(feedStr);
		         
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (inStream != null) try { inStream.close(); } catch (IOException ignored) { }
				if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) { }
			}

			return items;

		}
		

		@Override
		protected void onPostExecute(List<Map<String, String>> items) {

			//Add items to the view
        	activity.setFeedItems(items);
		}
	}
	
	
	/**
	 * Resolves a header image URL when a newer header is available, or returns null. A non-null
	 * URL triggers a download that overwrites the saved header file.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		
		 private VideoChannelsListActivity activity;
		    
		 public RefreshHeaderTask(VideoChannelsListActivity activity)
		    {
		        this.activity = activity;
		    }
		 
		 
	//***********************************************************************************
	//* parseHeaderURL													            *
	//* Params:	String										                            *					
	//*	@param xmlString [String] - Header check XML                                    *
	//*	Returns: String - header image URL, or null if no update is needed              *
	//* Description: Reads the videos header element and its last update date           *			
	//***********************************************************************************
	private String parseHeaderURL(
			String xmlString)
					throws Exception
	{
		
		// Declarations
		XmlPullParserFactory pullParserFactory;
		XmlPullParser parser;
		String result = null;

		Log.v(getClass().getSimpleName(),"parseHeaderURL");
		
		// Get XMLPullParserFactory Instance
		pullParserFactory = XmlPullParserFactory.newInstance();

		// Get XMLPullParser Instance
		parser = pullParserFactory.newPullParser();

		// Set the parser we just created to not use namespace
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

		// Feed the input to parser
		parser.setInput(new StringReader(xmlString));

		// Declare and initialize required variables
		int eventType = parser.getEventType();
		String currentName = "";

		// Until end of document
		while(eventType != XmlPullParser.END_DOCUMENT) {
			// Keep the last known tag name for text events

			if (parser.getName() != null) {
				currentName = parser.getName();
			}

			// Handle various types of XML elements
			switch(eventType) {

			// Start tag
			case XmlPullParser.START_TAG:

				if (currentName.equalsIgnoreCase("videosheader")) {
					
					// Check the last update date attribute
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Get current attribute and its value
						String attrib = parser.getAttributeName(i);
						if (attrib.equalsIgnoreCase("lastupdate")) {
							String value = parser.getAttributeValue(null, attrib);
							
							// An up-to-date date stops parsing with null before the inner URL text
							// is read. The attribute must appear on the tag for this check to
							// apply.
							if (FeedAccountVideos.getInstance().shouldUpdateHeader(activity,value)==false) {
								Log.v(getClass().getSimpleName(),"Checked Header Date.  No need to update");
								return result;
							}
						}
					}
					
				}
				
				break;

				// Values with tags
			case XmlPullParser.TEXT:
				
				if (currentName.equalsIgnoreCase("videosheader") &&
				    !parser.isWhitespace()) {
					// Return inner text, which is the URL
					Log.v(getClass().getSimpleName(),"More recent header available.  Update It.");
					// Reached only when the date check did not return early, or no lastupdate
					// attribute exists.
					return parser.getText();
				}
				
				break;

			}

			eventType = parser.next();
		}
		
		Log.v(getClass().getSimpleName(),"Reached End of Document so Return");		
		return result;
		
	}
		
		@Override
		protected String doInBackground(String... urlString)
		{

			String result = null;

			Log.v(getClass().getSimpleName(),"Videos sHeaderDate: " + FeedAccountVideos.getHeaderDate());
			Log.v(getClass().getSimpleName(),"Videos sHeaderURL: " + FeedAccountVideos.getHeaderURL());
			
			// Stored values are used only when both date and URL are non-empty. Otherwise the
			// check URL is fetched and parsed.
			if (!FeedAccountVideos.getHeaderDate().equalsIgnoreCase("") && !FeedAccountVideos.getHeaderURL().equalsIgnoreCase("")) {
				
				Log.v(getClass().getSimpleName(),"Use Stored Values to check header");	
				
				try {
					if (FeedAccountVideos.getInstance().shouldUpdateHeader(activity, FeedAccountVideos.getHeaderDate())==true) {
						Log.v(getClass().getSimpleName(),"More recent header available.  Update It.");
						return FeedAccountVideos.getHeaderURL();
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				}		
				Log.v(getClass().getSimpleName(),"Checked Header Date.  No need to update");
				
			}
			else {
			
				//Refresh Header URL		
				
				String refreshCheckURL = FeedAccountVideos.getInstance().refreshHeaderURL();
				Log.v(getClass().getSimpleName(),"refreshCheckURL: " + refreshCheckURL);
	
				String feedStr = "";
				
				if (refreshCheckURL != null) {
					InputStream inStream = null;
					
					try {
						
				    	URL url = new URL( refreshCheckURL );
				    	URLConnection con = url.openConnection();
				        con.setConnectTimeout( (int)TimeUnit.SECONDS.toMillis( timeoutSeconds ) );
				        con.setReadTimeout( (int)TimeUnit.SECONDS.toMillis( timeoutSeconds ) );
				        inStream = con.getInputStream();
				    	
				    	 BufferedReader in = new BufferedReader(
				    	 new InputStreamReader(
				    	 inStream));
				    	 String str;
				    	 while ((str = in.readLine()) != null) {
				    	     feedStr += str;
				    	 }
				    	 in.close();
				    	 
				    	 result = parseHeaderURL(feedStr);
				         
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (inStream != null) try { inStream.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			
			}
			
			return result;

		}
		

		@Override
		protected void onPostExecute(String url) {

			//Update Header URL
			if (url==null) {
			    //Stop refresh progress indicator
			    View header = (View)findViewById(R.id.logoImageView).getParent();
		        if(header!=null) {
		        	ProgressBar spinner = (ProgressBar) header.findViewById(R.id.progressBar);
		        	if(spinner!=null) {
			         	  spinner.setVisibility(View.INVISIBLE);
		        	}
		        }
				
			}
			else {
				// DownloadImageTask is assumed to set the bitmap on the logo view. The callback
				// then hides the spinner and saves the image.
				DownloadImageTask downloadImageTask = new DownloadImageTask((ImageView)activity.findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
					
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img) {
						
						// Declarations
						FileOutputStream out = null;

						//Stop refresh progress indicator
					    View header = (View)findViewById(R.id.logoImageView).getParent();
				        if(header!=null) {
				        	ProgressBar spinner = (ProgressBar) header.findViewById(R.id.progressBar);
				        	if(spinner!=null) {
					         	  spinner.setVisibility(View.INVISIBLE);
				        	}
				        }
						
				        // A failed download leaves the existing header file untouched.
				        if (img==null) {
				        	return;
				        }
				        
				        //Save the Image to the save directory
				        File headerImageFile = new File(FeedAccountVideos.getInstance().getSaveFileDir(), "feed_header_videos.jpg");
				        if (headerImageFile.exists()==true) {
						    headerImageFile.delete();
					    }
				        							
						try {
					        out = new FileOutputStream(headerImageFile);
					        // The image is re-encoded as JPEG at quality 100 to the same file name
					        // that onCreate loads.
					        img.compress(Bitmap.CompressFormat.JPEG, 100, out);
					        out.flush();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							if (out != null) try { out.close(); } catch (IOException e) { e.printStackTrace(); }
						}

					}
				});
				downloadImageTask.execute(url);

			}
			
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		
		// The adapter shows one placeholder row when there is no data. This guard keeps clicks on
		// it from indexing the empty arrays, and a channel with no youtube name opens nothing.
		if (aYoutube == null || aYoutube.length==0 || aYoutube[position] == null) {
			//do nothing
		}
		else {
			
			//Clean up feed
			String sYoutube = aYoutube[position];
			// Strips a "channel/" prefix so only the channel identifier is passed on.
			sYoutube = sYoutube.replace("channel/", "");
			
			Log.v(getClass().getSimpleName(), "Channel ID: " + aID[position]);
			Log.v(getClass().getSimpleName(), "Channel Name: " + aName[position]);
			Log.v(getClass().getSimpleName(), "Youtube: " + sYoutube);
			Log.v(getClass().getSimpleName(), "First Load: " + aFirstLoad[position]);
			
			FeedAccountVideos.getInstance().setChannelID(aID[position]);
			FeedAccountVideos.getInstance().setChannelName(aName[position]);
			FeedAccountVideos.getInstance().setYoutube(sYoutube);
			FeedAccountVideos.getInstance().setShowHeader(false);
			FeedAccountVideos.getInstance().setFirstLoad(aFirstLoad[position]);	
			// Only the first open of each row since the last list load passes true.
			aFirstLoad[position] = false;
		
			Intent intent = new Intent(this, com.wellalor.YoutubeListActivity.class);
			startActivity(intent);
		}


	}
	
	
	public class YoutubeListingRowAdapter  extends BaseAdapter {

		  private Activity activity;
		  private String[] titleArray;
		  private String[] imageURLArray;

		public YoutubeListingRowAdapter(Activity context, String[] titles, String[] imageURLs) {
		    super();
		    activity = context;
		    titleArray = titles;
		    imageURLArray = imageURLs;
		    // The inflater belongs to this activity and is shared by its adapters. It is taken
		    // from the first adapter's context.
		    if (inflater==null) {
		    	inflater = (LayoutInflater)activity
		          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }
		  }

		public int getCount() {
			if (titleArray==null) {
				// Returns one row for null data so the no-listing row is shown. An empty array
				// returns 0 and shows nothing.
				return 1;
			}
			else {
				return titleArray.length;
			}
		}
		  
		public Object getItem(int position) {
		    return position;
		  }
		  
		public long getItemId(int position) {
		    return position;
		  }
		  
		public View getView(int position, View convertView, ViewGroup parent) {
		    View v = null;
		
		    try {
		    	
				
		    	// Even and odd rows use alternating layouts. convertView is never reused, so each
		    	// call inflates a new view.
		    	if (position % 2 == 0) { 
		    		v = inflater.inflate(R.layout.video_channels_listing_row, null);
		    	}
		    	else {
		    		v = inflater.inflate(R.layout.video_channels_listing_row_alt, null);
		    	}

		    	TextView title = (TextView)v.findViewById(R.id.titleTextView);
	
		      	if (titleArray == null || titleArray.length==0) {
		      		v = inflater.inflate(R.layout.no_listing_row, null);
		      	}
		      	else {
		            title.setText(titleArray[position]);
		            ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
		            // Starts a thumbnail download on every getView call, including repeats for the
		            // same row while scrolling.
		            new DownloadImageTask(thumbImageView).execute(imageURLArray[position]);
		      	}
	
		    } catch (Exception e) {e.printStackTrace();}
		    return v;
		  }
	 }


}
