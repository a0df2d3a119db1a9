/*
 * Checks the video channel list and supplies helpers that the radio test shares: bitmapOf,
 * titleOf, loadedList, pullDown and pullDownOffline. resetVideosState returns the
 * FeedAccountVideos singleton to a first load with the header shown, a cache folder under the
 * app's files directory and an empty header date and URL, because the singleton outlives each
 * activity. The header tests compare the stored "lastheaderupdatevideos" preference with the
 * server's value to decide whether the downloaded header replaces the default one, including on a
 * device set to Japanese.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelsListActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();

	/**
	 * The key under which FeedAccountPhotos caches the downloaded header bitmap.
	 */
	static final String HEADER_URL = "http://www.music-feeds.example/images/videos_header.png";

	/** The videos state as MainActivity leaves it before the Videos tab starts. */
	@Before
	public void resetVideosState() {
		FeedAccountVideos fav = FeedAccountVideos.getInstance();
		// Cached list files go into a "cache" folder under the application's files directory.
		fav.setSaveFileDir(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator + "cache");
		fav.setShowHeader(true);
		fav.setFirstLoad(true);
		fav.setYoutube("");
		FeedAccountVideos.setHeaderDate("");
		FeedAccountVideos.setHeaderURL("");
	}

	static Bitmap bitmapOf(View row, int id) {
		ImageView iv = (ImageView) row.findViewById(id);
		// Gives null while the ImageView holds no BitmapDrawable, so loadedList can keep polling
		// until the download arrives.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}

	static String titleOf(View row) {
		return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
	}

	/** Waits for rows rows, each with its thumbnail downloaded. */
	static ListView loadedList(Activity a, int rows) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> {
			// Any other child count fails, more rows as well as fewer.
			if (list.getChildCount() != rows) return false;
			for (int i = 0; i < rows; i++)
				if (bitmapOf(list.getChildAt(i), R.id.thumbImageView) == null) return false;
			return true;
		});
		return list;
	}

	/** A finger dragged down by half the layout's height, starting at its top. */
	static void pullDown(View ptr) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 5 px below the top and ends half the height lower; on an 800 px layout
		// it goes from y 5 to 405.
		float x = ptr.getWidth() / 2f, y = 5, y2 = y + ptr.getHeight() / 2f;
		// Down, move and up are spaced 50 ms apart and share one down time, so they form one
		// gesture.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y2, 0));
	}

	/** pullDown with no network (PhotoGalleryActivityTest.offline), until the "Network Error" alert shows. */
	static void pullDownOffline(View ptr) throws Exception {
		// Network access goes back on in finally, even if the alert never shows and the wait
		// fails.
		PhotoGalleryActivityTest.offline(true);
		try {
			pullDown(ptr);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Network Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			PhotoGalleryActivityTest.offline(false);
		}
	}

	@Test
	public void listsTheChannelsWithTheirThumbnails() throws Exception {
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		ListView list = loadedList(a, 2);
		assertEquals("Freestyles", titleOf(list.getChildAt(0)));
		assertEquals("Studio Sessions", titleOf(list.getChildAt(1)));
		// Widths of 12 and 14 px tell the two thumbnails apart, so each row has its own image.
		assertEquals(12, bitmapOf(list.getChildAt(0), R.id.thumbImageView).getWidth());
		assertEquals(14, bitmapOf(list.getChildAt(1), R.id.thumbImageView).getWidth());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void headerImageIsReplacedOnlyByANewerVideosheader() throws Exception {
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		View spinner = a.findViewById(R.id.progressBar);
		// The spinner turns invisible once the header work is done.
		waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
		Bitmap served = FeedAccountPhotos.getInstance().getImage(HEADER_URL);
		// The header is found from the root view, and it must be the very bitmap the cache holds.
		assertSame(served, bitmapOf(a.findViewById(R.id.logoImageView).getRootView(), R.id.logoImageView));
		// The server's lastupdate value is stored for comparison on the next start.
		assertEquals("3/7/2014 2:05:09 PM", a.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
				.getString("lastheaderupdatevideos", null));

		// the same lastupdate again: the default header stays
		VideoChannelsListActivity b = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		View spinnerB = b.findViewById(R.id.progressBar);
		waitFor(() -> spinnerB.getVisibility() == View.INVISIBLE);
		// The stored value equals the server's, so the second screen keeps its default header.
		assertNotSame(served, bitmapOf(b.findViewById(R.id.logoImageView).getRootView(), R.id.logoImageView));
	}

	@Test
	@Config(qualifiers = "ja")
	public void aNewerVideosheaderIsTakenOnADeviceInAnotherLanguage() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// An earlier stored value makes the server's header newer; the comparison has to hold
		// under the Japanese locale set by the qualifier.
		prefs.edit().putString("lastheaderupdatevideos", "3/6/2014 2:05:09 PM").commit();
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		View spinner = a.findViewById(R.id.progressBar);
		waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
		assertEquals("3/7/2014 2:05:09 PM", prefs.getString("lastheaderupdatevideos", null));
		assertSame(FeedAccountPhotos.getInstance().getImage(HEADER_URL), bitmapOf(spinner.getRootView(), R.id.logoImageView));
	}

	@Test
	public void pullingTheListDownReloadsIt() throws Exception {
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		ListView list = loadedList(a, 2);
		ListAdapter before = list.getAdapter();
		// Set non-empty so that the check below shows the pull clearing the header date.
		FeedAccountVideos.setHeaderDate("1/1/2014");

		pullDown(a.findViewById(R.id.ptr_layout));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", FeedAccountVideos.getHeaderDate());
		waitFor(() -> list.getAdapter() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aFailedRefreshShowsTheNetworkErrorAndAPlaceholderThatOpensNothing() throws Exception {
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		ListView list = loadedList(a, 2);
		pullDownOffline(a.findViewById(R.id.ptr_layout));
		// After a failed refresh the list holds one placeholder row.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aChannelWithNoYoutubeNameOpensNothing() throws Exception {
		// the kept copy, where onCreate both looks for it and reads it
		Context app = RuntimeEnvironment.getApplication();
		// The save directory is the files directory itself, so the file written by openFileOutput
		// is the copy that onCreate finds.
		FeedAccountVideos.getInstance().setSaveFileDir(app.getFilesDir().getAbsolutePath());
		FileOutputStream out = app.openFileOutput("videochannelslist.xml", Context.MODE_PRIVATE);
		// This channel has an id and a name but no youtube element.
		out.write("<channels><item><id>15</id><name>Coming Soon</name></item></channels>".getBytes());
		out.close();
		VideoChannelsListActivity a = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The row is built straight from the adapter, with no wait for layout.
		assertEquals("Coming Soon", titleOf(list.getAdapter().getView(0, null, list)));
		list.performItemClick(null, 0, 0);
		// Tapping a channel without a youtube name starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
