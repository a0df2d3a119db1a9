package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PhotoPageActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static so the full-screen state survives the activity being recreated. onCreate resets it to
	 * true only on a fresh start, and each page reads it for its caption visibility when the page
	 * is built.
	 */
	private static boolean navBarShowing;
	private GoogleAnalytics mGaInstance;
	/**
	 * Static tracker assigned in onCreate. Every share handler and the page-scroll handler send
	 * events through it, so they rely on onCreate having run first.
	 */
	private static Tracker myTracker;
	/**
	 * Owner handle read from default shared preferences. The Twitter share branch replaces it with
	 * the string resource when it is empty or "undefined", and that replacement stays for later
	 * shares in this activity.
	 */
	private String sTwitter = "";
	/**
	 * Last pager position already reported to analytics. Starting at -1 makes the first
	 * onPageScrolled call always send an event.
	 */
	private int mCurPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_page);
		
		//Get Twitter handle from preferences
		sTwitter = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_TWITTER", "");
		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Add carat to icon
		
		// A restored activity keeps whatever navBarShowing held before, so full-screen mode
		// carries over when the activity is recreated.
		if (savedInstanceState == null) {
			navBarShowing = true;
		}
		
		// The shared model index is zero-based, so one is added for the title. For example, index
		// 2 in an album of 10 photos shows "3 of 10".
		int currentPhotoIndex = FeedAccountPhotos.getInstance().getCurrentPhotoIndex() + 1;
		int numTotalPhotos = FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().size();
		setTitle( currentPhotoIndex + " of " + numTotalPhotos );
		
		ExtendedViewPager pagerView = (ExtendedViewPager) findViewById(R.id.pagerView);
		// The adapter is set before setCurrentItem so the pager has pages to jump to. Subtracting
		// one turns the display number back into the zero-based page.
		pagerView.setAdapter(new TouchImageAdapter(this));
		pagerView.setOnPageChangeListener(this);
		pagerView.setCurrentItem(currentPhotoIndex - 1);
		
		// The action bar and window flag are set from the same flag the adapter uses for captions,
		// so bar and captions start out in agreement.
		if(!navBarShowing) {
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//Set up analytics tracker
		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	}
	
	//Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getSupportMenuInflater();
	        inflater.inflate(R.menu.photo_menu, menu);
            return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, but control still falls through to the share check below and the
		// method returns true.
		if (item.getItemId() == android.R.id.home) {
			finish();
		    }
		
		if (item.getItemId() == R.id.shareButton) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Send via");
			
			// Order matters here: the click id (0 to 3) indexes these labels and selects the
			// matching case in the switch below.
			String[] aOptions = { "Email", "Text Message", "Twitter", "Facebook" };
			final PhotoPageActivity activity = this; // To avoid confusion of 'this' in the onClick handler
			
			alert.setItems(aOptions, new DialogInterface.OnClickListener()   {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			    	Log.v(getClass().getSimpleName(), "Share via: " + id);
			    	// The photo is looked up at click time from the shared current index. It is
			    	// whatever page onPageScrolled last recorded, not necessarily the page shown
			    	// when the dialog opened.
			    	Album.Photo photo = FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().get(FeedAccountPhotos.getInstance().getCurrentPhotoIndex());
			    	switch( id ) {
				    	case 0:
				    		//Email
				    		Intent emailIntent = new Intent(Intent.ACTION_SEND);
				    		// The recipient is left blank, the subject is the photo title and the
				    		// body is its full URL. The message/rfc822 type limits the chooser to
				    		// apps that handle email.
				    		emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, photo.photoTitle);
				    		emailIntent.putExtra(Intent.EXTRA_TEXT, photo.getFullPhotoURL());
				    		emailIntent.setType("message/rfc822");
				    		startActivity(Intent.createChooser(emailIntent, "Send email..."));
				    		
				    		//Track Event: Share Photo
							myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Photo", "Email", null);
				    		break;
				    	case 1:
				    		//Text Message
				    		try { 
				    			// The bare sms: URI opens an empty compose screen, and the URL is
				    			// prefilled through sms_body. If starting it fails, an error
				    			// dialog appears instead, and the event is tracked either way.
				    			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				    			sendIntent.putExtra("sms_body", photo.getFullPhotoURL());
				    			startActivity(sendIntent);
				    		} catch (Exception e) {
				    			new AlertDialog.Builder(activity)
				    					.setTitle("Error")
				    					.setMessage("Unable to send a Text Message from this device.")
				    					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    											 @Override
				    											 public void onClick(DialogInterface dialog, int which) {	}
				    										 }
				    			).show();
				    		}
				    		//Track Event: Share Photo
							myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Photo", "Text Message", null);
				    		break;
				    	case 2:
				    		//Twitter
				    	    Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

				    		//Build Tweet
				    		String sTweet = photo.photoTitle + " " + photo.getFullPhotoURL();
				    		// Falls back to the string resource when the preference is empty or
				    		// "undefined". The test is repeated because the resource may itself be
				    		// empty, in which case no "via @" suffix is added to the tweet.
				    		if (sTwitter.equals("") || sTwitter.equals("undefined")) {
				    			sTwitter = getResources().getString(R.string.twitter); 
				    			}
				    		if (!(sTwitter.equals("") || sTwitter.equals("undefined")))
				    			{sTweet = sTweet + " via @" + sTwitter;}
				    		
				    		//Try to launch native Twitter App
				    		if (!initShareIntent("twi", "", sTweet)) {
				    			// Launch web version if Twitter App is not installed
				    			String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.photosite.example%2F" 
				        				+ getResources().getString(R.string.username) + "%2F";
								try {
					    	    	//Append Photo URL
					    	    	sURLTwitter += "&url=" + URLEncoder.encode(photo.getFullPhotoURL(), "utf-8");

					    	    	//Append Photo Title
				    	       		sURLTwitter += "&text=" + URLEncoder.encode(photo.photoTitle, "utf-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
									
			    	       		//Attribute to the owner's Twitter account
				    			if (!sTwitter.equals(""))
				    				{sURLTwitter += "&via=" + sTwitter;}
				    			
			    	    	    Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
				    			Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
				    			startActivity(browserIntentTwitter);							
							}
			    			
				    		//Track Event: Share Photo
				    		myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Photo", "Twitter", null);
				    		break;
				    	case 3: 
				    		try {
								// The URL and title are encoded the same way as in the Twitter
								// browser branch, and the sharer page opens in a browser. If
								// encoding fails, the launch is skipped but the event is still
								// tracked.
								Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" 
										+ URLEncoder.encode(photo.getFullPhotoURL(), "utf-8")
										+ "&t=" + URLEncoder.encode(photo.photoTitle, "utf-8")));
								startActivity(browserIntentFB);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
				    		}
				    		
				    		//Track Event: Share Photo
				    		myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Photo", "Facebook", null);
				    		break;
			    	}
			    }
			});
			alert.show();
		}
	
		// Every item counts as handled, including ids this method does not recognise.
		return true;
	} 
	
	/**
	 * Asks the package manager for every activity that accepts an image/jpeg ACTION_SEND. It picks
	 * the first whose package or class name, lowercased, contains type, then targets the intent at
	 * that package. For example, "twi" matches any package name containing "twi". It returns true
	 * only when a match was found and a chooser was started; an empty list or no match returns
	 * false and launches nothing.
	 */
	private boolean initShareIntent(String type, String sSubject, String sText) {
		boolean result = false;
		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
	        // The MIME type only selects candidate apps. The intent itself carries text extras,
	        // not an image stream.
	        share.setType("image/jpeg");

	        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

	        if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				// This is a substring test on lowercased names, so the type argument must be
				// lowercase to ever match.
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
					info.activityInfo.name.toLowerCase().contains(type) ) {
					share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
					share.putExtra(Intent.EXTRA_TEXT, sText);
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
					}
				}
		
			if (!found) {
				return result;
				}
			
			startActivity(Intent.createChooser(share, "Select"));
			result = true;
			}
		
		return result;
		}

	/**
	 * Called from each page image's click listener. It flips the shared flag and updates the
	 * action bar, the full-screen window flag and the captions together.
	 */
	public void toggleNavBar(){
		if(navBarShowing) {
			navBarShowing = false;
			
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			//Hide the captions as well
			View captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234);
			// Each lookup can return null, for example past either end of the album or for a page
			// the pager has already destroyed.
			if (captionView != null)
				{captionView.setVisibility(View.INVISIBLE);}
			captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234-1);
			if (captionView != null)
				{captionView.setVisibility(View.INVISIBLE);}
			captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234+1);
			if (captionView != null)
				{captionView.setVisibility(View.INVISIBLE);}
		} else {
			navBarShowing = true;
			
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			//Show the captions as well
			View captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234);
			if (captionView != null)
				{captionView.setVisibility(View.VISIBLE);}
			captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234-1);
			if (captionView != null)
				{captionView.setVisibility(View.VISIBLE);}
			captionView = findViewById(FeedAccountPhotos.getInstance().getCurrentPhotoIndex()+1234+1);
			if (captionView != null)
				{captionView.setVisibility(View.VISIBLE);}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Called repeatedly while a swipe is in progress, so the shared index and the title follow
		// the scroll as it happens, not only when a page settles.
		FeedAccountPhotos.getInstance().setCurrentPhotoIndex(position);
		
		int currentPhotoIndex = FeedAccountPhotos.getInstance().getCurrentPhotoIndex() + 1;
		int numTotalPhotos = FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().size();
		setTitle( currentPhotoIndex + " of " + numTotalPhotos );
		
		//Track Photos
		if(mCurPosition != position)
		{
		    Album.Photo photo = FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().get(position);
		    myTracker.sendEvent(getResources().getString(R.string.app_name), "Photos", photo.getFullPhotoURL(), null);
		    Log.v(getClass().getSimpleName(), "Track Event: " + photo.getFullPhotoURL());
		    mCurPosition = position;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// nothing
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// nothing
	}

	/**
	 * A static nested class holds no implicit link to the activity. It keeps one explicitly and
	 * casts it to PhotoPageActivity in click handlers, so it must be built with that activity.
	 */
	static class TouchImageAdapter extends PagerAdapter {
		Activity activity;
		LayoutInflater inflater = null;
		
		public TouchImageAdapter(Activity activity) {
			this.activity = activity;
			// Each adapter takes its inflater from its own activity.
			if(inflater == null) {
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}
		
		@Override
		public int getCount() {
			// The page count follows the current album in the shared model.
			return FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().size();
		}
		
	       @Override
	       public View instantiateItem(ViewGroup container, final int position) {

	    	   // Each page is a RelativeLayout that holds the zoomable image, a centred progress
	    	   // bar and a caption at the bottom. The layout itself is returned to the pager as
	    	   // the page key.
	    	   RelativeLayout layout = new RelativeLayout(container.getContext()); 
	    	   container.addView(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	    	   
	    	   TouchImageView img = new TouchImageView(container.getContext());
	    	   img.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {	((PhotoPageActivity) activity).toggleNavBar();	} });
	    	   
	    	   final Album.Photo photo = FeedAccountPhotos.getInstance().getCurrentAlbumPhotos().get(position);

	    	   // The download is started before the views are laid out. When it finishes, the
	    	   // delegate either swaps in an error message or installs the bitmap and a long-press
	    	   // save option.
	    	   DownloadImageTask task = new DownloadImageTask(img, new DownloadImageTask.DownloadImageDelegate() {
	     	 		@Override
					public void imageDownloadFinished(ImageView imgView, final Bitmap bitmap) {
						// On failure, the image view is replaced by a centred white message at the
						// same child index with the same layout params. The spinner, found by its
						// fixed id, is then removed from that same page layout.
						if (bitmap == null) {
							TextView errorText = new TextView(activity);
							errorText.setText("The image cannot be loaded right now. Please try again");
							errorText.setGravity(Gravity.CENTER);
							errorText.setLayoutParams(imgView.getLayoutParams());
							errorText.setTextColor(Color.WHITE);
							ViewGroup parent = (ViewGroup) imgView.getParent();
							int index = parent.indexOfChild(imgView);
							parent.removeView(imgView);
							parent.addView(errorText,index);
							ProgressBar bar = (ProgressBar) parent.findViewById(R.id.progressBar);
							parent.removeView(bar);
						}
						
						imgView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								final Context ctx = v.getContext();
								AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
								dialog.setTitle("Save Image to Photo Gallery?");
								dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
					    	    		// The saved image's title is built from the album id and
					    	    		// the shared current index at save time. For example,
					    	    		// album id 7 and index 3 give "album_7_photo_3", and the
					    	    		// album name becomes the description.
					    	    		int index = FeedAccountPhotos.getInstance().getCurrentPhotoIndex();
					    	    		
										Album curAlbum = FeedAccountPhotos.getInstance().getAlbums().get(FeedAccountPhotos.getInstance().getCurrentAlbumIndex());
										MediaStore.Images.Media.insertImage(ctx.getContentResolver(), 
												bitmap, 
												"album_" + curAlbum.albumID + "_photo_" + index, 
												curAlbum.albumName);
									}
								});
								dialog.setNegativeButton("Cancel", null);
								dialog.show();
								
								return true;
							}
						});
						
						imgView.setImageBitmap(bitmap);
					}
	       		});
	    	   // Downloads the full-size URL of the photo at this page position.
	    	   task.execute(new String[]{photo.getFullPhotoURL()});
	    	   
	    	   layout.addView(img,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	    	   
	    	   ProgressBar progressBar = new ProgressBar(container.getContext());
	    	   // A fixed id lets the download delegate find and remove the spinner within this
	    	   // page's own layout.
	    	   progressBar.setId(R.id.progressBar);
	    	   RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    	   lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	   lp.addRule(RelativeLayout.CENTER_VERTICAL);
	    	   progressBar.setLayoutParams(lp);
	    	   layout.addView(progressBar);
	    	   
	    	   TextView captionTextView = new TextView(container.getContext());
	    	   // This offset must match the one toggleNavBar searches for, or captions will not
	    	   // follow the navigation bar.
	    	   captionTextView.setId(position+1234);
	    	   captionTextView.setText(photo.photoTitle);
	    	   captionTextView.setTextColor(Color.WHITE);
	    	   captionTextView.setGravity(Gravity.CENTER);
	    	   captionTextView.setPadding(5,5,5,10);
	    	   RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    	   lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	   lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	   captionTextView.setLayoutParams(lp1);
	    	   // New pages take on the current full-screen state.
	    	   captionTextView.setVisibility(navBarShowing? View.VISIBLE:View.INVISIBLE);
	    	   layout.addView(captionTextView);

	    	   return layout;
	       }

	       @Override
	       public void destroyItem(ViewGroup container, int position, Object object) {
	           // Removes the page layout that instantiateItem returned as its key.
	           container.removeView((RelativeLayout) object);
	       }

	       @Override
	       public boolean isViewFromObject(View view, Object object) {
	           // This test works because instantiateItem returns the page view itself as the key.
	           return view == object;
	       }
	}
}
