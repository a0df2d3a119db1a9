package com.wellalor;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.millennialmedia.android.MMAdView;

/*
 * Refreshes a Millennial Media banner: while resumed, asks the ad view for a new ad every
 * REFRESH_INTERVAL ms. Stopped in onPause, started again in onResume.
 */
public class RefreshHandler extends Handler {

	private static final int REFRESH_AD = 0;
	private static final long REFRESH_INTERVAL = 30 * 1000;

	private MMAdView adView;

	public RefreshHandler(MMAdView adView) {
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == REFRESH_AD) {
			Log.v(getClass().getSimpleName(), "Refresh Ad");
			adView.getAd();
			sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
		}
	}

	public void onPause() {
		removeMessages(REFRESH_AD);
	}

	public void onResume() {
		removeMessages(REFRESH_AD);
		sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}
}
