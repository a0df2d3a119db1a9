/*
 * Robolectric tests of the music listing tab, opened as MainActivity opens it, for each source an
 * owner may have: a podcast feed, a BlogTalkRadio show, a second mixtape tab and SoundCloud. The
 * source comes from preferences set with prefs before the tab starts. The tests then read the
 * rows, the header title and the images from the views, and what was stored or selected from the
 * shared FeedAccount singleton. Failures show up as dialog messages. Tests that change a server
 * answer with serve put the old answer back in a finally block.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static com.wellalor.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicListingActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();
	/**
	 * Feed URL saved as the owner's music feed; the podcast tests expect its two episodes.
	 */
	static final String PODCAST = "http://www.music-feeds.example/rss/deadendhiphop.xml";

	@Before
	public void setUp() {
		reset();
	}

	/** The tab as MainActivity adds it: extra accttype "" (Music) or SecondMusicTabType (Music2). */
	static ActivityController<MusicListingActivity> tab(String acctType) {
		// The accttype extra picks the tab: "" for the first, "musicfeed" for the second and
		// "soundcloud" for SoundCloud.
		return Robolectric.buildActivity(MusicListingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MusicListingActivity.class).putExtra("accttype", acctType)).setup();
	}

	/** Waits for the list; "title time;" per row. */
	static String rows(MusicListingActivity a) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.musicListView);
		// Waits for an adapter or a dialog, then fails if a dialog came instead, so a load error
		// shows up as an assertion and not as a timeout.
		waitFor(() -> list.getAdapter() != null || dialogMessage() != null);
		assertNull(dialogMessage());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built straight from the adapter with no recycled view; a row reads as
			// "Episode One 3:05;".
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.titleTextView)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.timeTextView)).getText()).append(';');
		}
		return sb.toString();
	}

	static String header(MusicListingActivity a) {
		return ((TextView) a.findViewById(R.id.feedTitleTextView)).getText().toString().trim();
	}

	static int width(ImageView v) {
		// -1 while nothing is shown; tests tell images apart by width, since each image served
		// here has a different width.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void musicTabListsThePodcastFeedAndOpensTheChosenItem() throws Exception {
		prefs("OWNER_MUSICFEED", PODCAST);
		MusicListingActivity a = tab("").get();
		// Times are minutes and seconds, with minutes past 59 kept as they are, as in 62:03.
		assertEquals("Episode One 3:05;Episode/Two 62:03;", rows(a));
		assertEquals("Dead End Podcast", header(a));
		ImageView feedImage = (ImageView) a.findViewById(R.id.feedImageView);
		// Images load asynchronously: the feed image is 4 pixels wide and a row's album image is
		// 3.
		waitFor(() -> width(feedImage) == 4);
		ListView list = (ListView) a.findViewById(R.id.musicListView);
		ImageView rowImage = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.albumImageView);
		waitFor(() -> width(rowImage) == 3);

		// Clicking row 1 stores index 1 and the music feed type in FeedAccount, then starts the
		// player with btnBack naming the tab.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Music", started.getStringExtra("btnBack"));
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertEquals(FeedAccount.AccountType.AT_MUSICFEED, FeedAccount.getInstance().getAcctType());
	}

	@Test
	public void blogTalkRadioFeedIsListed() throws Exception {
		prefs("OWNER_BLOGTALK", "deadendhiphop");
		MusicListingActivity a = tab("").get();
		assertEquals("Show One 30:00;", rows(a));
		assertEquals("Dead End Radio", header(a));
	}

	@Test
	public void secondTabListsItsOwnFeed() throws Exception {
		prefs("OWNER_MUSICFEED", PODCAST);
		MusicListingActivity a = tab("musicfeed").get();
		// The mixtape row has no time, so only a space follows its title.
		assertEquals("Mixtape A ;", rows(a));
		assertEquals("Mixtapes", header(a));
		// The second tab fills feedItems2 and leaves the first tab's list null.
		assertNull(FeedAccount.getInstance().getFeedItems());
		assertEquals(1, FeedAccount.getInstance().getFeedItems2().size());
	}

	@Test
	public void soundCloudTabLogsInResolvesTheOwnerAndListsTracks() throws Exception {
		prefs("OWNER_SOUNDCLOUD", "deadendhiphop");
		MusicListingActivity a = tab("soundcloud").get();
		assertEquals("Mixtape Monday Vol. 12 3:05;Live From The Basement 1:02;", rows(a));
		// The login leaves a token in FeedAccount.
		assertNotNull(FeedAccount.getInstance().getScToken());
		ImageView feedImage = (ImageView) a.findViewById(R.id.feedImageView);
		waitFor(() -> width(feedImage) == 48);
		ListView list = (ListView) a.findViewById(R.id.musicListView);
		// a track without artwork shows the owner's avatar
		ImageView rowImage = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.albumImageView);
		// The second track has no artwork, so it shows the owner's 48-pixel-wide avatar, the same
		// image as the feed image.
		waitFor(() -> width(rowImage) == 48);
		list.performItemClick(null, 0, 0);
		// SoundCloud rows open the player with Mixtapes as the back label.
		assertEquals("Mixtapes", shadowOf(a).getNextStartedActivity().getStringExtra("btnBack"));
	}

	@Test
	public void soundCloudLoginResolveAndTrackListFailuresShowErrors() throws Exception {
		// An empty clients answer makes the login fail.
		String clients = serve("api.soundcloud.com/clients.properties", "");
		try {
			prefs("OWNER_SOUNDCLOUD", "deadendhiphop");
			tab("");
			waitFor(() -> "Failed to login to server. Please try again later.".equals(dialogMessage()));
		} finally {
			serve("api.soundcloud.com/clients.properties", clients);
		}
		// With only silent listed, both users log in and get a token, yet listing their tracks
		// fails.
		String users = serve("api.soundcloud.com/users.properties", "silent=3999\n");
		try {
			for (String user : new String[] { "nobody", "silent" }) {
				reset();
				prefs("OWNER_SOUNDCLOUD", user);
				MusicListingActivity a = tab("").get();
				waitFor(() -> "Failed to retrieve tracks. Please try again later.".equals(dialogMessage()));
				assertNotNull(FeedAccount.getInstance().getScToken());
				// No adapter is set when the tracks fail to load.
				assertNull(((ListView) a.findViewById(R.id.musicListView)).getAdapter());
				dismissDialog();
			}
		} finally {
			serve("api.soundcloud.com/users.properties", users);
		}
	}

	@Test
	public void refreshButtonAndPullDownloadTheListAgain() throws Exception {
		prefs("OWNER_MUSICFEED", PODCAST);
		MusicListingActivity a = tab("").get();
		rows(a);
		List<Map<String, String>> first = FeedAccount.getInstance().getFeedItems();
		a.findViewById(R.id.refreshButton).performClick();
		// Refresh stores a new list object, so the test waits for a reference that differs from
		// the first.
		waitFor(() -> FeedAccount.getInstance().getFeedItems() != null && FeedAccount.getInstance().getFeedItems() != first);
		List<Map<String, String>> second = FeedAccount.getInstance().getFeedItems();
		FeedAccount.setHeaderDate("3/7/2014 2:05:09 PM");
		a.onRefreshStarted(a.findViewById(R.id.musicListView));
		// A pull clears the header date at once, before any download finishes.
		assertEquals("", FeedAccount.getHeaderDate());
		waitFor(() -> FeedAccount.getInstance().getFeedItems() != null && FeedAccount.getInstance().getFeedItems() != second);
		assertEquals("Episode One 3:05;Episode/Two 62:03;", rows(a));
	}

	/** S1: another tab has set the shared account type while this one has no source yet. */
	@Test
	public void withoutSourceAsksForRefreshThenFindsTheSourceOnResume() throws Exception {
		// Another tab's account type is in the shared singleton while no music source is saved;
		// Refresh and pull both repeat the same request to refresh the main tab.
		FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
		ActivityController<MusicListingActivity> c = tab("");
		MusicListingActivity a = c.get();
		String needed = "Please click Refresh on the Main Tab and try again.";
		assertEquals(needed, dialogMessage());
		dismissDialog();
		a.findViewById(R.id.refreshButton).performClick();
		assertEquals(needed, dialogMessage());
		dismissDialog();
		a.onRefreshStarted(a.findViewById(R.id.musicListView));
		assertEquals(needed, dialogMessage());
		dismissDialog();

		prefs("OWNER_MUSICFEED", PODCAST);
		// Once a source is saved, a pause and resume is enough for the tab to find it and load.
		c.pause().resume();
		assertEquals("Episode One 3:05;Episode/Two 62:03;", rows(a));
	}

	/** The second tab has set the shared account type since: a refresh still reads this tab's BlogTalkRadio feed as such. */
	@Test
	public void refreshAfterTheSecondTabOpenedReadsItsOwnFeed() throws Exception {
		prefs("OWNER_BLOGTALK", "deadendhiphop");
		MusicListingActivity a = tab("").get();
		assertEquals("Show One 30:00;", rows(a));
		// Opening the second tab changes the shared account type; a refresh of the first tab has
		// to give the same BlogTalkRadio row.
		assertEquals("Mixtape A ;", rows(tab("musicfeed").get()));
		a.findViewById(R.id.refreshButton).performClick();
		waitFor(() -> FeedAccount.getInstance().getFeedItems() != null || dialogMessage() != null);
		assertEquals("Show One 30:00;", rows(a));
	}

	@Test
	public void largeHeaderShowsTheStoredImageAndSavesANewerOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File stored = new File(FeedAccount.getInstance().getSaveFileDir(), "feed_header_music.jpg");
		try (FileOutputStream out = new FileOutputStream(stored)) {
			// A stored 2-pixel header whose saved date matches the header XML's date.
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		android.content.SharedPreferences my = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		my.edit().putString("lastheaderupdatemusic", "3/7/2014 2:05:09 PM").commit();
		// the header XML has the same date: the stored image stays
		MusicListingActivity a = tab("").get();
		final View spinner = a.findViewById(R.id.progressBar);
		// The spinner turning invisible marks the end of the header check.
		waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
		assertEquals(2, width((ImageView) a.findViewById(R.id.logoImageView)));

		// an older stored date: the newer image is shown and saved
		my.edit().putString("lastheaderupdatemusic", "3/1/2014 9:00:00 AM").commit();
		final MusicListingActivity b = tab("").get();
		// b's own spinner: a header download left over from the previous test may also write the file
		waitFor(() -> b.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		assertEquals(320, BitmapFactory.decodeFile(stored.getPath()).getWidth());
		assertEquals(320, width((ImageView) b.findViewById(R.id.logoImageView)));
		assertEquals("3/7/2014 2:05:09 PM", my.getString("lastheaderupdatemusic", null));

		// date and URL the web page passed on (setMusicHeader)
		FeedAccount.setHeaderDate("3/8/2014 1:00:00 PM");
		FeedAccount.setHeaderURL("http://img.example/music/ep1.png");
		tab("");
		waitFor(() -> stored.exists() && BitmapFactory.decodeFile(stored.getPath()).getWidth() == 3);
	}
}
