/*
 * Stand-in for the Millennial Media SDK 5 banner (com.millennialmedia.android.MMAdView): an empty
 * FrameLayout with only the members the app calls. getAd() contacts no ad service; it reports to
 * the listener on the main thread: requestCompleted when an apid is set, else requestFailed.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.widget.FrameLayout;

public class MMAdView extends FrameLayout implements MMAd {
	private String mApid = "";
	private RequestListener mListener;

	public MMAdView(Context context) {
		super(context);
	}

	public void setApid(String apid) {
		mApid = apid;
	}

	public void setWidth(int dp) {
	}

	public void setHeight(int dp) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	public void getAd() {
		post(new Runnable() {
			public void run() {
				if (mListener == null) return;
				if (mApid != null && mApid.length() > 0) mListener.requestCompleted(MMAdView.this);
				else mListener.requestFailed(MMAdView.this, new MMException("no apid"));
			}
		});
	}
}
