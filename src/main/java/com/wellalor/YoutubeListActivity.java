package com.wellalor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Lists one channel's YouTube uploads (FeedAccountVideos.youtubeRSSURL) with a title and thumbnail
 * per row; a tap fills FeedAccountVideos' video id, title and description arrays and selection
 * index and opens YoutubeActivity. As the Videos tab itself (showHeader true) it lists the owner's
 * youtube channel under the videos header; opened from VideoChannelsListActivity it hides the
 * header and takes the channel name as title. The feed is downloaded on a channel's first load and
 * saved to a private file per channel, which later opens read instead; pull to refresh downloads
 * it again.
 */
public class YoutubeListActivity extends SherlockActivity implements AdapterView.OnItemClickListener, OnRefreshListener {

	private final static int timeoutSeconds = 20;
	private ProgressDialog loadingDialog;
	private String mURL_XML;
	private String cacheFilename;

	//Parallel arrays indexed by list position; all null after a failed load
	private String[] aVideoID = null;
	private String[] aTitle = null;
	private String[] aDescription = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_channels_list);
		FeedAccountVideos fav = FeedAccountVideos.getInstance();

		View header = (View)findViewById(R.id.logoImageView).getParent();
		if (fav.showHeader()) {
			// The Videos tab itself: the owner's channel, under the videos header
			setTitle("Videos");
			fav.setUserID(getResources().getString(R.string.userid));
			fav.setUsername(getResources().getString(R.string.username));
			fav.setYoutube(getResources().getString(R.string.youtube));
			ImageView logoImageView = (ImageView)findViewById(R.id.logoImageView);
			File headerImageFile = new File(fav.getSaveFileDir(), "feed_header_videos.jpg");
			Bitmap bm = headerImageFile.exists() ? BitmapFactory.decodeFile(headerImageFile.getPath()) : null;

			// Set image: the saved header, else the default one
			if (bm != null) {
				logoImageView.setImageBitmap(bm);
			}
			else {
				logoImageView.setImageResource(R.drawable.videos_header);
			}
			refreshHeader();
		}
		else {
			setTitle(fav.getChannelName());
			header.setVisibility(View.GONE);
		}
		mURL_XML = fav.youtubeRSSURL();
		cacheFilename = "youtube-" + fav.getYoutube() + ".xml";
		Log.v(getClass().getSimpleName(), "Youtube RSS URL:" + mURL_XML);

		//Setup Progress Dialog
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);

		//Ptr
		ActionBarPullToRefresh.from(this)
			.allChildrenArePullable()
			.listener(this)
			.options(Options.create().noMinimize().build())
			.setup((PullToRefreshLayout) findViewById(R.id.ptr_layout));

		/* Load Data */
		// Only a channel's first load downloads; later opens read the copy saved by that download.
		List<Map<String, String>> items = null;
		if (!fav.getFirstLoad()) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(cacheFilename)));
				StringBuffer outputBuffer = new StringBuffer();
				String str;
				while ((str = in.readLine()) != null) {
					outputBuffer.append(str + "\n");
				}
				in.close();
				items = parseXML(outputBuffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (items != null) {
			setFeedItems(items);
		}
		else {
			loadingDialog.show();
			new DownloadRSSTask().execute(mURL_XML);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		loadingDialog.show();
		new DownloadRSSTask().execute(mURL_XML);
		if (FeedAccountVideos.getInstance().showHeader()) {
			FeedAccountVideos.setHeaderDate("");
			refreshHeader();
		}
	}

	/**
	 * Same rule as VideoChannelsListActivity's list parser: each "item" becomes a map of its leaf
	 * elements' text by element name (an RSS item gives "title", "link" and "description").
	 */
	private static List<Map<String, String>> parseXML(String feedStr) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(feedStr));
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> currentItem = null;
		String lastName = "";
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			String currentName = parser.getName();
			if (eventType == XmlPullParser.START_TAG && currentName.equalsIgnoreCase("item") && currentItem == null) {
				currentItem = new HashMap<String, String>();
			}
			else if (eventType == XmlPullParser.END_TAG && currentName.equalsIgnoreCase("item") && currentItem != null) {
				items.add(currentItem);
				currentItem = null;
			}
			else if (eventType == XmlPullParser.TEXT && lastName != null && currentItem != null && !parser.isWhitespace()) {
				currentItem.put(lastName, parser.getText());
			}
			lastName = currentName;
		}
		return items;
	}

	private static String download(String address) throws IOException {
		URLConnection con = new URL(address).openConnection();
		con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
		con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuffer feedStr = new StringBuffer();
		String str;
		while ((str = in.readLine()) != null) {
			feedStr.append(str);
		}
		in.close();
		return feedStr.toString();
	}

	/**
	 * A null items value means download or parse failure: the network error dialog and a single
	 * no-listing row, with the arrays cleared so that row opens nothing.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		FeedAccountVideos fav = FeedAccountVideos.getInstance();
		String[] thumbArray = null;
		aVideoID = null;
		aTitle = null;
		aDescription = null;
		if (items != null) {
			int numItems = items.size();
			aVideoID = new String[numItems];
			aTitle = new String[numItems];
			aDescription = new String[numItems];
			thumbArray = new String[numItems];
			for (int i=0; i<numItems; i++) {
				Map<String, String> item = items.get(i);
				aVideoID[i] = fav.youtubeIDFromURL(String.valueOf(item.get("link")));
				aTitle[i] = item.get("title");
				aDescription[i] = item.get("description") == null ? "" : item.get("description");
				thumbArray[i] = fav.youtubeThumbnailURL(aVideoID[i]);
			}
		}
		else {
			new AlertDialog.Builder(this)
			.setTitle("Network Error")
			.setMessage("Failed to connect to network. Please try again later.")
			.setPositiveButton("OK", null)
			.show();
		}

		//Initialize and set the custom list adapter
		ListView videoListView = (ListView) findViewById(R.id.listView);
		videoListView.setAdapter(new VideoRowAdapter(aTitle, thumbArray));
		videoListView.setOnItemClickListener(this);

		//Close progress dialog
		loadingDialog.dismiss();
		((PullToRefreshLayout) findViewById(R.id.ptr_layout)).setRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The no-listing row opens nothing
		if (aVideoID == null) {
			return;
		}
		Log.v(getClass().getSimpleName(), "Video ID: " + aVideoID[position]);
		FeedAccountVideos.getInstance().setVideoIDArray(aVideoID);
		FeedAccountVideos.getInstance().setTitleArray(aTitle);
		FeedAccountVideos.getInstance().setDescriptionArray(aDescription);
		FeedAccountVideos.getInstance().setSelectionIndex(position);
		startActivity(new Intent(this, YoutubeActivity.class));
	}

	/**
	 * One row per video, on the channel list's alternating rows: the title and its thumbnail. With
	 * no titles (a failed load) it holds the single no-listing row.
	 */
	public class VideoRowAdapter extends BaseAdapter {
		private String[] titleArray;
		private String[] imageURLArray;

		public VideoRowAdapter(String[] titles, String[] imageURLs)
		{
			titleArray = titles;
			imageURLArray = imageURLs;
		}

		public int getCount() {
			if (titleArray == null) {
				return 1;
			}
			return titleArray.length;
		}

		public Object getItem(int position) {
			if (titleArray == null) {
				return null;
			}
			return titleArray[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (titleArray == null) {
				v = getLayoutInflater().inflate(R.layout.no_listing_row, null);
				return v;
			}

			// Even and odd rows use alternating layouts
			if (position % 2 == 0) {
				v = getLayoutInflater().inflate(R.layout.video_channels_listing_row, null);
			}
			else {
				v = getLayoutInflater().inflate(R.layout.video_channels_listing_row_alt, null);
			}

			// Set title
			TextView title = (TextView)v.findViewById(R.id.titleTextView);
			title.setText(titleArray[position]);

			// Set image
			ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
			new DownloadImageTask(thumbImageView).execute(imageURLArray[position]);
			return v;
		}
	}

	/**
	 * Downloads the channel feed, saves it to the channel's cache file and parses it; null on failure.
	 */
	private class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(String... urlString) {
			try {
				String feedStr = download(urlString[0]);
				FileOutputStream outputStream = openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				outputStream.write(feedStr.getBytes());
				outputStream.close();
				return parseXML(feedStr);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			setFeedItems(items);
		}
	}

	private void showHeaderSpinner(int visibility) {
		ProgressBar spinner = (ProgressBar)((View)findViewById(R.id.logoImageView).getParent()).findViewById(R.id.progressBar);
		if (spinner != null) {
			spinner.setVisibility(visibility);
		}
	}

	/**
	 * The videos header check of VideoChannelsListActivity: the stored header date and URL when both
	 * are set, else the lastupdate attribute and text of the first videosheader element of
	 * refreshHeaderURL(); a newer header is downloaded into the logo and saved as the cached file.
	 */
	private void refreshHeader() {
		showHeaderSpinner(View.VISIBLE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				FeedAccountVideos fav = FeedAccountVideos.getInstance();
				try {
					if (!FeedAccountVideos.getHeaderDate().equals("") && !FeedAccountVideos.getHeaderURL().equals("")) {
						return fav.shouldUpdateHeader(YoutubeListActivity.this, FeedAccountVideos.getHeaderDate()) ? FeedAccountVideos.getHeaderURL() : null;
					}
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(new StringReader(download(fav.refreshHeaderURL())));
					for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
						if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("videosheader")) {
							String sDate = parser.getAttributeValue(null, "lastupdate");
							if (sDate != null && !fav.shouldUpdateHeader(YoutubeListActivity.this, sDate)) {
								return null;
							}
							return parser.nextText().trim();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String url) {
				if (url == null) {
					showHeaderSpinner(View.INVISIBLE);
					return;
				}
				new DownloadImageTask((ImageView)findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img) {
						showHeaderSpinner(View.INVISIBLE);
						if (img == null) {
							return;
						}

						//Save the Image to the save directory
						try {
							FileOutputStream out = new FileOutputStream(new File(FeedAccountVideos.getInstance().getSaveFileDir(), "feed_header_videos.jpg"));
							img.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).execute(url);
			}
		}.execute();
	}
}
