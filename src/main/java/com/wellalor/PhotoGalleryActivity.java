/*
 * Shows a list of photo albums and opens one when a row is tapped. onCreate first tries to build
 * the list from feed copies saved in app-private storage, then runs RefreshIfNeededTask, which may
 * start DownloadAlbumsTask to fetch, cache and parse the feeds again. Both paths end in setAlbums,
 * which stores the list in the FeedAccountPhotos singleton; the row adapter and onItemClick read
 * that singleton. Separately, RefreshHeaderTask decides whether a newer header image exists,
 * downloads it, and saves it as feed_header.jpg, which onCreate shows on later launches.
 * Pull-to-refresh reruns both the album download and the header check.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The activity is its own list click listener and pull-to-refresh listener. The loading dialog,
 * the listLoaded flag and the shared inflater are all set up in onCreate or by the first adapter,
 * so the inner tasks and adapter rely on onCreate having run first.
 */
public class PhotoGalleryActivity extends SherlockActivity implements  AdapterView.OnItemClickListener, OnRefreshListener {

    /**
     * Inner, non-static class, so it can use the activity's shared inflater field. Each instance
     * takes a snapshot of the album list held by the singleton when it is built.
     */
    public class PhotoGalleryRowAdapter extends BaseAdapter {
        private Activity activity;
        /**
         * The list reference the singleton held when this adapter was built. setAlbums builds a
         * new adapter after each update, so a later change in the singleton reaches the ListView
         * that way.
         */
        private List<Album> albums;
        public PhotoGalleryRowAdapter(Activity a)
        {
            activity = a;
            albums = FeedAccountPhotos.getInstance().getAlbums();
            // Only the first adapter creates the inflater. Later adapters reuse the same instance
            // through the outer activity.
            if(PhotoGalleryActivity.this.inflater == null)
                PhotoGalleryActivity.this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // A null list still reports one row, so getView can draw the single no-listing
            // placeholder. An empty list reports zero rows.
            return albums == null ? 1 : albums.size();
        }

        /**
         * Returns the position itself rather than an Album. Callers use the position to index the
         * singleton's album list.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is not reused, so a new row view is inflated on every call. A new thumbnail
         * download also starts each time a row is drawn.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Even and odd rows use two different layouts. For example, positions 0 and 2 get
            // photo_gallery_row and position 1 gets photo_gallery_row_alt.
            if(position%2 == 0)
                v=PhotoGalleryActivity.this.inflater.inflate(R.layout.photo_gallery_row, null);
            else
                v=PhotoGalleryActivity.this.inflater.inflate(R.layout.photo_gallery_row_alt, null);

            // The alternating row inflated above is thrown away here and the placeholder layout is
            // returned instead. This is the one-row case that getCount produces for a null list.
            if(albums == null || albums.size() == 0)
            {
                v=PhotoGalleryActivity.this.inflater.inflate(R.layout.no_listing_row_photos, null);
                return v;
            }

            Album album = albums.get(position);

            TextView title = (TextView)v.findViewById(R.id.titleTextView);
            title.setText(album.albumName);

            TextView desc = (TextView)v.findViewById(R.id.descTextView);
            desc.setText(album.albumDesc);

            if(!album.photoList.isEmpty()) {
                ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
                // Which photo counts as the default is decided inside Album. The null check covers
                // the case where that lookup finds no photo.
                Album.Photo defaultPhoto = album.defaultPhoto();
                if(defaultPhoto != null) {
                    String photoURL = defaultPhoto.getThumbURL();
                    // Each row gets its own asynchronous download that writes into this row's
                    // ImageView.
                    new DownloadImageTask(thumbImageView).execute(photoURL);
                }
            }

            return v;
        }

    }

    /**
     * The timeout for every connect and read in this activity. Through TimeUnit it becomes 20 *
     * 1000 = 20000 ms, cast to int for URLConnection.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Name of the album feed as last downloaded. It is written in MODE_PRIVATE app storage by
     * DownloadAlbumsTask and read back first thing in onCreate.
     */
    private static final String cacheFilename = "gallery.xml";
    /**
     * Raw Instagram feed, cached the same way. onCreate reads it right after the album cache when
     * a handle is set, so if a file it reads is absent the activity falls back to a full download.
     */
    private static final String instagramCacheFilename = "instagram_gallery.xml";

    /**
     * Downloads the album feed and, if an Instagram handle is set, the Instagram feed. It writes
     * both to the cache files, parses them, and passes the result to setAlbums on the UI thread.
     * The urls parameter is ignored; both feed URLs come from the singleton.
     */
    public class DownloadAlbumsTask extends AsyncTask<String, Void, List<Album>> {
        private PhotoGalleryActivity activity;
        public DownloadAlbumsTask(PhotoGalleryActivity activity)
        {
            this.activity = activity;
        }

        /**
         * A single try block covers both downloads. A failure before the main feed is parsed
         * returns null, which setAlbums treats as a network error. A failure in the Instagram step
         * still returns the main albums that were already parsed, just without an Instagram album.
         */
        protected List<Album> doInBackground(String ...urls)
        {
            String feedURL = FeedAccountPhotos.getInstance().defaultAlbumXMLURL();
            String feedStr = "";
            List<Album> albums = null;

            String instagramURL = FeedAccountPhotos.getInstance().defaultInstagramURL();
            String instagramFeedStr = "";

            InputStreamReader in = null;
            try {
                URL site = new URL(feedURL);
                URLConnection con = site.openConnection();

                // The connect and read timeouts are each set to 20000 ms, so a stalled server
                // makes getInputStream or readLine throw. That exception is caught below.
                con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                InputStream inStream = con.getInputStream();
                in = new InputStreamReader(inStream);
                BufferedReader br = new BufferedReader(in);
                String str;
                while ((str = br.readLine()) != null) {
                    // readLine strips line breaks, so the cached copy is the whole feed joined
                    // into one line. The onCreate reader adds "\n" back per line, but here there
                    // is only one.
                    feedStr += str;
                }
                br.close();

                //Cache File
                FileOutputStream outputStream = null;
                // The cache is overwritten before parsing. A feed that downloads but then fails to
                // parse still replaces the previous cache, and onCreate will then fail on it and
                // fall back to downloading.
                outputStream = openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                outputStream.write(feedStr.getBytes());
                outputStream.close();

                //Parse XML
                albums = parseXML(activity, feedStr, true);

                //Grab Instagram XML Feed
                if(!FeedAccountPhotos.getInstance().getInstagram().equalsIgnoreCase("")) {
                    // The connection variables are reused for the Instagram request, and the same
                    // 20-second timeouts are applied to it.
                    site = new URL(instagramURL);
                    con = site.openConnection();

                    con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                    inStream = con.getInputStream();
                    in = new InputStreamReader(inStream);
                    br = new BufferedReader(in);
                    while ((str = br.readLine()) != null) {
                        instagramFeedStr += str;
                    }
                    br.close();

                    //Cache File
                    outputStream = null;
                    // Written only when a handle is set. This is the file that onCreate insists on
                    // reading whenever the handle is non-empty.
                    outputStream = openFileOutput(instagramCacheFilename, Context.MODE_PRIVATE);
                    outputStream.write(instagramFeedStr.getBytes());
                    outputStream.close();

                    //Parse XML
                    Album instagramAlbum = parseInstagramXML(instagramFeedStr);
                    // An album with no photos is logged but not added, so a handle whose feed has
                    // no items adds no row.
                    if(instagramAlbum != null) {
                        Log.v(getClass().getSimpleName(), "Number of Photos on IG: " + instagramAlbum.photoList.size());
                        if(instagramAlbum.photoList.size() > 0) {
                            // The Instagram album is appended after the main list has been sorted,
                            // so it always appears after the feed's own albums.
                            albums.add(instagramAlbum);
                        }
                    }
                }


            } catch (Exception e) {
                // Errors are only printed. The caller tells failure apart only by a null return.
                e.printStackTrace();
            } finally {
                // close
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs on the background thread. onPostExecute then hands this value to setAlbums on
            // the UI thread.
            return albums;
        }

        protected void onPostExecute(List<Album> albums) {
            // The null or non-null result picks setAlbums' error branch or success branch.
            activity.setAlbums(albums);
        }
    }

    /**
     * Pull-parses the album feed. Each ALBUM element becomes an Album filled from its attributes,
     * and each PIC inside it becomes a Photo whose text becomes the photo title. Photos are sorted
     * within each album and the albums are sorted overall, using the types' own ordering. With
     * online true it also records the current time as the last update.
     */
    private List<Album> parseXML(Context context, String feedStr, boolean online) throws XmlPullParserException, IOException {
        List<Album> albumsList = new ArrayList<Album>();
        Album currentAlbum = null;
        Album.Photo currentPic = null;
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        // Namespace processing is off, so tag and attribute names are matched exactly as written
        // apart from case, which the equalsIgnoreCase checks below ignore.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(feedStr));

        int eventType = parser.getEventType();
        String attrib;

        // Holds the most recent non-null tag name. TEXT events have no name of their own, so this
        // is how text gets linked to the tag around it.
        String name = "";
        String value;
        while (eventType != XmlPullParser.END_DOCUMENT){
            // For TEXT events getName is null, so name keeps the last start or end tag seen. For
            // example, the text in <PIC>Beach</PIC> is read while name is still "PIC".
            if(parser.getName() != null) {
                name = parser.getName();
            }
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Only one album is built at a time. An ALBUM start tag that arrives while
                    // another album is still open is ignored.
                    if (name.equalsIgnoreCase("ALBUM") && currentAlbum == null){
                        currentAlbum = new Album();
                        // Attributes are read in document order. Unknown attributes are skipped,
                        // and fields with no matching attribute stay at their defaults.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrib = parser.getAttributeName(i);
                            if(attrib.equalsIgnoreCase("albumid")) {
                                // With namespaces off, getAttributeValue(null, name) looks the
                                // value up by its exact raw name. That name is the one just read
                                // from the attribute list, so any case form matches.
                                value = parser.getAttributeValue(null, attrib);
                                currentAlbum.albumID = value;
                            } else if(attrib.equalsIgnoreCase("albumname")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentAlbum.albumName = value;
                            } else if(attrib.equalsIgnoreCase("description")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentAlbum.albumDesc = value;
                            } else if(attrib.equalsIgnoreCase("datetime")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentAlbum.albumDateTime = value;
                            } else if(attrib.equalsIgnoreCase("defaultpictureid")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentAlbum.albumDefaultImageID = value;
                            }
                        }
                    } else if (name.equalsIgnoreCase("PIC") && currentPic == null) {
                        // A PIC start tag makes a new Photo only when none is open, so a nested
                        // PIC is folded into the outer one.
                        currentPic = new Album.Photo();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrib = parser.getAttributeName(i);
                            if(attrib.equalsIgnoreCase("dir")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentPic.photoDir = value;
                            } else if(attrib.equalsIgnoreCase("pictureid")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentPic.photoID = value;
                            } else if(attrib.equalsIgnoreCase("url")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentPic.photoURL = value;
                            } else if(attrib.equalsIgnoreCase("datetime")) {
                                value = parser.getAttributeValue(null, attrib);
                                currentPic.photoDateTime = value;
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // If one PIC has several text runs, the last run seen before the end tag
                    // becomes the title.
                    if (name.equalsIgnoreCase("PIC") && currentPic != null) {
                        currentPic.photoTitle = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Closing an album sorts its photos and adds it to the result. Resetting
                    // currentAlbum allows the next ALBUM to start.
                    if (name.equalsIgnoreCase("ALBUM") && currentAlbum != null){
                        Collections.sort(currentAlbum.photoList);
                        albumsList.add(currentAlbum);
                        currentAlbum = null;
                    }
                    if (name.equalsIgnoreCase("PIC") && currentPic != null){
                        // A PIC with no text gets an empty title instead of null.
                        if (currentPic.photoTitle == null)
                            currentPic.photoTitle = "";
                        // A PIC that closes outside any open album is dropped.
                        if (currentAlbum != null)
                            currentAlbum.photoList.add(currentPic);
                        currentPic = null;
                    }
                    break;
            }
            eventType = parser.next();
        }

        //Finished Successfully: Update Date
        if(online) {
            // Records the download time in a format such as "3/7/2014 2:05:09 PM", in English
            // whatever the device's language, as the refresh check reads it. Cached parses pass
            // online false and leave the stored time unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
            // Strict parsing only matters for parse calls. Formatting the current date gives the
            // same text either way.
            formatter.setLenient(false);
            Date date = new Date();
            String dateStr = formatter.format(date);
            // Stored through the singleton together with the context. The refresh-check logic
            // elsewhere reads it back in this same format.
            FeedAccountPhotos.getInstance().setLastUpdate(dateStr, context);
        }

        // Sorting happens after the online timestamp is stored. The caller receives the albums
        // already in their natural order.
        Collections.sort(albumsList);
        return albumsList;
    }

    /**
     * Builds one synthetic album from an RSS-style Instagram feed. Each item element becomes a
     * Photo marked as an Instagram photo, taking its title and url from the first text found under
     * those child tags.
     */
    private Album parseInstagramXML(String instagramFeedStr) throws XmlPullParserException, IOException {
        // The album's name, description, date and default id are fixed here rather than read from
        // the feed, and the description includes the stored handle. It always returns a non-null
        // album, which may have no photos.
        Album currentAlbum = new Album();
        currentAlbum.albumName = "Instagram";
        currentAlbum.albumDesc = "Photos from @" + FeedAccountPhotos.getInstance().getInstagram();
        // Fixed date text for this album. It is not taken from the feed.
        currentAlbum.albumDateTime = "2147483647";
        currentAlbum.albumDefaultImageID = "0";

        Album.Photo currentPic = null;
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(instagramFeedStr));
        int eventType = parser.getEventType();
        String name = "";
        // IDs follow the order in which item elements close. The first item gets "0", the second
        // "1", and so on. The fixed default image id "0" set above matches the first of these.
        int photoID = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(parser.getName() != null) {
                name = parser.getName();
            }

            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // A new photo starts only when no item is open. Tags outside an item do
                    // nothing.
                    if (name.equalsIgnoreCase("item") && currentPic == null) {
                        currentPic = new Album.Photo();
                        // Marks the photo as coming from Instagram, as opposed to the album feed.
                        // How this flag is used happens inside Album.Photo.
                        currentPic.instagramPhoto = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("item") && currentPic != null) {
                        if (currentPic.photoTitle == null)
                            currentPic.photoTitle = "";
                        // The ID is assigned when the item closes, so a nested item that was never
                        // opened still does not use up a number.
                        currentPic.photoID = "" + photoID;
                        photoID++;
                        currentAlbum.photoList.add(currentPic);
                        currentPic = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only the first title text inside an item is kept. Later text runs while name
                    // is still "title" are ignored because photoTitle is already set.
                    if (name.equalsIgnoreCase("title") && currentPic != null && currentPic.photoTitle == null) {
                        currentPic.photoTitle = parser.getText();
                    } else if (name.equalsIgnoreCase("url") && currentPic != null && currentPic.photoURL == null) {
                        currentPic.photoURL = parser.getText();
                    }
                    break;
            }
            eventType = parser.next();
        }

        // Photos are sorted by their natural order, so the order shown may differ from the feed
        // order and from the assigned IDs.
        Collections.sort(currentAlbum.photoList);
        return currentAlbum;
    }

    /**
     * Created and set to non-cancelable in onCreate. Every download path shows it, and setAlbums
     * dismisses it.
     */
    private ProgressDialog loadingDialog;
    /**
     * One LayoutInflater for this activity's adapters; it is created lazily by the first
     * PhotoGalleryRowAdapter.
     */
    private LayoutInflater inflater = null;
    /**
     * True once some album list is on screen. setAlbums uses it to decide whether a failed
     * download needs an error dialog or can quietly keep the current list.
     */
    private boolean listLoaded = false;
    private GoogleAnalytics mGaInstance;
    private Tracker myTracker;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before the findViewById calls below and before any
        // setAlbums call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery);

        // Account values come from string resources and are set on the singleton before any feed
        // URL is requested from it.
        FeedAccountPhotos.getInstance().setAID(getResources().getString(R.string.aid));
        FeedAccountPhotos.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccountPhotos.getInstance().setUsername(getResources().getString(R.string.username));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The handle comes from default shared preferences, with "" meaning none. Every Instagram
        // branch in this class tests for that empty value.
        String sInstagram = prefs.getString("OWNER_INSTAGRAM", "");
        Log.v(getClass().getSimpleName(), "Instagram: " + sInstagram);
        FeedAccountPhotos.getInstance().setInstagram(sInstagram);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        // Non-cancelable, so the user cannot dismiss the dialog while a blocking download is
        // running.
        loadingDialog.setCancelable(false);

        ImageView logoImageView = (ImageView)findViewById(R.id.logoImageView);
        // The bundled header is shown first. A saved feed_header.jpg, if present, replaces it
        // further down.
        logoImageView.setImageResource(R.drawable.photos_header);

        // Find the PullToRefreshLayout
        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

        // Give the PullToRefreshLayout the ActionBarPullToRefresh helper
        ActionBarPullToRefresh.from(this).allChildrenArePullable().listener(this).options(Options.create().noMinimize().build()).setup(mPullToRefreshLayout);

        // Cached feeds are shown first and a refresh check follows. Any failure here, including a
        // missing Instagram cache while a handle is set, switches to a blocking download.
        try {
            // openFileInput throws if the cache was never written. That exception is one way into
            // the download fallback in the catch block.
            BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(cacheFilename)));
            StringBuffer feedStr = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                // Adds "\n" back after each line. This keeps line breaks that a single-line cache
                // file would not have anyway.
                feedStr.append(line + "\n");
            }
            in.close();

            // online false means reading from the cache does not change the stored last-update
            // time.
            List<Album> albums = parseXML(this, feedStr.toString(), false);

            // With no Instagram handle the Instagram cache is never written, so it is not read.
            if(!FeedAccountPhotos.getInstance().getInstagram().equalsIgnoreCase("")) {
                in = new BufferedReader(new InputStreamReader(openFileInput(instagramCacheFilename)));
                feedStr = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    feedStr.append(line + "\n");
                }
                in.close();

                Album instagramAlbum = parseInstagramXML(feedStr.toString());
                if(instagramAlbum != null) {
                    Log.v(getClass().getSimpleName(), "Number of Photos on IG: " + instagramAlbum.photoList.size());
                    if(instagramAlbum.photoList.size() > 0) {
                        albums.add(instagramAlbum);
                    }
                }
            }
            // The list counts as loaded before setAlbums runs. This way a later failed refresh
            // does not show the network error dialog over the cached list.
            listLoaded = true;
            // A null list is routed into the same catch block that read or parse errors use.
            if(albums == null)
            {
                listLoaded = false;
                throw new Exception();
            }

            // Shows the cached list right away. The refresh check then runs in the background and
            // may replace it.
            setAlbums(albums);
            // Started only after the cached list is showing, so its optional download refreshes a
            // list that is already visible.
            new RefreshIfNeededTask(this).execute();
        } catch(Exception e) {
            e.printStackTrace();
            listLoaded = false;
            // With nothing cached, the dialog blocks the screen until DownloadAlbumsTask reaches
            // setAlbums, which dismisses it whether the download worked or failed.
            loadingDialog.show();
            new DownloadAlbumsTask(this).execute();
        }

        // Same directory and file name that RefreshHeaderTask writes to, so a header downloaded on
        // an earlier run is shown right away on this one.
        File headerFile = new File(FeedAccountPhotos.getInstance().getSaveFileDir(), "feed_header.jpg");
        if(headerFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(headerFile);
                // BitmapFactory.decodeStream returns null rather than throwing when the data
                // cannot be decoded.
                Bitmap bm = BitmapFactory.decodeStream(in);
                logoImageView.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The tracker is created here, and onStart needs it. onStart runs after onCreate in the
        // activity lifecycle.
        mGaInstance = GoogleAnalytics.getInstance(this);
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

        // The spinner is found as a sibling of the logo inside the logo's parent view. It stays
        // visible until RefreshHeaderTask hides it.
        View parent = (View)findViewById(R.id.logoImageView).getParent();
        if(parent != null) {
            ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
            if(spinner != null)
                spinner.setVisibility(View.VISIBLE);
        }

        // The header check runs on its own, alongside whichever album path was taken above.
        new RefreshHeaderTask(this).execute();
    }

    /**
     * Reports one screen view each time the activity becomes visible, not only when it is created.
     */
    public void onStart() {
        super.onStart();

        //Report the screen view
        myTracker.sendView(getResources().getString(R.string.app_name));
    }

    /**
     * Called by the pull-to-refresh layout. It always forces a full album download instead of
     * asking the refresh-check endpoint first.
     */
    public void onRefreshStarted(View view) {
        // Clearing the flag means a failed download here shows the network error dialog, even when
        // a list is already on screen.
        listLoaded = false;
        loadingDialog.show();
        new DownloadAlbumsTask(this).execute();

        // Clearing the stored header date makes RefreshHeaderTask skip its stored-value branch and
        // ask the server for the header again.
        FeedAccountPhotos.setHeaderDate("");

        View parent = (View)findViewById(R.id.logoImageView).getParent();
        if(parent != null) {
            ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
            if(spinner != null)
                spinner.setVisibility(View.VISIBLE);
        }

        // The header spinner shown just above is hidden again by this task's onPostExecute or by
        // its download callback.
        new RefreshHeaderTask(this).execute();
    }

    /**
     * Common endpoint for the cache path and for every download. It rebuilds the adapter,
     * dismisses the dialog and ends the pull-to-refresh animation in both branches.
     */
    public void setAlbums(List<Album> albums)
    {
        // Null means the download failed. The singleton keeps its earlier albums, so the new
        // adapter below shows the previous list, or the placeholder row if there never was one.
        if(albums == null) {
            ListView albumListView = (ListView)findViewById(R.id.listView);
            // The error appears only when no list was already showing. A failed background refresh
            // over a cached list stays silent.
            if(!listLoaded) {
                String error_title = "Network Error";
                String error_message = "Failed to connect to network. Please try again later.";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(error_title)
                        .setMessage(error_message)
                        .setPositiveButton("OK", null)
                        .show();
            }

            // Dismissing when the dialog is not showing does nothing, so this is safe to call from
            // the cache path too.
            loadingDialog.dismiss();
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshComplete();

            // Built even after a failure, so the list and its click listener are still in place.
            PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(this);
            albumListView.setAdapter(adapter);
            albumListView.setOnItemClickListener(this);
        }
        else {
            // Must come before the adapter is built, because the adapter constructor reads the
            // album list from the singleton.
            FeedAccountPhotos.getInstance().setAlbums(albums);
            PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(this);
            ListView albumListView = (ListView)findViewById(R.id.listView);
            albumListView.setAdapter(adapter);
            albumListView.setOnItemClickListener(this);

            loadingDialog.dismiss();
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshComplete();
            // Marks a successful load, so later failures stop showing the error dialog.
            listLoaded = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The album is handed to the next screen as an index into the singleton's list, not as an
        // object in the Intent. That index follows the adapter order, which is the same list
        // order.
        FeedAccountPhotos.getInstance().setCurrentAlbumIndex(position);
        startActivity(new Intent(this, PhotoAlbumActivity.class));
    }

    /**
     * Fetches the refresh-check URL. On the UI thread it starts a full album download only if the
     * response is exactly "1", ignoring case.
     */
    public class RefreshIfNeededTask extends AsyncTask<String, Void, String> {
        private PhotoGalleryActivity activity;
        public RefreshIfNeededTask(PhotoGalleryActivity activity)
        {
            this.activity = activity;
        }

        protected String doInBackground(String ...urls)
        {
            // A null URL means no check is possible. This is treated as "refresh needed".
            String refreshCheckURL = FeedAccountPhotos.getInstance().refreshCheckURL();
            String feedStr = "";
            if(refreshCheckURL == null) {
                // Forces a download when there is no check URL. For example, null gives "1", and
                // onPostExecute then starts DownloadAlbumsTask.
                feedStr = "1";
            }
            else {
                InputStreamReader in = null;
                try {
                    URL site = new URL(refreshCheckURL);
                    URLConnection con = site.openConnection();

                    con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                    InputStream inStream = con.getInputStream();
                    in = new InputStreamReader(inStream);
                    BufferedReader br = new BufferedReader(in);
                    String str;
                    while ((str = br.readLine()) != null) {
                        // Lines are joined without separators. A body of "1" followed by a newline
                        // becomes "1" and matches. A body of "0" does not.
                        feedStr += str;
                    }
                    br.close();
                } catch (Exception e) {
                    // Errors are not printed here. feedStr keeps whatever was read before the
                    // failure, often "", which does not equal "1", so no download starts.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            return feedStr;
        }

        protected void onPostExecute(String result) {
            // Any other answer, including the "" left by a failed check, keeps the cached list as
            // it is.
            if(result != null && result.equalsIgnoreCase("1")) {
                loadingDialog.show();
                new DownloadAlbumsTask(activity).execute();
            }
        }
    }

    /**
     * Works out the URL of a newer header image, or null if there is none. It uses the stored
     * header date and URL when both are set and asks the server otherwise, then downloads and
     * saves the image on the UI thread.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
        private PhotoGalleryActivity activity;
        public RefreshHeaderTask(PhotoGalleryActivity activity)
        {
            this.activity = activity;
        }

        /**
         * A ParseException in the stored branch is printed, and the method falls through to return
         * null. Any exception in the network branch is swallowed and also gives null.
         */
        protected String doInBackground(String ...urls)
        {
            Log.v(getClass().getSimpleName(), "Photos sHeaderDate: " + FeedAccountPhotos.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Photos sHeaderURL: " + FeedAccountPhotos.getHeaderURL());
            // Both stored values must be non-empty to skip the network. onRefreshStarted clears
            // the date, which forces the server branch.
            if(!FeedAccountPhotos.getHeaderDate().equalsIgnoreCase("") && !FeedAccountPhotos.getHeaderURL().equalsIgnoreCase("")) {
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                //Use stored date to check
                try {
                    // shouldUpdateHeader compares the stored date with the activity's state. When
                    // it says yes, the already-known URL is returned without contacting the
                    // server.
                    if(FeedAccountPhotos.getInstance().shouldUpdateHeader(activity, FeedAccountPhotos.getHeaderDate())) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccountPhotos.getHeaderURL();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
            }
            else {
                // The server branch. The response is expected to be XML with a photosheader
                // element that parseHeaderURL reads.
                String refreshCheckURL = FeedAccountPhotos.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
                String feedStr = "";
                // A null URL skips the request and gives null, so the spinner is simply hidden.
                if(refreshCheckURL != null) {
                    InputStreamReader in = null;
                    try {
                        URL site = new URL(refreshCheckURL);
                        URLConnection con = site.openConnection();

                        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                        InputStream inStream = con.getInputStream();
                        in = new InputStreamReader(inStream);
                        BufferedReader br = new BufferedReader(in);
                        String str;
                        while ((str = br.readLine()) != null) {
                            feedStr += str;
                        }
                        br.close();

                        // Returning inside try still runs the finally block, so the reader is
                        // closed on success as well.
                        return parseHeaderURL(feedStr);
                    } catch (Exception e) {
                    } finally {
                        // Closes the reader on every path out of the request, including the
                        // swallowed exceptions.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

                // Reached when the URL was null or the request or parsing threw.
                return null;
            }

            // Reached from the stored-value branch when no update is needed or the date failed to
            // parse.
            return null;
        }

        //Return Header URL or null
        private String parseHeaderURL(String feedStr) throws Exception {
            // Reads the first photosheader element. A lastupdate attribute that shouldUpdateHeader
            // rejects stops parsing with null. Otherwise the element's first non-whitespace text
            // is returned as the image URL. An element with no lastupdate attribute returns its
            // text without any date check.
            Log.v(getClass().getSimpleName(), "parseHeaderURL");
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(feedStr));

            int eventType = parser.getEventType();
            String attrib;

            String name = "";
            String value;
            // A parse error or a shouldUpdateHeader ParseException escapes to doInBackground,
            // which turns it into null.
            while (eventType != XmlPullParser.END_DOCUMENT){
                if(parser.getName() != null) {
                    name = parser.getName();
                }
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The attributes are checked on the start tag, before the text event
                        // comes, so a rejected date returns before any URL is read.
                        if (name.equalsIgnoreCase("photosheader")){
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                attrib = parser.getAttributeName(i);
                                if(attrib.equalsIgnoreCase("lastupdate")) {
                                    value = parser.getAttributeValue(null, attrib);
                                    // For example, if shouldUpdateHeader returns false for the
                                    // given lastupdate, the result is null even though a URL
                                    // follows in the text.
                                    if(FeedAccountPhotos.getInstance().shouldUpdateHeader(activity, value) == false) {
                                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return null;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // The whitespace test skips indentation text between tags. Such text would
                        // otherwise be read while name still holds "photosheader".
                        if (name.equalsIgnoreCase("photosheader") && !parser.isWhitespace()) {
                            Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                            // The first non-whitespace text run is returned as is, with no
                            // trimming.
                            return parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
            Log.v(getClass().getSimpleName(), "Reached End of Document so Return");

            // Reached when the document has no usable photosheader text.
            return null;
        }

        /**
         * Runs on the UI thread. A null result only hides the spinner. A URL starts the image
         * download, and the spinner is hidden in the callback.
         */
        protected void onPostExecute(String result) {
            if(result == null) {
                View parent = (View)findViewById(R.id.logoImageView).getParent();
                if(parent != null) {
                    ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
                    if(spinner != null)
                        spinner.setVisibility(View.INVISIBLE);
                }
            } else {
                // The delegate runs once the image download finishes. This is where the image is
                // saved so onCreate can show it on later launches.
                DownloadImageTask downloadHeaderImageTask = new DownloadImageTask((ImageView)activity.findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
                    @Override
                    public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                        View parent = (View)findViewById(R.id.logoImageView).getParent();
                        // A failed download leaves any saved header file unchanged and only hides
                        // the spinner.
                        if (img == null) {
                            if (parent != null) {
                                ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                                if (spinner != null)
                                    spinner.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Same path that onCreate reads from. The old file is deleted before
                            // the new bitmap is written.
                            File file = new File(FeedAccountPhotos.getInstance().getSaveFileDir(), "feed_header.jpg");
                            if (file.exists()) {
                                file.delete();
                            }
                            //Save the header image to the directory
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(file);
                                // Saved as JPEG at quality 100, whatever format the downloaded
                                // image had.
                                img.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The spinner is hidden after the save attempt, whether or not the
                            // save worked.
                            if (parent != null) {
                                ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                                if (spinner != null)
                                    spinner.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                // The header URL found in doInBackground is the single argument for the image
                // download.
                downloadHeaderImageTask.execute(result);
            }
        }
    }
}
