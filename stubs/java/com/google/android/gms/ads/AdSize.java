/* Stand-in for Google Play services Ads (com.google.android.gms.ads.AdSize): SMART_BANNER only. */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
