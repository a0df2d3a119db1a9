/*
 * Robolectric tests of the main screen's ad banner: which banner the owner's zone id selects, how
 * the Millennial banner's refresh follows the activity's resume and pause, and how AdListener
 * sizes or hides the banner's container. The zone id is read back from the default shared
 * preference AdPublisherID. OtherOwner replaces only the userid string resource, so a single run
 * can start the screen as several owners and check what each one gets.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.RequestListener;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The banner picked by the owner's zone id, its auto-refresh and the container's show/collapse. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * A ClassRule is applied once around the whole class, so every test here shares this one
	 * server.
	 */
	@ClassRule
	public static final standin.StandInServer SERVER = new standin.StandInServer();

	/**
	 * Null until the screen has saved a zone id.
	 */
	private String savedZoneId(WellaLorAndroidMain activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("AdPublisherID", null);
	}

	/** Counts the banner's ad requests from now on. */
	static int[] requests(MMAdView banner) {
		// A one-element array lets the anonymous listener raise a count the caller still holds;
		// completed and failed requests both count, so a refresh is seen whether or not an ad
		// fills.
		final int[] requests = { 0 };
		banner.setListener(new RequestListener() {
			public void requestCompleted(MMAd ad) { requests[0]++; }
			public void requestFailed(MMAd ad, MMException e) { requests[0]++; }
		});
		return requests;
	}

	/** Starts the main screen of the app as built for owner userid (the userid of its strings.xml). */
	private WellaLorAndroidMain startAsOwner(String userid) {
		// Static, because Robolectric creates the activity itself and no constructor argument can
		// carry the id; the value stays set until the next call overwrites it.
		OtherOwner.userid = userid;
		return Robolectric.buildActivity(OtherOwner.class).setup().get();
	}

	/** WellaLorAndroidMain with another userid string resource, as another owner's build of the app has. */
	public static class OtherOwner extends WellaLorAndroidMain {
		static String userid;
		private Resources resources;

		@Override
		public Resources getResources() {
			// Built on first use and cached for the activity, so every call returns the same
			// wrapper; it shares the app's assets, metrics and configuration.
			if (resources == null) {
				Resources app = super.getResources();
				resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only R.string.userid comes from the static field; every other id is
						// answered by the real resources.
						return id == R.string.userid ? userid : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void millennialZoneIdShowsABannerThatRefreshesWhileResumed() throws Exception {
		ActivityController<WellaLorAndroidMain> controller = Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
		RelativeLayout container = (RelativeLayout) controller.get().findViewById(R.id.admob);
		// Up to 200 rounds of 50 ms, about 10 seconds, each running the main looper so work posted
		// during setup can add the banner.
		for (int i = 0; i < 200 && container.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(container.getChildAt(0) instanceof MMAdView);
		assertEquals("mm12345", savedZoneId(controller.get()));
		assertEquals(View.VISIBLE, container.getVisibility());
		// The container takes the banner's height of 50.
		assertEquals("320x50 banner", 50, container.getLayoutParams().height);

		int[] requests = requests((MMAdView) container.getChildAt(0));
		// 31 seconds of looper time passes one 30-second refresh, so exactly one request is
		// counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(1, requests[0]);
		controller.pause();
		// Paused, 90 seconds would cover three refreshes, yet the count has to stay at 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals("no refresh while paused", 1, requests[0]);
		controller.resume();
		// After resume, another 31 seconds brings the second request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(2, requests[0]);
	}

	@Test
	public void otherZoneIdsPickAdMobOrNoBanner() throws Exception {
		// Owner 1002 gets an AdMob banner, and its unit id is saved.
		WellaLorAndroidMain activity = startAsOwner("1002");
		RelativeLayout adMob = (RelativeLayout) activity.findViewById(R.id.admob);
		waitFor(() -> adMob.getChildCount() == 1);
		assertTrue(adMob.getChildAt(0) instanceof AdView);
		assertEquals("ca-app-pub-1/2", savedZoneId(activity));

		// the backend answers with an error page: the saved AdMob id is used and stays
		RelativeLayout page = (RelativeLayout) startAsOwner("1004").findViewById(R.id.admob);
		waitFor(() -> page.getChildCount() == 1);
		assertTrue(page.getChildAt(0) instanceof AdView);
		// Read through the first activity, since all instances share the default preferences: the
		// id saved for 1002 is still there.
		assertEquals("ca-app-pub-1/2", savedZoneId(activity));

		RelativeLayout none = (RelativeLayout) startAsOwner("1003").findViewById(R.id.admob);
		// Owner 1003 saves "0", and the container is left with no banner.
		waitFor(() -> "0".equals(savedZoneId(activity)));
		assertEquals(0, none.getChildCount());
	}

	@Test
	public void adListenerShowsTheContainerOrCollapsesIt() {
		RelativeLayout container = new RelativeLayout(RuntimeEnvironment.getApplication());
		// The LinearLayout parent gives the container layout params for AdListener to resize.
		new LinearLayout(RuntimeEnvironment.getApplication()).addView(container, new LinearLayout.LayoutParams(-1, -2));
		// 150 is the height the listener applies once a request completes, as the asserts below
		// check.
		AdListener listener = new AdListener(container, 150);
		listener.requestCompleted(null);
		assertEquals(150, container.getLayoutParams().height);
		assertEquals(View.VISIBLE, container.getVisibility());
		listener.requestFailed(null, new MMException("no fill"));
		assertEquals(View.GONE, container.getVisibility());
	}
}
