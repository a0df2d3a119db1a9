/*
 * Tests push messaging and the blog poller: registration when the main screen first starts,
 * notifications built from pushed messages, the repeating alarm that starts AlarmService, and the
 * page's JavaScript bridge that starts, stops and configures it. State passes through the default
 * SharedPreferences: PREF_REFRESH_CONTENT holds the refresh choice ("-1", "0" or a number of
 * hours), PUSH_REGISTERED holds "Y" or "N", and LATEST_BLOGID holds the last blog seen. Services
 * are driven by hand through start, one start command at a time, and their results are polled with
 * waitFor rather than read at once.
 */
package com.wellalor;

import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicBoolean;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** GCM registration and messages, the blog poller (AlarmService) and the page's start/stop of it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@ClassRule
	public static final standin.StandInServer SERVER = new standin.StandInServer();

	/**
	 * A new test instance is made for each test, so these refer to the current test's application
	 * and its default preferences.
	 */
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static Service start(Class<? extends Service> service, Intent intent) {
		// Creates the service and delivers one onStartCommand with flags 0 and start id 1, then
		// returns it so the test can read its notifications or whether it stopped itself.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	private static Notification notification(Service service, int id) {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private WellaLorAndroidMain.JavaScriptInterface bridge() {
		// Builds a full main screen and takes the object its WebView registered under the name
		// "Android"; page script reaches startPushService, stopPushService and savePref through
		// it.
		WebView webView = (WebView) Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get().findViewById(R.id.webView);
		return (WellaLorAndroidMain.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void firstStartRegistersAndReportsTheDeviceToTheCollector() throws Exception {
		Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
		// A first start stores "-1", the value that the options save for push, in the refresh
		// setting.
		assertEquals("-1", prefs.getString("PREF_REFRESH_CONTENT", null));
		// The started service intent is already a registration reply carrying registration_id, so
		// delivering it to GCMIntentService completes the registration.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		final String regId = registration.getStringExtra("registration_id");

		start(GCMIntentService.class, registration);
		waitFor(() -> "Y".equals(prefs.getString("PUSH_REGISTERED", "")));
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
		String body = null;
		// Scans every body the server collected and keeps the last one that carries this
		// registration id.
		for (String b : standin.StandInServer.collected())
			if (b.contains("regid=" + regId)) body = b;
		// The report must be exactly deviceid, regid and userid, in that order, as a form body.
		assertTrue(body, body.matches("deviceid=[^&]+&regid=" + regId + "&userid=1001"));

		Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
		// With PUSH_REGISTERED now "Y", a second start sends no registration.
		assertNull("registered once", shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushedMessageShowsANotificationThatOpensTheMainScreen() throws Exception {
		// Vibration off and visual notify on must leave DEFAULT_LIGHTS as the only notification
		// default.
		prefs.edit().putString("PREF_VIBRATE", "0").putString("PREF_VISUAL_NOTIFY", "1").commit();
		// The "id" extra becomes the notification id, 44 here; the headline is both the ticker and
		// the title, and the story is the text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "44")
				.putExtra("headline", "New Mixtape").putExtra("story", "Out now");
		final Service service = start(GCMIntentService.class, push);
		waitFor(() -> notification(service, 44) != null);
		Notification n = notification(service, 44);
		assertEquals("New Mixtape|New Mixtape|Out now", n.tickerText + "|" + shadowOf(n).getContentTitle() + "|"
				+ shadowOf(n).getContentText());
		assertEquals("vibrate off, light on", Notification.DEFAULT_LIGHTS, n.defaults);
		assertEquals(WellaLorAndroidMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pageStartsAndStopsThePollerThroughTheAlarm() {
		WellaLorAndroidMain.JavaScriptInterface bridge = bridge();
		prefs.edit().putString("PREF_REFRESH_CONTENT", "6").commit();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		bridge.startPushService();
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The refresh setting is in hours: "6" gives a repeat of 6 × 3600 × 1000 = 21,600,000 ms.
		assertEquals(6 * 3600 * 1000L, alarm.getIntervalMs());
		assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		bridge.stopPushService();
		// Stopping cancels the alarm and also stops any running poller.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void neverSkipsRegistrationAndSilencesPushes() throws Exception {
		// "0" means never. PUSH_REGISTERED is already "Y", so the activity's registration check is
		// not what is being tested.
		prefs.edit().putString("PREF_REFRESH_CONTENT", "0").putString("PUSH_REGISTERED", "Y").commit();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "45");
		final Service service = start(GCMIntentService.class, push);
		// Under "never", the service stops itself without posting a notification for id 45.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertNull(notification(service, 45));

		start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
		waitFor(() -> "N".equals(prefs.getString("PUSH_REGISTERED", "")));
		// Clearing the flag shows that the main screen skips registration because of the "never"
		// setting, not because of a stored flag.
		prefs.edit().putString("PUSH_REGISTERED", "").commit();
		Robolectric.buildActivity(WellaLorAndroidMain.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void optionsNeverUnregistersTheDevice() throws Exception {
		WellaLorAndroidMain.JavaScriptInterface bridge = bridge();
		// bridge() started the main screen, which queued a registration; delivering it is what
		// sets "Y".
		start(GCMIntentService.class, shadowOf(app).getNextStartedService());
		waitFor(() -> "Y".equals(prefs.getString("PUSH_REGISTERED", "")));
		bridge.savePref("PREF_REFRESH_CONTENT", "0");
		bridge.stopPushService();
		// Choosing "never" in the options and stopping push queue a reply that, once delivered,
		// marks the device "N" and clears the stored id.
		start(GCMIntentService.class, shadowOf(app).getNextStartedService());
		waitFor(() -> "N".equals(prefs.getString("PUSH_REGISTERED", "")));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void optionsPushOnWithNoStoredIdRegisters() throws Exception {
		// Starts as "never", so bridge() queues no registration and the service read below comes
		// from startPushService.
		prefs.edit().putString("PREF_REFRESH_CONTENT", "0").commit();
		WellaLorAndroidMain.JavaScriptInterface bridge = bridge();
		bridge.savePref("PREF_REFRESH_CONTENT", "-1");
		bridge.stopPushService();
		bridge.startPushService();
		Intent registration = shadowOf(app).getNextStartedService();
		start(GCMIntentService.class, registration);
		waitFor(() -> "Y".equals(prefs.getString("PUSH_REGISTERED", "")));
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void pollerNotifiesOfTheNewestBlogOnceAndStopsWhenNever() throws Exception {
		// The last blog seen is 41; the poller notifies under id 43 with the newest blog's title
		// and text.
		prefs.edit().putString("PREF_REFRESH_CONTENT", "1").putString("LATEST_BLOGID", "41")
				.putString("PREF_VIBRATE", "0").putString("PREF_VISUAL_NOTIFY", "1").commit();
		final Service poller = start(AlarmService.class, new Intent(app, AlarmService.class));
		waitFor(() -> notification(poller, 43) != null);
		Notification n = notification(poller, 43);
		assertEquals("Live Tonight|We go live at 9 PM on the Live tab.", shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText());
		assertEquals("vibrate off, light on", Notification.DEFAULT_LIGHTS, n.defaults);
		assertEquals(WellaLorAndroidMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Exactly one notification was posted, so the new blog is announced once.
		assertEquals(1, shadowOf((NotificationManager) poller.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// Called directly so the first poller ends before the "never" run.
		poller.onDestroy();

		prefs.edit().putString("PREF_REFRESH_CONTENT", "0").commit();
		Service never = start(AlarmService.class, new Intent(app, AlarmService.class));
		// No waitFor is needed: under "0", the service stops itself within its start command.
		assertTrue(shadowOf(never).isStoppedBySelf());
	}

	@Test
	public void pollerPollsAgainAfterASignInPageInPlaceOfTheBlogId() throws Exception {
		// a Wi-Fi sign-in page answers the first poll (a context of the running stand-in, for that path only)
		HttpServer standIn = (HttpServer) System.getProperties().get("standin.server.running");
		final AtomicBoolean asked = new AtomicBoolean();
		standIn.createContext("/api/latestblogid.php", ex -> {
			byte[] page = "<html><body>Sign in to use this Wi-Fi</body></html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
			// Set only after the response is closed, so the wait below ends after the sign-in page
			// has been sent.
			asked.set(true);
		});
		prefs.edit().putString("PREF_REFRESH_CONTENT", "1").putString("LATEST_BLOGID", "41").commit();
		ServiceController<AlarmService> poller = Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class));
		try {
			poller.create().startCommand(0, 1);
			waitFor(asked::get);
		} finally {
			// Removing the handler in finally restores the normal answer for the second poll and
			// for later tests, even if the wait fails.
			standIn.removeContext("/api/latestblogid.php");
		}
		// the alarm's next start: the same poller asks again and finds the new blog
		poller.startCommand(0, 2);
		// The second start on the same service instance polls again and now finds the new blog,
		// since the sign-in page was not taken as a blog id.
		waitFor(() -> notification(poller.get(), 43) != null);
		poller.destroy();
	}
}
