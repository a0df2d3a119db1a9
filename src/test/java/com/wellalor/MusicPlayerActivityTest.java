/*
 * Drives MusicPlayerActivity under Robolectric through the intents that a music list tap, the Live
 * tab and the radio list send. It then checks MediaPlayerService's current URL and player state,
 * the screen's text and icons, the notification, dialogs, toasts and started intents. setUp resets
 * the shared singletons through MusicTests and registers a 10-second media info for every stream
 * URL the tests play. The helpers chain: tapped gets the player intent from a list tap, open
 * starts the activity and waits until playback starts or an alert shows, and start and fromList
 * unwrap the activity. Track ends are reached by idling the main looper past the registered
 * duration.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static com.wellalor.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
	/**
	 * Runs once for the whole class; downloadCutOffMidwayKeepsNoPartialFile rewrites one of the
	 * files it serves through MusicTests.serve and puts it back afterwards.
	 */
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();
	static final String EP1 = "http://stream.example/music/ep1.mp3", EP2 = "http://stream.example/music/ep2.mp3";

	@Before
	public void setUp() {
		// The singletons outlive each test in the same JVM, so reset replaces the FeedAccount,
		// FeedAccountRadio, FeedAccountPhotos and MediaPlayerService instances before any activity
		// reads them.
		reset();
		// The shadow MediaPlayer needs media info registered for each data source it is given.
		// MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, which is why the
		// screen shows 0:10 and why idling 6 s after a seek to 5000 ms reaches the end of the
		// track.
		for (String url : new String[] { EP1, EP2, "http://media.soundcloud.example/stream/5001.mp3",
				"http://stream.deadendhiphop.example/live.mp3", "http://stream.deadendhiphop.example/radio/one.mp3",
				"http://stream.deadendhiphop.example/radio/two.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Opens the list of the tab (accttype extra) and taps item position; returns the started player. */
	static MusicPlayerActivity fromList(String acctType, int position) throws Exception {
		return start(tapped(acctType, position));
	}

	/** The player intent that a tap on item position of the tab's list starts. */
	static Intent tapped(String acctType, int position) throws Exception {
		MusicListingActivity list = MusicListingActivityTest.tab(acctType).get();
		MusicListingActivityTest.rows(list);
		((ListView) list.findViewById(R.id.musicListView)).performItemClick(null, position, position);
		// Only the intent is read here; no player screen exists until start or open builds one
		// from it.
		return shadowOf(list).getNextStartedActivity();
	}

	static MusicPlayerActivity start(Intent intent) throws Exception {
		return open(intent).get();
	}

	static ActivityController<MusicPlayerActivity> open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume before the wait below.
		ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
		// Playback is prepared off the test thread. Waiting for either a playing player or an
		// alert lets callers check both the success and the error cases.
		waitFor(() -> player().isPlaying() || dialogMessage() != null);
		return c;
	}

	/** The Live tab as MainActivity adds it. */
	static Intent liveTab() {
		// An empty btnBack extra, unlike the "Music" value used when a track screen is reopened.
		return new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("accttype", "listenlive").putExtra("btnBack", "");
	}

	static MediaPlayer player() {
		// The service instance is replaced in each setUp, so this reads the player of the current
		// test.
		return MediaPlayerService.getInstance().getMediaPlayer();
	}

	static String text(MusicPlayerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(MusicPlayerActivity a, int id) {
		// Gives the resource id the drawable was created from, so assertions compare it directly
		// with R.drawable values.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static Notification notification() {
		// The result is null when no notification with that id is posted, which the controls test
		// expects after a pause.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
	}

	@Test
	public void feedItemPlaysWithItsDetailsAndNotificationAndBuyOpensTheStore() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 0);
		assertEquals(EP1, MediaPlayerService.getInstance().getCurrentURL());
		// Joining with "|" lets one assertion cover title, artist, date and time left; "0:10" is
		// the registered 10000 ms duration.
		assertEquals("Episode One|MC One|Jun 03, 2014|0:10", text(a, R.id.titleTextView) + "|" + text(a, R.id.artistTextView) + "|"
				+ text(a, R.id.dateTextView) + "|" + text(a, R.id.timeLeftTextView));
		// The description is loaded into the WebView as HTML data, so the <br/> is kept as
		// written.
		assertEquals("Line one<br/>line two", shadowOf((WebView) a.findViewById(R.id.descTextView)).getLastLoadData().data);
		assertEquals(R.drawable.pause_flat_circle, icon(a, R.id.playPauseButton));
		assertEquals("Episode One", shadowOf(notification()).getContentTitle());

		Button buy = (Button) a.findViewById(R.id.buyDownloadButton);
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		// The started intent's data is the first episode's store link.
		assertEquals("http://www.deadendhiphop.example/store/ep1", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void soundCloudTrackPlaysItsResolvedStreamAndBuyAddsTheAffiliateToken() throws Exception {
		prefs("OWNER_SOUNDCLOUD", "deadendhiphop");
		MusicPlayerActivity a = fromList("", 0);
		assertNull(dialogMessage());
		// The track is played from its resolved stream URL, not from a listing URL.
		assertEquals("http://media.soundcloud.example/stream/5001.mp3", MediaPlayerService.getInstance().getCurrentURL());
		assertTrue(player().isPlaying());
		assertEquals("Mixtape Monday Vol. 12", text(a, R.id.titleTextView));
		a.findViewById(R.id.buyDownloadButton).performClick();
		// The store link gets the affiliate token as its "at" query parameter.
		assertEquals("http://itunes.apple.com/us/album/id100012?at=ITUNES_AFFILIATE_TOKEN", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void controlsPauseSeekStepRepeatAndAdvanceAtTheEnd() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 0);
		a.findViewById(R.id.playPauseButton).performClick();
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play_flat_circle, icon(a, R.id.playPauseButton));
		assertNull(notification());
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekBar);
		// Progress 50 is sent as a user change; the expected 5000 ms is half of the 10000 ms
		// duration.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
		// Runs the work the seek posted to the main thread before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, player().getCurrentPosition());
		a.findViewById(R.id.playPauseButton).performClick();
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.pause_flat_circle, icon(a, R.id.playPauseButton));

		// On the first track the back button shows the disabled icon, and a click leaves the
		// selection at index 0.
		assertEquals(R.drawable.previous_flat_diabled, icon(a, R.id.backwardButton));
		a.findViewById(R.id.backwardButton).performClick();
		assertEquals(0, FeedAccount.getInstance().getSelectionIndex());
		// the end of a track plays the next one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitFor(() -> player().isPlaying() && EP2.equals(MediaPlayerService.getInstance().getCurrentURL()));
		assertEquals("Episode/Two", text(a, R.id.titleTextView));
		// Index 1 is the last episode, so forward is disabled and the click keeps index 1.
		assertEquals(R.drawable.next_flat_disabled, icon(a, R.id.fowardButton));
		a.findViewById(R.id.fowardButton).performClick();
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		// repeat wraps around both ends
		a.findViewById(R.id.repeatButton).performClick();
		// With repeat on, forward is enabled on the last track. The next click wraps to EP1, and
		// back from EP1 wraps to EP2.
		assertEquals(R.drawable.next_flat, icon(a, R.id.fowardButton));
		a.findViewById(R.id.fowardButton).performClick();
		waitFor(() -> player().isPlaying() && EP1.equals(MediaPlayerService.getInstance().getCurrentURL()));
		a.findViewById(R.id.backwardButton).performClick();
		waitFor(() -> player().isPlaying() && EP2.equals(MediaPlayerService.getInstance().getCurrentURL()));
	}

	@Test
	public void reopeningThePausedTrackResumesItWhereItWas() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 0);
		// The track is left at 4000 ms and then paused by the button click.
		player().seekTo(4000);
		a.findViewById(R.id.playPauseButton).performClick();
		Intent again = new Intent(a, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Music");
		MusicPlayerActivity b = start(again);
		assertTrue(player().isPlaying());
		// Dividing by 1000 allows for the few milliseconds played after the screen is reopened.
		assertEquals(4, player().getCurrentPosition() / 1000);
		assertEquals("Episode One", text(b, R.id.titleTextView));
	}

	@Test
	public void downloadCopiesTheTrackToDownloadsOrReportsTheFailure() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 1);
		Button download = (Button) a.findViewById(R.id.buyDownloadButton);
		assertEquals("Download", download.getText().toString());
		// The expected name is the title "Episode/Two" with the slash written as an underscore.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Episode_Two.mp3");
		download.performClick();
		waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(64, saved.length());
		// S5: a copy that fails is not reported as downloaded
		saved.delete();
		// A directory at the target path makes the copy fail.
		saved.mkdirs();
		download.performClick();
		waitFor(() -> "Failed to download track".equals(ShadowToast.getTextOfLatestToast()));
		// The sleep and idle let any late toast from the copy appear, so the last assertion shows
		// that no success toast follows the failure.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Failed to download track", ShadowToast.getTextOfLatestToast());
	}

	/** The network drops while the track is copied: the failure is shown and no partial file is left. */
	@Test
	public void downloadCutOffMidwayKeepsNoPartialFile() throws Exception {
		// Port 0 takes a free port. The host comes from the standin.ip property or falls back to
		// loopback, so the rewritten feed can point at it.
		ServerSocket drop = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")));
		// Serves exactly one connection; I/O errors are ignored because the test only checks the
		// app's side.
		new Thread(() -> {
			try (Socket s = drop.accept()) {
				s.getInputStream().read(new byte[4096]);
				// Sends one 7-byte chunk ("partial") and no closing zero-length chunk, then closes
				// the socket, so the client sees a body cut off midway.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		// serve returns the old feed while writing an empty one; the old text is kept so it can be
		// rewritten and later restored.
		String rss = "www.music-feeds.example/rss/deadendhiphop.xml", feed = serve(rss, "");
		try {
			// Points every download URL of the feed at the socket's address and port instead of
			// the stream.example host.
			serve(rss, feed.replace("<download url=\"http://stream.example", "<download url=\"http://" + drop.getInetAddress().getHostAddress() + ":" + drop.getLocalPort()));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
			fromList("", 1).findViewById(R.id.buyDownloadButton).performClick();
			waitFor(() -> "Failed to download track".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Episode_Two.mp3").exists());
		} finally {
			// Restores the original feed and closes the socket so later tests see the unchanged
			// server.
			serve(rss, feed);
			drop.close();
		}
	}

	@Test
	public void shareOffersEmailTextTwitterAndFacebook() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 0);
		String[] sent = new String[4];
		// Each pass opens the share menu again from the activity's menu item and picks item i from
		// the alert that lists the share targets.
		for (int i = 0; i < 4; i++) {
			shadowOf(a).clickMenuItem(R.id.shareButton);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent intent = shadowOf(a).getNextStartedActivity();
			// Item 0 is a chooser whose EXTRA_INTENT carries the email text. For item 1 the data
			// "sms:" plus the sms_body link makes sent[1]. Items 2 and 3 carry their share URL as
			// the data.
			sent[i] = i == 0 ? intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
					: i == 1 ? intent.getDataString() + intent.getStringExtra("sms_body") : intent.getDataString();
		}
		assertEquals("http://www.deadendhiphop.example/ep1", sent[0]);
		assertEquals("sms:http://www.deadendhiphop.example/ep1", sent[1]);
		// Passing sent[2] as the message shows the whole URL when the check fails.
		assertTrue(sent[2], sent[2].startsWith("http://twitter.com/share?") && sent[2].contains("&url=http%3A%2F%2Fwww.deadendhiphop.example%2Fep1&text=Episode+One"));
		assertEquals("http://www.facebook.com/sharer.php?u=http%3A%2F%2Fwww.deadendhiphop.example%2Fep1&t=Episode+One", sent[3]);
	}

	@Test
	public void liveTabPlaysTheStreamAndAPhoneCallPausesIt() throws Exception {
		MusicPlayerActivity a = start(liveTab());
		assertEquals("http://stream.deadendhiphop.example/live.mp3", MediaPlayerService.getInstance().getCurrentURL());
		assertEquals("Dead End Radio|Live Stream", text(a, R.id.titleTextView) + "|" + text(a, R.id.artistTextView));
		assertEquals("Listen Live", shadowOf(notification()).getContentTitle());

		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow TelephonyManager tells its registered listeners of each state change: ringing
		// pauses, then off-hook followed by idle resumes.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player().isPlaying());

		// the stream ends: nothing advances; play loads it again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(player().isPlaying());
		a.findViewById(R.id.playPauseButton).performClick();
		waitFor(() -> player().isPlaying());
		// a player error keeps the live screen open
		shadowOf(player()).invokeErrorListener(1, -1004);
		// The message carries the error's what and extra values as passed to the listener.
		assertEquals("There was an error playing the specified audio (1/-1004). Please try again later.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike a track error (see trackErrorClosesThePlayerWithoutAdvancing), the live screen is
		// not finished.
		assertFalse(a.isFinishing());
	}

	@Test
	public void radioListPlaysTheChosenStation() throws Exception {
		RadioListActivity list = Robolectric.buildActivity(RadioListActivity.class).setup().get();
		ListView stations = (ListView) list.findViewById(R.id.listView);
		// Waits until the radio list has loaded its two stations before one is tapped.
		waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() == 2);
		stations.performItemClick(null, 1, 1);
		MusicPlayerActivity a = start(shadowOf(list).getNextStartedActivity());
		assertEquals("http://stream.deadendhiphop.example/radio/two.mp3", MediaPlayerService.getInstance().getCurrentURL());
		assertEquals("Radio Stations", a.getTitle().toString());
	}

	@Test
	public void liveTabPlaysTheFirstStationOnceTheRadioListHasLoaded() throws Exception {
		RadioListActivity list = Robolectric.buildActivity(RadioListActivity.class).setup().get();
		ListView stations = (ListView) list.findViewById(R.id.listView);
		waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() == 2);
		// Unlike liveTabPlaysTheStreamAndAPhoneCallPausesIt, where no radio list was loaded and
		// live.mp3 plays, the loaded list makes the Live tab play its first station.
		start(liveTab());
		assertNull(dialogMessage());
		assertEquals("http://stream.deadendhiphop.example/radio/one.mp3", MediaPlayerService.getInstance().getCurrentURL());
	}

	@Test
	public void liveTabPlayLoadsTheStreamAgainAfterAMusicTrack() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		// The live screen is paused as it would be while the track screen covers it.
		ActivityController<MusicPlayerActivity> live = open(liveTab()).pause();
		ActivityController<MusicPlayerActivity> track = open(tapped("", 0));
		waitFor(() -> player().isPlaying() && EP1.equals(MediaPlayerService.getInstance().getCurrentURL()));
		track.get().onBackPressed();
		// Tears the track screen down fully before the live screen comes back.
		track.pause().stop().destroy();
		MusicPlayerActivity a = live.resume().get();
		// Play on the resumed live screen must load live.mp3 again, not resume EP1, which the
		// service last played.
		a.findViewById(R.id.playPauseButton).performClick();
		waitFor(() -> player().isPlaying() || dialogMessage() != null);
		assertNull(dialogMessage());
		assertEquals("http://stream.deadendhiphop.example/live.mp3", MediaPlayerService.getInstance().getCurrentURL());
		assertEquals("Dead End Radio", ((TextView) a.findViewById(R.id.titleTextView)).getText().toString());
	}

	@Test
	public void trackErrorClosesThePlayerWithoutAdvancing() throws Exception {
		prefs("OWNER_MUSICFEED", MusicListingActivityTest.PODCAST);
		MusicPlayerActivity a = fromList("", 0);
		shadowOf(player()).invokeErrorListener(1, -1004);
		// Index -1 shows the error cleared the track selection instead of moving to the next
		// track.
		assertEquals(-1, MediaPlayerService.getInstance().getTrackIndex());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
