/* Stand-in for the Millennial Media SDK 5 error (com.millennialmedia.android.MMException). */
package com.millennialmedia.android;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
