/*
 * Stand-in for the Millennial Media SDK 5 listener (com.millennialmedia.android.RequestListener):
 * the two callbacks an ad request ends with.
 */
package com.millennialmedia.android;

public interface RequestListener {
	void requestCompleted(MMAd ad);

	void requestFailed(MMAd ad, MMException e);
}
