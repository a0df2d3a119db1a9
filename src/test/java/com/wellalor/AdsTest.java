package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The banner picked by the owner's zone id, its auto-refresh and the container's show/collapse. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@ClassRule
	public static final standin.StandInServer SERVER = new standin.StandInServer();

	private String savedZoneId(WellaLorAndroidMain activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("AdPublisherID", null);
	}

	/** Counts the banner's ad requests from now on. */
	static int[] requests(MMAdView banner) {
		final int[] requests = { 0 };
		banner.setListener(new RequestListener() {
			public void requestCompleted(MMAd ad) { requests[0]++; }
			public void requestFailed(MMAd ad, MMException e) { requests[0]++; }
		});
		return requests;
	}

	@Test
	public void millennialZoneIdShowsABannerThatRefreshesWhileResumed() throws Exception {
		ActivityController<WellaLorAndroidMain> controller = Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
		RelativeLayout container = (RelativeLayout) controller.get().findViewById(R.id.admob);
		for (int i = 0; i < 200 && container.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(container.getChildAt(0) instanceof MMAdView);
		assertEquals("mm12345", savedZoneId(controller.get()));
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("320x50 banner", 50, container.getLayoutParams().height);

		int[] requests = requests((MMAdView) container.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(1, requests[0]);
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals("no refresh while paused", 1, requests[0]);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(2, requests[0]);
	}

	@Test
	public void otherZoneIdsPickAdMobOrNoBanner() {
		WellaLorAndroidMain activity = Robolectric.buildActivity(WellaLorAndroidMain.class).create().get();
		RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.admob);
		int views = container.getChildCount();
		ReflectionHelpers.callInstanceMethod(activity, "setBannerAd", ClassParameter.from(String.class, "ca-app-pub-1/2"));
		assertTrue(container.getChildAt(views) instanceof AdView);
		assertEquals("ca-app-pub-1/2", savedZoneId(activity));

		views = container.getChildCount();
		ReflectionHelpers.callInstanceMethod(activity, "setBannerAd", ClassParameter.from(String.class, "0"));
		assertEquals(views, container.getChildCount());
		assertEquals("0", savedZoneId(activity));
		String errorPage = "<html><body>Internal Server Error, please try later</body></html>";
		ReflectionHelpers.callInstanceMethod(activity, "setBannerAd", ClassParameter.from(String.class, errorPage));
		assertEquals("a page is not a zone id: the saved one stays", views, container.getChildCount());
		assertEquals("0", savedZoneId(activity));
	}

	@Test
	public void adListenerShowsTheContainerOrCollapsesIt() {
		RelativeLayout container = new RelativeLayout(RuntimeEnvironment.getApplication());
		new LinearLayout(RuntimeEnvironment.getApplication()).addView(container, new LinearLayout.LayoutParams(-1, -2));
		AdListener listener = new AdListener(container, 150);
		listener.requestCompleted(null);
		assertEquals(150, container.getLayoutParams().height);
		assertEquals(View.VISIBLE, container.getVisibility());
		listener.requestFailed(null, new MMException("no fill"));
		assertEquals(View.GONE, container.getVisibility());
	}
}
