package com.wellalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up of the music tests: fresh singletons, owner preferences, waiting for background work. */
final class MusicTests {
	static void reset() {
		for (Class<?> c : new Class<?>[] { FeedAccount.class, FeedAccountRadio.class, FeedAccountPhotos.class, MediaPlayerService.class })
			ReflectionHelpers.setStaticField(c, "ourInstance", ReflectionHelpers.callConstructor(c));
		FeedAccount.setHeaderDate("");
		FeedAccount.setHeaderURL("");
		// as MainActivity does when it adds the Music tab
		Context c = RuntimeEnvironment.getApplication();
		FeedAccount.getInstance().setSaveFileDir(c.getFilesDir().getAbsolutePath() + File.separator + "cache");
	}

	/** Preferences the web page writes (savePref). */
	static void prefs(String... kv) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < kv.length; i += 2)
			e.putString(kv[i], kv[i + 1]);
		e.commit();
	}

	/** Replaces a file the stand-in server serves; returns its old content. */
	static String serve(String path, String content) throws Exception {
		Path p = Paths.get(MusicTests.class.getClassLoader().getResource("server/" + path).toURI());
		String old = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		Files.write(p, content.getBytes(StandardCharsets.UTF_8));
		return old;
	}

	/** Message of the alert showing last (the loading spinner does not count), or null. */
	static String dialogMessage() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
		return null;
	}

	static void dismissDialog() {
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}
}
