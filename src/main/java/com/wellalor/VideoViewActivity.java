package com.wellalor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the live video stream, whose address is the VideoLiveURL string, full screen in a
 * VideoView with playback controls. VideoStreamingActivity starts it with no extras.
 */
public class VideoViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String sURL = getResources().getString(R.string.VideoLiveURL);
		Log.v(getClass().getSimpleName(), "Live Video URL: " + sURL);

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(0xFF000000);
		VideoView vv = new VideoView(this);
		layout.addView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		MediaController mc = new MediaController(this);
		mc.setAnchorView(vv);
		vv.setMediaController(mc);
		vv.setVideoURI(Uri.parse(sURL));
		vv.requestFocus();
		vv.start();
	}
}
