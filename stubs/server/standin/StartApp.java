package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.wellalor.GCMIntentService;
import com.wellalor.MainActivity;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host (Robolectric) with the stand-in server and prints what it shows. It is not a test
 * (its name does not end in Test, so normal runs skip it); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@ClassRule
	public static final StandInServer SERVER = new StandInServer();

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		System.out.println("App: " + main.getTitle());
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(tabHost), "tabSpecs");
		for (TabHost.TabSpec spec : specs)
			System.out.println("Tab " + spec.getTag() + ": \"" + shadowOf(spec).getIndicatorLabel() + "\" shows "
					+ shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		// The shadow TabHost starts no tab content: start the current tab's screen the way TabHost does
		Intent intent = shadowOf(specs.get(tabHost.getCurrentTab())).getContentAsIntent();
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// Android's part: the GCM stand-in's REGISTRATION intent goes to the service that declares its action
		Intent registration = shadowOf(screen.getApplication()).getNextStartedService();
		if (registration != null)
			Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Current tab " + tabHost.getCurrentTabTag() + " shows " + screen.getClass().getName() + " \""
				+ screen.getTitle() + "\"");
		System.out.println("Push registration id: \"" + GCMRegistrar.getRegistrationId(main) + "\"");
	}
}
