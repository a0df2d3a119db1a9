/* Stand-in for the Millennial Media SDK 5 request (com.millennialmedia.android.MMRequest). */
package com.millennialmedia.android;

import java.util.Map;

public class MMRequest {
	public void setMetaValues(Map<String, String> metaValues) {
	}
}
