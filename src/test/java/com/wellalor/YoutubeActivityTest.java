/*
 * Follows the Videos flow in Robolectric: channel list, a channel's videos, a video page, then the
 * player and share menu. Each next screen is built by hand from the intent the previous one
 * recorded, so every hop also checks which activity was targeted. The class rule's server answers
 * the downloads, and a reset borrowed from VideoChannelsListActivityTest runs before each test.
 * The static helpers share and shown are reused by other test classes.
 */
package com.wellalor;

import static com.wellalor.VideoChannelsListActivityTest.bitmapOf;
import static com.wellalor.VideoChannelsListActivityTest.loadedList;
import static com.wellalor.VideoChannelsListActivityTest.titleOf;
import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();

	@Before
	public void resetVideosState() {
		// The reset runs on a new VideoChannelsListActivityTest instance, so both classes start
		// every test from the same state.
		new VideoChannelsListActivityTest().resetVideosState();
	}

	/** The Videos tab's channel list, then its first channel, as the user opens them. */
	private YoutubeListActivity openFirstChannel() throws Exception {
		VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		shadowOf(loadedList(channels, 2)).performItemClick(0);
		Intent next = shadowOf(channels).getNextStartedActivity();
		// The started intent carries the chosen channel, and it is passed unchanged to the
		// YoutubeListActivity built next.
		assertEquals(YoutubeListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(YoutubeListActivity.class, next).setup().get();
	}

	/** The video page of the first video of the first channel. */
	private YoutubeActivity openFirstVideo() throws Exception {
		YoutubeListActivity videos = openFirstChannel();
		shadowOf(loadedList(videos, 2)).performItemClick(0);
		Intent next = shadowOf(videos).getNextStartedActivity();
		assertEquals(YoutubeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(YoutubeActivity.class, next).setup().get();
	}

	@Test
	public void openingAChannelListsItsVideos() throws Exception {
		YoutubeListActivity videos = openFirstChannel();
		assertEquals("Freestyles", videos.getTitle().toString());
		// Opened for a channel, the logo's header row is GONE; opened with no intent as the Videos
		// tab, it is VISIBLE.
		assertEquals(View.GONE, ((View) videos.findViewById(R.id.logoImageView).getParent()).getVisibility());
		ListView list = loadedList(videos, 2);
		assertEquals("Cypher Part 1", titleOf(list.getChildAt(0)));
		assertEquals("Cypher Part 2", titleOf(list.getChildAt(1)));
		assertEquals(16, bitmapOf(list.getChildAt(0), R.id.thumbImageView).getWidth());
	}

	@Test
	public void reopeningAChannelShowsItsSavedListWithoutDownloading() throws Exception {
		VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		ListView rows = loadedList(channels, 2);
		shadowOf(rows).performItemClick(0);
		// The first visit runs setup() and waits for its two rows, and it leaves the channel's
		// list saved.
		loadedList(Robolectric.buildActivity(YoutubeListActivity.class, shadowOf(channels).getNextStartedActivity()).setup().get(), 2);
		// the same channel tapped again: its list is there once the screen is created, before a download could answer
		shadowOf(rows).performItemClick(0);
		// Here the screen is only created, so nothing downloaded could have arrived yet; the two
		// adapter items must come from the saved list.
		YoutubeListActivity again = Robolectric.buildActivity(YoutubeListActivity.class, shadowOf(channels).getNextStartedActivity()).create().get();
		ListView list = (ListView) again.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// The adapter's items are the plain title strings.
		assertEquals("Cypher Part 2", list.getAdapter().getItem(1));
	}

	@Test
	public void asTheVideosTabItListsTheOwnersChannelUnderTheHeader() throws Exception {
		YoutubeListActivity videos = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
		assertEquals("Videos", videos.getTitle().toString());
		assertEquals(View.VISIBLE, ((View) videos.findViewById(R.id.logoImageView).getParent()).getVisibility());
		ListView list = loadedList(videos, 1);
		assertEquals("Official Video", titleOf(list.getChildAt(0)));
		View spinner = videos.findViewById(R.id.progressBar);
		// The spinner turning INVISIBLE marks the end of the header load; waitFor pumps the main
		// looper until then.
		waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
		// assertSame requires the exact bitmap instance cached for HEADER_URL, not an equal copy.
		assertSame(FeedAccountPhotos.getInstance().getImage(VideoChannelsListActivityTest.HEADER_URL),
				bitmapOf(spinner.getRootView(), R.id.logoImageView));
	}

	@Test
	public void aVideoPageShowsThumbnailTitleAndDescription() throws Exception {
		YoutubeActivity page = openFirstVideo();
		ImageView thumb = (ImageView) page.findViewById(R.id.youtubeView);
		// The thumbnail arrives asynchronously, so the test waits until the ImageView holds a
		// bitmap before checking it.
		waitFor(() -> bitmapOf(thumb.getRootView(), R.id.youtubeView) != null);
		assertEquals(48, bitmapOf(thumb.getRootView(), R.id.youtubeView).getWidth());
		String html = shown((WebView) page.findViewById(R.id.titleDescWebView));
		assertTrue(html, html.contains(">Cypher Part 1</h2>"));
		// The '&' in the description must reach the page escaped as &amp;.
		assertTrue(html, html.contains(">Studio session &amp; freestyle.</p>"));
	}

	/** Android's part: the page a WebView shows. loadData's text is a data: URL, so a '#' ends the page there. */
	static String shown(WebView wv) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
		// loadDataWithBaseURL text is used as is; loadData text is cut at its first '#', then
		// URI-decoded, e.g. "<p>x%20y</p>#z" gives "<p>x y</p>".
		return page != null ? page.data : Uri.decode(shadowOf(wv).getLastLoadData().data.split("#")[0]);
	}

	@Test
	public void playStartsThePlayerOnTheVideo() throws Exception {
		YoutubeActivity page = openFirstVideo();
		page.findViewById(R.id.playButton).performClick();
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(YouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("vidA1", play.getStringExtra("video_id"));
		// The flags must be exactly NO_HISTORY and nothing more, so the player is not kept in the
		// back stack once left.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, play.getFlags());

		YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, play).setup().get();
		WebView wv = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// The player's WebView loads the embed page for the video id with autoplay=1.
		assertEquals("https://www.youtube.com/embed/vidA1?autoplay=1", shadowOf(wv).getLastLoadedUrl());
	}

	/** The share menu's four choices, each with the video's title and watch link. */
	static String[] share(android.app.Activity a, int choices) {
		// Each summary is "action data subject text sms_body", and a missing value prints as
		// "null", e.g. "android.intent.action.SENDTO sms: null null <link>" for the text choice.
		String[] sent = new String[choices];
		for (int i = 0; i < choices; i++) {
			// The share menu is opened again for every choice, with the dialog item i picked from
			// it.
			shadowOf(a).clickMenuItem(R.id.shareButton);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent in = shadowOf(a).getNextStartedActivity();
			if (Intent.ACTION_CHOOSER.equals(in.getAction()))
				in = in.getParcelableExtra(Intent.EXTRA_INTENT);
			sent[i] = in.getAction() + " " + in.getDataString() + " " + in.getStringExtra(Intent.EXTRA_SUBJECT) + " "
					+ in.getStringExtra(Intent.EXTRA_TEXT) + " " + in.getStringExtra("sms_body");
		}
		return sent;
	}

	@Test
	public void sharesTheVideoByEmailTextTwitterAndFacebook() throws Exception {
		String[] sent = share(openFirstVideo(), 4);
		String link = "https://www.youtube.com/watch?v=vidA1";
		assertEquals("android.intent.action.SEND null Cypher Part 1 " + link + " null", sent[0]);
		assertEquals("android.intent.action.SENDTO sms: null null " + link, sent[1]);
		// No app is registered for SEND here, so the third choice falls back to a VIEW of a web
		// share URL with the link and title encoded into its query.
		assertEquals("android.intent.action.VIEW http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.videoapp.example%2Fdeadendhiphop%2F"
				+ "&url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DvidA1&text=Cypher+Part+1&via=deadendhiphop null null null", sent[2]);
		assertEquals("android.intent.action.VIEW http://www.facebook.com/sharer.php?u=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DvidA1&t=Cypher+Part+1 null null null", sent[3]);
	}
}
