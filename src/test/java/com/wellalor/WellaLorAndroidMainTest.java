/*
 * Drives the main WebView screen in Robolectric and calls its "Android" JavaScript bridge
 * directly, the way the page would. Most effects are read back from the last URL the WebView
 * loaded, because the activity reaches the page through "javascript:" URLs. Other checks go
 * through the next started activity, the notification manager, the latest dialog or toast, and the
 * analytics tracker's event list. The AboutPage and WebsitePage activities are checked as well.
 * JUnit makes a new instance for each test, so every test starts with a fresh activity that has
 * already run create, start and resume.
 */
package com.wellalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main web screen: its menu, lifecycle calls and "Android" bridge; the About and Website pages. */
@RunWith(RobolectricTestRunner.class)
public class WellaLorAndroidMainTest {
	/**
	 * As a class rule, one server instance serves every test in this class.
	 */
	@ClassRule
	public static final standin.StandInServer SERVER = new standin.StandInServer();

	private ActivityController<WellaLorAndroidMain> controller = Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
	private WellaLorAndroidMain activity = controller.get();
	private WebView webView = (WebView) activity.findViewById(R.id.webView);
	/**
	 * The bridge is the object the activity registered under the name "Android"; tests call its
	 * methods directly instead of through page script.
	 */
	private WellaLorAndroidMain.JavaScriptInterface bridge =
			(WellaLorAndroidMain.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");

	/**
	 * Each call into the page overwrites this value, so only the most recent call can be checked;
	 * tests must assert right after each step.
	 */
	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void loadsThePageAndTellsItOfTheLifecycle() {
		// A second activity is only created here, because the field activity's resume has already
		// replaced the index URL with the FOREGROUND call.
		WebView created = (WebView) Robolectric.buildActivity(WellaLorAndroidMain.class).create().get().findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/index.html", shadowOf(created).getLastLoadedUrl());
		assertTrue(shadowOf(created).getJavascriptInterface("Android") instanceof WellaLorAndroidMain.JavaScriptInterface);
		controller.pause();
		assertEquals("javascript:setForegroundGlobal(false);", lastUrl());
		controller.resume();
		assertEquals("javascript:Device_executeFOREGROUND();", lastUrl());
		// A back press is passed to the page as KEYBACK and does not finish the activity; the page
		// decides what back means.
		activity.onBackPressed();
		assertEquals("javascript:Device_executeKEYBACK();", lastUrl());
		assertFalse(activity.isFinishing());
		// Destroy has to go through pause and stop first, and EXIT is the last call the page
		// receives.
		controller.pause().stop().destroy();
		assertEquals("javascript:Device_executeEXIT();", lastUrl());

		AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
		WebView aboutView = (WebView) about.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/about.html", shadowOf(aboutView).getLastLoadedUrl());
		assertTrue(shadowOf(aboutView).getJavascriptInterface("Android") instanceof AboutPage.JavaScriptInterface);
	}

	@Test
	public void menuItemsLoadTheirJavascriptCalls() {
		// Each menu id is paired with the page function its selection calls, with names kept
		// exactly as the page defines them.
		Object[][] items = { { R.id.refresh, "getBlogs" }, { R.id.about, "PAGE_AboutPage" },
				{ R.id.options, "PAGE_OptionsPage" }, { R.id.recommend, "sendRecommend" }, { R.id.site, "launchSite" },
				{ R.id.upgrade, "CheckUpgradeMenu" }, { R.id.feedback, "sendFeedack" }, { R.id.back, "ReturnToMainPage" },
				{ R.id.share, "ShareBlog" }, { R.id.save, "SaveOptions" }, { R.id.phoneCall, "phoneCall" },
				{ R.id.phoneText, "phoneText" }, { R.id.stream, "launchListenLive" }, { R.id.rate, "rateThisApp" },
				{ R.id.photos, "launchPhotos" }, { R.id.videos, "launchVideos" }, { R.id.donate, "launchDonateLink" } };
		for (Object[] item : items) {
			// The true result confirms the activity handled the item itself instead of passing it
			// on.
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem((Integer) item[0])));
			assertEquals("javascript:" + item[1] + "();", lastUrl());
		}
		// GoogleAnalytics hands back the same Tracker for the same id, so this list keeps growing
		// with the events that follow.
		List<String> events = GoogleAnalytics.getInstance(activity).getTracker(activity.getString(R.string.GoogleAnalytics)).events;
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.phoneCall));
		// Events are kept as "category|action|label|value", and a null value prints as "null",
		// e.g. "<app name>|Menu|Phone Call|null".
		assertEquals(activity.getString(R.string.app_name) + "|Menu|Phone Call|null", events.get(events.size() - 1));

		// site2 bypasses the page and starts a VIEW intent for the Site2Link string directly.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.site2));
		Intent site2 = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site2.getAction());
		assertEquals(activity.getString(R.string.Site2Link), site2.getDataString());
	}

	@Test
	public void menuFollowsThePageShown() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		assertFalse(menu.findItem(R.id.phoneCall).isVisible());
		// On the default page the About item is hidden, while refresh, site2 and donate stay
		// visible.
		assertFalse("the About tab replaces the item", menu.findItem(R.id.about).isVisible());
		assertTrue(menu.findItem(R.id.site2).isVisible());
		assertTrue(menu.findItem(R.id.donate).isVisible());

		bridge.setCurrPage("divBlogPage");
		// A non-empty phone shows the Phone Call item, and an empty text number hides Phone Text.
		bridge.setHasPhone("5550100");
		bridge.setHasText("");
		activity.onPrepareOptionsMenu(menu);
		// After the page switch, refresh is no longer in the menu at all (null) rather than
		// hidden, so the menu content depends on the current page.
		assertNull(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertTrue(menu.findItem(R.id.phoneCall).isVisible());
		assertFalse(menu.findItem(R.id.phoneText).isVisible());

		bridge.setCurrPage("divOptionsPage");
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.save).isVisible());
		bridge.setCurrPage("divAboutPage");
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.feedback).isVisible());
		assertNull(menu.findItem(R.id.save));
		// An unknown page name falls back to the default menu, which has refresh again.
		bridge.setCurrPage("elsewhere");
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.refresh).isVisible());
	}

	@Test
	public void notificationsFollowTheVibrateAndLightFlagsAndOpenTheMainScreen() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second argument drives vibrate and the third drives lights: id 7 (false, true) gets
		// DEFAULT_LIGHTS only, and id 8 (true, false) gets DEFAULT_VIBRATE only.
		bridge.notifyUser(7, false, true, "Ticker", "Title", "Text");
		bridge.notifyUser(8, true, false, "Ticker", "Title", "Text");
		Notification quiet = shadowOf(nm).getNotification(7);
		assertEquals(Notification.DEFAULT_LIGHTS, quiet.defaults);
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getNotification(8).defaults);
		assertEquals("Title", shadowOf(quiet).getContentTitle());
		// The content intent targets WellaLorAndroidMain, so tapping the notification reopens the
		// main screen.
		assertEquals(WellaLorAndroidMain.class.getName(),
				shadowOf(quiet.contentIntent).getSavedIntent().getComponent().getClassName());
		bridge.clearNotifications();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dialogsCallThePageBackWithTheChoice() {
		// showAlert returns -1 at once, because the choice is unknown until the user picks; it
		// reaches the page later through the named callback.
		assertEquals(-1, bridge.showAlert("Share via", new String[] { "Email", "Text", "Twitter" }, 0, false, "onShare"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The callback is posted to the main looper, so the looper must idle before the URL
		// changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:onShare('2');", lastUrl());

		String[] buttons = { "Yes", "No", "Later" };
		// Positive, negative and neutral report indexes 0, 1 and 2, in the order the button labels
		// were given.
		int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int i = 0; i < 3; i++) {
			bridge.showConfirm("Upgrade?", buttons, 0, false, "onUpgrade");
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("javascript:onUpgrade('" + i + "');", lastUrl());
		}
		// With an empty callback name no page call is made, so the last URL stays onUpgrade('2')
		// from the loop.
		bridge.showConfirm("No callback", new String[] { "OK" }, 0, false, "");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:onUpgrade('2');", lastUrl());
	}

	/** A bridge call the way the WebView makes it: on its own thread, not the main one. */
	private static void fromPage(Runnable call) throws Exception {
		// Running the call on another thread and joining it makes it finish before the main looper
		// idles and runs anything the call posted.
		Thread page = new Thread(call);
		page.start();
		page.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsAndToastsTheBridgeThreadAsksForShowOnTheMainThread() throws Exception {
		// The dialog exists only after fromPage idles the looper, which is why the bridge has to
		// post dialog creation to the main thread.
		fromPage(() -> bridge.showAlert("Share via", new String[] { "Email", "Text", "Twitter" }, 0, false, "onShare"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:onShare('1');", lastUrl());
		fromPage(() -> bridge.showConfirm("Upgrade?", new String[] { "Yes", "No" }, 0, false, "onUpgrade"));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:onUpgrade('1');", lastUrl());
		fromPage(() -> bridge.showToast("Options saved"));
		assertEquals("Options saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgeStartsEmailSmsDialAndBrowser() {
		bridge.launchURL("www.deadendhiphop.example/shows");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.deadendhiphop.example/shows", view.getDataString());

		bridge.sendEmail("info@deadendhiphop.example", "Hi", "Body");
		// The email SEND is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "info@deadendhiphop.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi|Body", email.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + email.getStringExtra(Intent.EXTRA_TEXT));

		bridge.sendSMS("5550101", "Hello");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " sms:5550101 Hello", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));

		bridge.callPhone("5550100");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// DIAL only opens the dialer with the number filled in; it does not place the call.
		assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void websitePageLoadsTheOwnerSiteAndSendsStoreLinksToTheStore() {
		// With OWNER_SITE holding "set", the page still loads the site string resource.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("OWNER_SITE", "set").commit();
		WebsitePage page = Robolectric.buildActivity(WebsitePage.class).setup().get();
		WebView site = (WebView) page.findViewById(R.id.webView);
		assertEquals(page.getString(R.string.site), shadowOf(site).getLastLoadedUrl());

		// A market: link returns true and opens a VIEW intent for the store, while an http link
		// returns false and stays in the WebView.
		assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "market://details?id=x"));
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=x", store.getAction() + " " + store.getDataString());
		assertFalse(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "http://www.deadendhiphop.example/a"));
	}
}
