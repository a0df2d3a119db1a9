/* Stand-in for the Millennial Media SDK 5 ad type (com.millennialmedia.android.MMAd) that listeners receive. */
package com.millennialmedia.android;

public interface MMAd {
}
