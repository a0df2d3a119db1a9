/*
 * Checks the radio station list, reusing the list, pull-to-refresh and bitmap helpers of
 * VideoChannelsListActivityTest. Before each test the videos state is reset, and
 * FeedAccountRadio's streams and titles are cleared and its selection set to 0, so the activity
 * loads its stations fresh.
 */
package com.wellalor;

import static com.wellalor.VideoChannelsListActivityTest.bitmapOf;
import static com.wellalor.VideoChannelsListActivityTest.loadedList;
import static com.wellalor.VideoChannelsListActivityTest.pullDown;
import static com.wellalor.VideoChannelsListActivityTest.pullDownOffline;
import static com.wellalor.VideoChannelsListActivityTest.titleOf;
import static com.wellalor.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioListActivityTest {
	@ClassRule public static final standin.StandInServer SERVER = new standin.StandInServer();

	@Before
	public void noStationsYet() {
		// The radio screen uses the FeedAccountVideos settings as well, so the video test's reset
		// runs first.
		new VideoChannelsListActivityTest().resetVideosState();
		FeedAccountRadio.getInstance().setStreamArray(null);
		FeedAccountRadio.getInstance().setTitleArray(null);
		FeedAccountRadio.getInstance().setSelectionIndex(0);
	}

	@Test
	public void listsTheStationsWithTheirFullSizePictures() throws Exception {
		RadioListActivity radio = Robolectric.buildActivity(RadioListActivity.class).setup().get();
		assertEquals("Radio Stations", radio.getTitle().toString());
		// Waits until both rows exist and each has a downloaded thumbnail.
		ListView list = loadedList(radio, 2);
		assertEquals("Dead End Radio One", titleOf(list.getChildAt(0)));
		assertEquals("Dead End Radio Two", titleOf(list.getChildAt(1)));
		// the picture "st3-s.jpg" is shown as "st3.jpg", the only one the server has
		assertEquals(3, bitmapOf(list.getChildAt(0), R.id.thumbImageView).getWidth());
	}

	@Test
	public void pullingTheListDownReloadsItAndAFailedReloadKeepsTheStations() throws Exception {
		RadioListActivity radio = Robolectric.buildActivity(RadioListActivity.class).setup().get();
		ListView list = loadedList(radio, 2);
		ListAdapter before = list.getAdapter();
		pullDown(radio.findViewById(R.id.ptr_layout));
		// The pull shows a loading dialog right away.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Identity comparison: the reload must install a new adapter, not refill the old one.
		waitFor(() -> list.getAdapter() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, list.getAdapter().getCount());

		pullDownOffline(radio.findViewById(R.id.ptr_layout));
		// After the network error the adapter still has both stations, so a failed reload keeps
		// what was loaded.
		assertEquals(2, list.getAdapter().getCount());
	}
}
