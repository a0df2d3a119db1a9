package com.wellalor;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

final class Waits {
	/** Runs the main looper until cond holds (background tasks and the stand-in server answer meanwhile), 10 s at most. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
