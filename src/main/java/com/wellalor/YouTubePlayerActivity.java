package com.wellalor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays the YouTube video named by the "video_id" extra full screen, in a WebView on the video's
 * embed page. YoutubeActivity starts it with FLAG_ACTIVITY_NO_HISTORY, so it is finished (and the
 * WebView with its playback destroyed) once the user leaves it.
 */
public class YouTubePlayerActivity extends Activity {
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String videoID = getIntent().getStringExtra("video_id");
		Log.v(getClass().getSimpleName(), "Video ID: " + videoID);

		wv = new WebView(this);
		wv.setBackgroundColor(0xFF000000);
		// The embed player needs JavaScript, and a chrome client for its full screen and video views.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		setContentView(wv);
		wv.loadUrl("https://www.youtube.com/embed/" + videoID + "?autoplay=1");
	}

	@Override
	protected void onDestroy() {
		wv.destroy();
		super.onDestroy();
	}
}
