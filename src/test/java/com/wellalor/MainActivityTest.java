/*
 * Checks which tabs MainActivity adds and in what order. For each tab spec it joins the tag, the
 * label, the target activity and the accttype extra into one string, read through Robolectric's
 * shadows, and compares all of them to a single expected list.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void addsTheTabsItsFlagsSwitchOnEachWithItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// TabActivity.getTabHost() gives a fresh TabHost here: read the one the layout holds
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		// The shadow keeps the added specs in its private tabSpecs field, read by reflection
		// because TabHost offers no list of them.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(tabHost), "tabSpecs");

		List<String> tabs = new ArrayList<String>();
		for (TabHost.TabSpec spec : specs) {
			Intent intent = shadowOf(spec).getContentAsIntent();
			// A missing extra prints as "null" while the Music tab's empty extra prints as nothing
			// after the colon, so the two cases stay apart.
			tabs.add(spec.getTag() + ":" + shadowOf(spec).getIndicatorLabel() + ":"
					+ intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("accttype"));
		}
		assertEquals(java.util.Arrays.asList(
				"Main:Main:com.wellalor.WellaLorAndroidMain:null",
				"LiveVideo:Live TV:com.wellalor.VideoStreamingActivity:null",
				"LiveAudio:Live:com.wellalor.AudioStreamingActivity:null",
				"Photos:Photos:com.wellalor.PhotoGalleryActivity:null",
				"Videos:Videos:com.wellalor.VideoChannelsListActivity:null",
				"Music:Music:com.wellalor.MusicListingActivity:",
				"Music2:Mixtapes:com.wellalor.MusicListingActivity:musicfeed",
				"Live:Live:com.wellalor.MusicPlayerActivity:listenlive",
				"RadioList:Live:com.wellalor.RadioListActivity:null",
				"About:About:com.wellalor.AboutPage:null",
				"Search:Website:com.wellalor.WebsitePage:null"), tabs);
	}
}
