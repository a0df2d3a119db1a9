/*
 * Checks the live-stream screen in Robolectric. Owner fields saved to the default shared
 * preferences before each test feed its description and its share text. The play button's intent
 * is fed into a VideoViewActivity, whose VideoView must hold the live URL and be started. With an
 * app faked as able to take a JPEG SEND, the third share choice becomes a SEND naming the owner's
 * handle.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamingActivityTest {

	/** The owner fields the web page saves from the owner's blog file. */
	@Before
	public void ownerPreferences() {
		// commit() writes synchronously, so the activity built afterwards in each test already
		// reads these values when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("OWNER_DESCRIPTION", "Live shows every Friday.")
				.putString("OWNER_SITE", "http://www.deadendhiphop.example/")
				.putString("OWNER_TWITTER", "dehh").commit();
	}

	@Test
	public void showsTheDescriptionAndPlaysTheLiveStream() {
		VideoStreamingActivity live = Robolectric.buildActivity(VideoStreamingActivity.class).setup().get();
		assertEquals("Live Now", live.getTitle().toString());
		assertEquals("Live shows every Friday.", ((TextView) live.findViewById(R.id.titleDescWebView)).getText().toString());

		// Robolectric launches nothing: the click only records an intent, which
		// getNextStartedActivity pops, and the test then builds the player from it by hand.
		live.findViewById(R.id.playButton).performClick();
		Intent play = shadowOf(live).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		// The VideoView is the first child of the first child of the content frame, so a change to
		// the player's layout nesting breaks these casts.
		VideoView vv = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(live.getString(R.string.VideoLiveURL), shadowOf(vv).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
	}

	@Test
	public void sharesTheOwnerSiteAndUsesAnInstalledTwitterApp() {
		// Registered for a SEND intent of type image/jpeg, this ResolveInfo makes the package
		// manager report the Twitter app as installed.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);

		String[] sent = YoutubeActivityTest.share(Robolectric.buildActivity(VideoStreamingActivity.class).setup().get(), 4);
		String site = "http://www.deadendhiphop.example/";
		assertEquals("android.intent.action.SEND null Dead End Hip Hop " + site + " null", sent[0]);
		assertEquals("android.intent.action.SENDTO sms: null null " + site, sent[1]);
		// The two spaces after "null" mean the subject is an empty string, and the text ends with
		// " via @dehh", taken from OWNER_TWITTER.
		assertEquals("android.intent.action.SEND null  Dead End Hip Hop " + site + " via @dehh null", sent[2]);
		// The site and title are form-encoded: ':' and '/' become %3A and %2F, and spaces become
		// '+'.
		assertEquals("android.intent.action.VIEW http://www.facebook.com/sharer.php?u=http%3A%2F%2Fwww.deadendhiphop.example%2F&t=Dead+End+Hip+Hop null null null", sent[3]);
	}
}
