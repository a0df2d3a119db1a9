/* Stand-in for the Millennial Media SDK 5 (com.millennialmedia.android.MMSDK): a view id for the banner. */
package com.millennialmedia.android;

public final class MMSDK {
	private static final int DEFAULT_AD_ID = 0x4D4D0001;

	private MMSDK() {
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
