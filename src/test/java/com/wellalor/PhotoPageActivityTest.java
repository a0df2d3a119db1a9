/*
 * Drives the photo pager screen under Robolectric: each test opens the gallery, taps the first
 * album and then one of its photos, and checks the pager's titles, image loading, touch gestures
 * and share intents. openAlbum and openPhoto each build the next screen from the intent its parent
 * last started, so they must run in that order. touch builds single or multi-finger MotionEvents,
 * and tap, dragLeft and the pinch test are made from it. frames draws the window so a settling
 * pager keeps scrolling. The FeedAccountPhotos singleton carries the albums and the current photo
 * index between screens, and it is reset before each test.
 */
package com.wellalor;

import static com.wellalor.PhotoGalleryActivityTest.alert;
import static com.wellalor.PhotoGalleryActivityTest.bitmap;
import static com.wellalor.PhotoGalleryActivityTest.cached;
import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PhotoPageActivityTest {
	/**
	 * A ClassRule, so JUnit starts it once for the whole class rather than once per test.
	 */
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();
	/**
	 * Prefix of the album's image URLs: the tests build full-size files as DIR + "102.png" and
	 * thumbnails as DIR + "thumbs/102.png".
	 */
	static final String DIR = "http://www.music-feeds.example/photos/2014/07/";

	@Before
	public void freshStart() {
		// Runs the gallery test's per-test setup on a throwaway instance, because freshStart is an
		// instance method; these tests depend on whatever it resets.
		new PhotoGalleryActivityTest().freshStart();
	}

	@Test
	public void openingAnAlbumAndAPhotoShowsTheSwipeablePagesTitledNofM() throws Exception {
		PhotoAlbumActivity album = openAlbum();
		assertEquals("Summer", album.getTitle().toString());
		final GridView grid = (GridView) album.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());
		final View thumb = grid.getAdapter().getView(1, null, grid);
		// Compares bitmaps by identity, so the grid cell must show the very bitmap held in the
		// cache, not just one with equal contents.
		waitFor(() -> cached(DIR + "thumbs/102.png") != null && bitmap(thumb) == cached(DIR + "thumbs/102.png"));

		final PhotoPageActivity page = openPhoto(album, 1);
		// The title is the one-based position over the album size: position 1 of 3 gives "2 of 3".
		assertEquals("2 of 3", page.getTitle().toString());
		assertEquals(1, pager(page).getCurrentItem());
		waitFor(() -> cached(DIR + "102.png") != null && bitmap(image(page, 1)) == cached(DIR + "102.png"));
		assertEquals("Pier", caption(page, 1).getText().toString());
		assertEquals(View.VISIBLE, caption(page, 1).getVisibility());

		// Passing false skips the smooth scroll, so the title and the singleton's current index
		// change before the next assertions run.
		pager(page).setCurrentItem(2, false);
		assertEquals("3 of 3", page.getTitle().toString());
		assertEquals(2, FeedAccountPhotos.getInstance().getCurrentPhotoIndex());
		// 103.png is missing on the server
		waitFor(() -> image(page, 2) instanceof TextView);
		// When a download fails, the page's first child becomes a TextView with this message, and
		// image() returns it in place of the ImageView.
		assertEquals("The image cannot be loaded right now. Please try again", ((TextView) image(page, 2)).getText().toString());
	}

	@Test
	public void tapTogglesFullScreenAndLongPressSavesTheImageToTheGallery() throws Exception {
		final PhotoPageActivity page = openPhoto(openAlbum(), 1);
		// The gestures below need a loaded bitmap; tapping an empty page would not test the
		// image's listener.
		waitFor(() -> bitmap(image(page, 1)) != null);
		View img = image(page, 1);

		tap(img);
		assertFalse(page.getSupportActionBar().isShowing());
		assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The caption of the next page (position 2) is hidden as well, not only the caption of the
		// page being shown.
		assertEquals(View.INVISIBLE, caption(page, 1).getVisibility());
		assertEquals(View.INVISIBLE, caption(page, 2).getVisibility());
		tap(img);
		assertTrue(page.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, caption(page, 1).getVisibility());

		// A long press: the finger is held for the long-press timeout plus 50 ms of main-looper
		// time before it lifts, so the long press fires and not a tap.
		touch(img, MotionEvent.ACTION_DOWN, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		touch(img, MotionEvent.ACTION_UP, 100, 100);
		assertEquals("Save Image to Photo Gallery?", shadowOf(alert()).getTitle().toString());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the save run before its insert is read back from the shadow
		// content resolver.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowContentResolver.InsertStatement saved = shadowOf(page.getContentResolver()).getInsertStatements().get(0);
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals("album_7_photo_1", saved.getContentValues().getAsString("_display_name"));
	}

	@Test
	public void pinchZoomPansTheImageInsteadOfTurningThePage() throws Exception {
		final PhotoPageActivity page = openPhoto(openAlbum(), 0);
		// Page 1 must have a bitmap and a non-zero width, because the pinch and the matrix
		// readings act on it.
		waitFor(() -> bitmap(image(page, 0)) != null && bitmap(image(page, 1)) != null && image(page, 1).getWidth() > 0);
		ExtendedViewPager pager = pager(page);
		// Centre of the pager; the pinch is spread about this point.
		float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
		// at the fitted size a drag to the left turns the page
		dragLeft(pager, x, y);
		assertEquals(1, pager.getCurrentItem());
		// Sixty frames of 16 ms, about 960 ms, let the pager finish settling on page 1 before the
		// pinch begins.
		frames(page, 60);

		// pinched apart about the middle, the same drag pans the image: the page stays
		touch(pager, MotionEvent.ACTION_DOWN, x - 40, y);
		// The second finger goes down: the action carries pointer index 1 in its index bits, and
		// the two fingers start 80 px apart.
		touch(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, y, x + 40, y);
		// Eleven moves spread the fingers from 100 to 300 px apart, 10 px on each side per step,
		// which zooms the image in.
		for (int d = 50; d <= 150; d += 10)
			touch(pager, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
		touch(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 150, y, x + 150, y);
		touch(pager, MotionEvent.ACTION_UP, x - 150, y);
		// The nine entries of the image matrix; MTRANS_X falls when the image is panned to the
		// left.
		float[] before = new float[9], after = new float[9];
		((ImageView) image(page, 1)).getImageMatrix().getValues(before);
		dragLeft(pager, x, y);
		((ImageView) image(page, 1)).getImageMatrix().getValues(after);
		assertTrue("the image moved left", after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
		// The pager stays on page 1 and the drag does not toggle full screen, so the zoomed image
		// took the gesture.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(page.getSupportActionBar().isShowing());
	}

	@Test
	public void sharesByEmailTextMessageTwitterAndFacebook() throws Exception {
		PhotoPageActivity page = openPhoto(openAlbum(), 1);
		// The URL-encoded form that the web share links carry in their query strings.
		String url = DIR + "102.png", enc = java.net.URLEncoder.encode(url, "utf-8");

		// Item 0 starts an intent that carries the email intent in EXTRA_INTENT. Action, type,
		// subject and text are joined into one string so that a failure shows all four.
		Intent email = (Intent) share(page, 0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822 Pier " + url, email.getAction() + " " + email.getType() + " "
				+ email.getStringExtra(Intent.EXTRA_SUBJECT) + " " + email.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = share(page, 1);
		// The SMS intent goes to the bare "sms:" URI and puts the link in the sms_body extra.
		assertEquals(Intent.ACTION_SENDTO + " sms: " + url, sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
		// no Twitter app: the web page, "via" the owner's handle from the string resource
		assertEquals("http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.photosite.example%2Fdeadendhiphop%2F&url="
				+ enc + "&text=Pier&via=deadendhiphop", share(page, 2).getDataString());
		assertEquals("http://www.facebook.com/sharer.php?u=" + enc + "&t=Pier", share(page, 3).getDataString());

		// a Twitter app gets the tweet
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
		// Registers an activity for ACTION_SEND with type image/jpeg in the shadow package
		// manager. From then on, item 2 sends to that package instead of opening the web page.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
		Intent tweet = (Intent) share(page, 2).getParcelableExtra(Intent.EXTRA_INTENT);
		// The tweet's text is the title, the URL and the handle prefixed "via @".
		assertEquals("com.twitter.android Pier " + url + " via @deadendhiphop", tweet.getPackage() + " " + tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharingAnUntitledPhotoSendsAnEmptyTitle() throws Exception {
		PhotoPageActivity page = openPhoto(openAlbum(), 2);
		String enc = java.net.URLEncoder.encode(DIR + "103.png", "utf-8");
		// Photo 2 has no title, so the text and t parameters are sent empty rather than dropped.
		assertTrue(share(page, 2).getDataString().endsWith("&url=" + enc + "&text=&via=deadendhiphop"));
		assertEquals("http://www.facebook.com/sharer.php?u=" + enc + "&t=", share(page, 3).getDataString());
	}

	/** Photos tab -> first album ("Summer"), as the user taps them. */
	static PhotoAlbumActivity openAlbum() throws Exception {
		PhotoGalleryActivity gallery = PhotoGalleryActivityTest.start();
		// The album list fills in asynchronously, so the row click must wait until
		// FeedAccountPhotos holds the albums.
		waitFor(() -> FeedAccountPhotos.getInstance().getAlbums() != null);
		((ListView) gallery.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Builds the album screen from the intent the gallery's row click started, so it gets the
		// same extras the app would pass.
		return Robolectric.buildActivity(PhotoAlbumActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
	}

	static PhotoPageActivity openPhoto(PhotoAlbumActivity album, int position) {
		((GridView) album.findViewById(R.id.gridView)).performItemClick(null, position, position);
		// The grid click also passes the position as the id.
		return Robolectric.buildActivity(PhotoPageActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
	}

	static ExtendedViewPager pager(PhotoPageActivity page) {
		return (ExtendedViewPager) page.findViewById(R.id.pagerView);
	}

	static TextView caption(PhotoPageActivity page, int position) {
		// Captions are looked up by view id, each one being its position plus 1234, so page 1's
		// caption has id 1235.
		return (TextView) page.findViewById(position + 1234);
	}

	/** The page's image (or the text put in its place). */
	static View image(PhotoPageActivity page, int position) {
		// The caption's parent holds the image as child 0; when loading fails, that slot holds the
		// TextView instead.
		return ((ViewGroup) caption(page, position).getParent()).getChildAt(0);
	}

	/** Share menu -> "Send via" item: the activity it starts. */
	static Intent share(PhotoPageActivity page, int item) {
		shadowOf(page).clickMenuItem(R.id.shareButton);
		shadowOf(alert()).clickOnItem(item);
		// Returns the activity intent started by the chosen "Send via" row, after the menu item
		// and then the dialog row are clicked.
		return shadowOf(page).getNextStartedActivity();
	}

	/** A single tap, then long enough for no double tap and the action bar's animation. */
	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, MotionEvent.ACTION_UP, 100, 100);
		// One second of main-looper time lets the double-tap timeout pass, so the tap is confirmed
		// as single, and lets the action bar's animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** One finger dragged 200 px to the left, 20 px a frame (16 ms). */
	static void dragLeft(View v, float x, float y) {
		// The finger starts 100 px right of x and moves 20 px at a time from x+80 to x-100, ten
		// moves 16 ms apart, so the pager measures a velocity; lifting at x-100 makes a 200 px
		// drag.
		touch(v, MotionEvent.ACTION_DOWN, x + 100, y);
		for (int d = 80; d >= -100; d -= 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			touch(v, MotionEvent.ACTION_MOVE, x + d, y);
		}
		touch(v, MotionEvent.ACTION_UP, x - 100, y);
	}

	/** Android's part: n frames of 16 ms, each drawing the window (which lets a settling pager scroll on). */
	static void frames(Activity a, int n) {
		View window = a.getWindow().getDecorView();
		// A bitmap the size of the decor view; createBitmap rejects a zero width or height, so the
		// window must already be laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Each draw lets the pager's scroller take its next step after 16 ms of looper time.
			window.draw(canvas);
		}
	}

	/** One touch event; xy holds x, y for each finger. */
	static void touch(View v, int action, float... xy) {
		// Each finger takes two values, so four floats make two fingers, and an odd value left
		// over is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// The pointer id equals the index, so pointer index 1 in an ACTION_POINTER_* action
			// names the second finger.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime. Precision is 1 and the source is
		// the touchscreen, as the gesture detectors expect.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}
}
