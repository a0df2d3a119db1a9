/*
 * Robolectric tests of the live audio screen. It fetches the live show's info, then shows Listen
 * Now for a live show or a status text otherwise, and it plays through MediaPlayerService, whose
 * player and notification the tests inspect. Helpers come from MusicTests. The value serve returns
 * is passed back to it in a finally block, so later tests see the normal live answer again.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static com.wellalor.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.millennialmedia.android.MMAdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamingActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();
	/**
	 * Path of the live-episode request; tests change the server's answer for it.
	 */
	static final String LIVE = "api.spreaker.com/show/deadendhiphop/episodes/live";

	@Before
	public void setUp() {
		reset();
		// ShadowMediaPlayer needs media info for each data source it plays. Each stream here is
		// registered as 60 seconds long with no preparation delay: the stream for episode 777 and
		// a direct stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.spreaker.com/listen/episode/777/shoutcast?force_http=true&preroll=false"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.deadendhiphop.example/live.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static ActivityController<AudioStreamingActivity> open() throws Exception {
		ActivityController<AudioStreamingActivity> c = Robolectric.buildActivity(AudioStreamingActivity.class).setup();
		// open returns once the screen shows one of its three outcomes: the off-air status, the
		// Listen Now button or an error dialog.
		View status = c.get().findViewById(R.id.txtStatus), listen = c.get().findViewById(R.id.btnListenNow);
		waitFor(() -> status.getVisibility() == View.VISIBLE || listen.getVisibility() == View.VISIBLE || dialogMessage() != null);
		return c;
	}

	static String text(AudioStreamingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheLiveShowAndListenNowPlaysIt() throws Exception {
		AudioStreamingActivity a = open().get();
		// A live show shows its description and keeps the status text hidden.
		assertEquals("Live hip hop every Friday.", text(a, R.id.titleDescWebView));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtStatus).getVisibility());
		a.findViewById(R.id.btnListenNow).performClick();
		// Playback starts through the service asynchronously, so the test waits for isPlaying.
		waitFor(() -> MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
		assertEquals("Stop Stream", text(a, R.id.btnListenNow));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 10 carries the show's status as its title and the show's name as its text.
		assertEquals("LIVE|Friday Night Live", shadowOf(shadowOf(nm).getNotification(10)).getContentTitle() + "|"
				+ shadowOf(shadowOf(nm).getNotification(10)).getContentText());
		// The second click stops the player at once and puts the label back.
		a.findViewById(R.id.btnListenNow).performClick();
		assertFalse(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
		assertEquals("Listen Now", text(a, R.id.btnListenNow));
	}

	@Test
	public void offAirOrBadInfoShowsItAndRefreshFetchesAgain() throws Exception {
		// An unparsable body makes the info fetch fail, which raises the refresh hint.
		String live = serve(LIVE, "not json");
		try {
			AudioStreamingActivity a = open().get();
			assertEquals("Failed to retrieve show info. Please click Refresh or try again later.", dialogMessage());
			dismissDialog();
			// Replacing the status with RECORDED gives an off-air answer: after Refresh the status
			// text shows and Listen Now is hidden.
			serve(LIVE, live.replace("\"LIVE\"", "\"RECORDED\""));
			a.findViewById(R.id.btnRefresh).performClick();
			waitFor(() -> a.findViewById(R.id.txtStatus).getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, a.findViewById(R.id.btnListenNow).getVisibility());
			// With the live body back, Refresh reverses both views.
			serve(LIVE, live);
			a.findViewById(R.id.btnRefresh).performClick();
			waitFor(() -> a.findViewById(R.id.btnListenNow).getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, a.findViewById(R.id.txtStatus).getVisibility());
		} finally {
			serve(LIVE, live);
		}
	}

	/** After a player error, or a refresh that brings a new episode, Listen Now loads the stream again. */
	@Test
	public void listenNowLoadsTheStreamAgainAfterAnErrorOrANewEpisode() throws Exception {
		// Media info for episode 778's stream, which the changed answer below points to.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.spreaker.com/listen/episode/778/shoutcast?force_http=true&preroll=false"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioStreamingActivity a = open().get();
		View listen = a.findViewById(R.id.btnListenNow);
		listen.performClick();
		waitFor(() -> MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
		// Calling the error listener makes the player fail as a broken stream would; the dialog it
		// raises is closed before listening again.
		shadowOf(MediaPlayerService.getInstance().getMediaPlayer()).invokeErrorListener(1, -1004);
		dismissDialog();
		// After the error, Listen Now has to load the stream again before isPlaying turns true.
		listen.performClick();
		waitFor(() -> MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
		// The empty body is set only to get the current body back; the new answer differs from it
		// only in the episode id.
		String live = serve(LIVE, "");
		try {
			serve(LIVE, live.replace("777", "778"));
			a.findViewById(R.id.btnRefresh).performClick();
			// Refresh shows a dialog while it loads; once that dialog is gone, the new info has
			// arrived.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			listen.performClick();
			waitFor(() -> MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
			// The service's current URL shows the new episode was loaded, not the old one
			// replayed.
			assertTrue(MediaPlayerService.getInstance().getCurrentURL().contains("/episode/778/"));
		} finally {
			serve(LIVE, live);
		}
	}

	/** S2: a Millennial zone id puts its banner into the layout's admobMusic container; it asks for a new ad every 30 s. */
	@Test
	public void millennialBannerIsPlacedAndRefreshes() throws Exception {
		// The zone id is saved before the screen opens, so the screen reads it at startup.
		prefs("AdPublisherID", "mm123");
		AudioStreamingActivity a = open().get();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.admobMusic);
		assertEquals(1, container.getChildCount());
		int[] requests = AdsTest.requests((MMAdView) container.getChildAt(0));
		// 31 seconds passes one 30-second refresh, giving exactly one request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(1, requests[0]);
	}

	/** S3: after a player screen was closed, this screen gets the playback events again. */
	@Test
	public void listenNowAfterThePlayerScreenWasClosed() throws Exception {
		ActivityController<AudioStreamingActivity> c = open();
		// The screen is paused while a live player screen is created and then destroyed. After
		// resume, this screen still has to receive the playback events that change its button.
		c.pause();
		Robolectric.buildActivity(MusicPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class)
				.putExtra("accttype", "listenlive").putExtra("btnBack", "")).setup().destroy();
		c.resume();
		c.get().findViewById(R.id.btnListenNow).performClick();
		waitFor(() -> MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
		// The label changing to Stop Stream shows the play event reached this screen.
		assertEquals("Stop Stream", text(c.get(), R.id.btnListenNow));
	}
}
