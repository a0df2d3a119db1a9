/*
 * Exercises PhotoGalleryActivity: the album list downloaded or read from the kept copy, the
 * appended Instagram album, pull-to-refresh, the network-error placeholder and the header image.
 * freshStart clears the FeedAccountPhotos singleton's albums, last update and header fields,
 * because the singleton outlives each activity. offline() cuts the network by setting the JVM's
 * HTTP proxy properties, and the @After restores it. A test starts the activity several times to
 * act as later launches, then polls the list, dialogs and cached bitmaps with waitFor or idle.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();
	/**
	 * The rows() text of the three albums the server gives, with the Instagram album last.
	 */
	static final String ALL = "[Summer: Beach shots, Spring Tour: On the road, Instagram: Photos from @deadendhiphop]";
	static final String HEADER = "http://www.music-feeds.example/images/photos_header.png";

	/** The singleton outlives an activity: each test starts from a fresh app start (MainActivity's part). */
	@Before
	public void freshStart() {
		FeedAccountPhotos.getInstance().setAlbums(null);
		// No last download is recorded, so the first start downloads the albums.
		FeedAccountPhotos.getInstance().setLastUpdate(null, null);
		FeedAccountPhotos.setHeaderDate("");
		FeedAccountPhotos.setHeaderURL("");
		// The kept gallery.xml and the saved header both live under the app's files directory.
		FeedAccountPhotos.getInstance().setSaveFileDir(app().getFilesDir().getAbsolutePath());
		offline(false);
	}

	@After
	public void online() {
		// The proxy properties are JVM-wide and would leave later tests offline.
		offline(false);
	}

	@Test
	public void listsTheAlbumsKeepsThemAndDownloadsAgainWhenTheCheckAnswers1() throws Exception {
		instagram("deadendhiphop");
		final ListView list = (ListView) start().findViewById(R.id.listView);
		waitFor(() -> count(list) == 3);
		assertEquals(ALL, rows(list));
		assertFalse(loading());
		String stored = app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("lastUpdate", null);
		// Matches a stored value such as "7/1/2014 12:00:00 AM": month/day/year, hour, two-digit
		// minutes and seconds, and AM or PM.
		assertTrue(stored, stored.matches("\\d+/\\d+/\\d{4} \\d+:\\d\\d:\\d\\d [AP]M"));
		// the row's thumbnail is the album's default photo
		final View row = list.getAdapter().getView(0, null, list);
		// Compares identity: the row must show the very Bitmap object cached for that URL.
		waitFor(() -> bitmap(row.findViewById(R.id.thumbImageView)) == cached("http://www.music-feeds.example/photos/2014/07/thumbs/102.png"));

		// next start: the kept copy (made older here) is on screen at once, even with no network
		FileOutputStream out = app().openFileOutput("gallery.xml", Context.MODE_PRIVATE);
		// A kept file with a single album "Old" shows that the next start reads this file and not
		// the network.
		out.write("<g><album albumname=\"Old\" description=\"Kept\"></album></g>".getBytes());
		out.close();
		offline(true);
		final ListView kept = (ListView) start().findViewById(R.id.listView);
		// 1000 ms means 20 rounds of a main-looper idle and a 50 ms sleep.
		idle(1000);
		// The kept Instagram album is still appended after the kept file's album.
		assertEquals("[Old: Kept, Instagram: Photos from @deadendhiphop]", rows(kept));
		assertTrue(alert() == null);
		assertFalse(loading());
		// online, nothing newer than the last download: the refresh check answers "0" and the kept copy stays
		offline(false);
		final ListView same = (ListView) start().findViewById(R.id.listView);
		idle(1000);
		assertEquals("[Old: Kept, Instagram: Photos from @deadendhiphop]", rows(same));
		// the albums changed after the last download: the check answers "1" and they are downloaded again
		FeedAccountPhotos.getInstance().setLastUpdate("7/1/2014 12:00:00 AM", app());
		final ListView again = (ListView) start().findViewById(R.id.listView);
		// Waits for the three downloaded albums to replace the kept list.
		waitFor(() -> count(again) == 3);
		assertEquals(ALL, rows(again));
	}

	@Test
	public void appendsTheInstagramFeedAsTheLastAlbum() throws Exception {
		instagram("deadendhiphop");
		start();
		waitFor(() -> FeedAccountPhotos.getInstance().getAlbums() != null);
		// Index 2 is the third album, the appended Instagram one.
		Album ig = FeedAccountPhotos.getInstance().getAlbums().get(2);
		List<String> photos = new ArrayList<String>();
		for (Album.Photo p : ig.photoList)
			photos.add(p.photoID + " " + p.photoTitle + " " + p.getFullPhotoURL());
		// Photo ids count from 0 in feed order, and each full URL is the feed's image address.
		assertEquals("[0 Studio night http://cdn.example/ig/p1.png, 1 Crowd http://cdn.example/ig/p2.png]", photos.toString());
		// The album's default photo is the first one, and its thumbnail URL is that photo's full
		// image address.
		assertEquals("http://cdn.example/ig/p1.png", ig.defaultPhoto().getThumbURL());

		// no feed for that handle: the owner's albums still come (no last download: downloaded again)
		instagram("nobody");
		// Clearing the last update forces a download on the next start.
		FeedAccountPhotos.getInstance().setLastUpdate(null, null);
		final ListView list = (ListView) start().findViewById(R.id.listView);
		waitFor(() -> count(list) == 2);
		assertEquals("[Summer: Beach shots, Spring Tour: On the road]", rows(list));
		// handle cleared: the kept Instagram copy is not shown either
		instagram("");
		offline(true);
		ListView kept = (ListView) start().findViewById(R.id.listView);
		// No wait is needed: the kept albums are already on screen when start returns.
		assertEquals("[Summer: Beach shots, Spring Tour: On the road]", rows(kept));
	}

	@Test
	public void withNoInstagramHandleTheKeptAlbumsAreShownAtOnce() throws Exception {
		instagram("");
		final ListView list = (ListView) start().findViewById(R.id.listView);
		waitFor(() -> count(list) == 2);
		// next launch, with no network: the kept copy is shown, nothing is downloaded
		FeedAccountPhotos.getInstance().setAlbums(null);
		offline(true);
		ListView kept = (ListView) start().findViewById(R.id.listView);
		idle(1000);
		assertEquals("[Summer: Beach shots, Spring Tour: On the road]", rows(kept));
		// No alert shows because no download was tried.
		assertTrue(alert() == null);
	}

	@Test
	public void pullToRefreshDownloadsAgainAndWarnsWhenThatFails() throws Exception {
		instagram("deadendhiphop");
		final PhotoGalleryActivity a = start();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> count(list) == 3);
		final Object adapter = list.getAdapter();
		// The date set here is cleared by the refresh, as the assertion after onRefreshStarted
		// checks.
		FeedAccountPhotos.setHeaderDate("3/7/2014 2:05:09 PM");
		a.onRefreshStarted(list);
		assertTrue(loading());
		assertEquals("", FeedAccountPhotos.getHeaderDate());
		// Waits for an adapter other than the one captured before the refresh, with the loading
		// dialog gone.
		waitFor(() -> list.getAdapter() != adapter && !loading());
		assertEquals(ALL, rows(list));
		assertTrue(alert() == null);

		offline(true);
		a.onRefreshStarted(list);
		waitFor(() -> alert() != null);
		assertEquals("Failed to connect to network. Please try again later.", shadowOf(alert()).getMessage());
		// A failed refresh keeps the rows already shown.
		assertEquals(ALL, rows(list));
	}

	@Test
	public void nothingLoadedShowsTheNetworkErrorAndThePlaceholderRowOpensNoAlbum() throws Exception {
		offline(true);
		PhotoGalleryActivity a = start();
		waitFor(() -> alert() != null);
		AlertDialog error = alert();
		assertEquals("Network Error", shadowOf(error).getTitle());
		assertFalse(loading());
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		// The placeholder row is a bare TextView, which rows() would skip.
		assertTrue(list.getAdapter().getView(0, null, list) instanceof TextView);

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, open).setup().get();
		// Opened from the placeholder row, the album screen finishes itself at once.
		assertTrue(album.isFinishing());
	}

	@Test
	public void headerImageIsReplacedOnlyByANewerOne() throws Exception {
		final PhotoGalleryActivity a = start();
		// The non-null check is needed because an empty cache and an empty image view would
		// otherwise compare equal.
		waitFor(() -> bitmap(a.findViewById(R.id.logoImageView)) == cached(HEADER) && cached(HEADER) != null);
		waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		// The header date is stored under lastheaderupdatephotos once the header is saved.
		assertEquals("3/7/2014 2:05:09 PM", app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("lastheaderupdatephotos", null));
		File saved = new File(FeedAccountPhotos.getInstance().getSaveFileDir(), "feed_header.jpg");
		assertTrue(saved.exists());

		// the saved header is shown; the same date downloads nothing
		final PhotoGalleryActivity b = start();
		Bitmap shown = bitmap(b.findViewById(R.id.logoImageView));
		// On the second start the header is decoded from the saved file, so it is a different
		// object from the cached one.
		assertTrue(shown != null && shown != cached(HEADER));
		// Deleting the file and then waiting shows that no download follows: the file is not
		// written again and the bitmap is unchanged.
		saved.delete();
		waitFor(() -> b.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		assertTrue(bitmap(b.findViewById(R.id.logoImageView)) == shown);
		assertFalse(saved.exists());

		// a newer date and address stored by the web page are used without the header file
		final String newer = "http://www.music-feeds.example/photos/2014/07/101.png";
		FeedAccountPhotos.setHeaderDate("3/8/2014 9:00:00 AM");
		FeedAccountPhotos.setHeaderURL(newer);
		final PhotoGalleryActivity c = start();
		// The newer address is downloaded and shown, and its date is stored below.
		waitFor(() -> cached(newer) != null && bitmap(c.findViewById(R.id.logoImageView)) == cached(newer));
		assertEquals("3/8/2014 9:00:00 AM", app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("lastheaderupdatephotos", null));
	}

	// ---- helpers shared with PhotoPageActivityTest

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void instagram(String handle) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("OWNER_INSTAGRAM", handle).commit();
	}

	/** No network: every http request goes to a closed proxy port. */
	static void offline(boolean off) {
		if (off) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "9");
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** The Photos tab's screen, started as the tab starts it. */
	static PhotoGalleryActivity start() {
		// setup() takes the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(PhotoGalleryActivity.class, new Intent(app(), PhotoGalleryActivity.class)).setup().get();
	}

	/** The last alert shown, "Loading..." aside. */
	static AlertDialog alert() {
		AlertDialog last = null;
		// Unlike loading(), this does not check isShowing, so a dismissed alert still counts; the
		// latest one in shown order wins.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog))
				last = (AlertDialog) d;
		return last;
	}

	static int count(ListView list) {
		// Gives -1 while no adapter is set, so waitFor polls do not throw before the list is
		// filled.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** Whether a "Loading..." dialog is up. */
	static boolean loading() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Skips rows without a title view, such as the network-error placeholder.
			if (row.findViewById(R.id.titleTextView) != null)
				rows.add(((TextView) row.findViewById(R.id.titleTextView)).getText() + ": " + ((TextView) row.findViewById(R.id.descTextView)).getText());
		}
		return rows.toString();
	}

	static Bitmap cached(String url) {
		return FeedAccountPhotos.getInstance().getImage(url);
	}

	static Bitmap bitmap(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		// Null when the view has no drawable or a drawable that is not a BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	static void idle(long ms) throws Exception {
		// In 50 ms steps, posted main-thread work runs while background threads get real time to
		// finish.
		for (long t = 0; t < ms; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

}
