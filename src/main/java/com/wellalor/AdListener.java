package com.wellalor;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.RequestListener;

/*
 * Listens to a Millennial Media ad request: shows the ad container at the banner height when an
 * ad arrives, and collapses it when the request fails, so no empty strip stays above the content.
 */
public class AdListener implements RequestListener {

	private RelativeLayout mContainer;
	private int mHeight;

	public AdListener(RelativeLayout container, int height) {
		mContainer = container;
		mHeight = height;
	}

	@Override
	public void requestCompleted(MMAd ad) {
		Log.v(getClass().getSimpleName(), "Ad request completed");
		ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
		lp.height = mHeight;
		mContainer.setLayoutParams(lp);
		mContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void requestFailed(MMAd ad, MMException e) {
		Log.v(getClass().getSimpleName(), "Ad request failed: " + e);
		mContainer.setVisibility(View.GONE);
	}
}
