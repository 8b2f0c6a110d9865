/*
 * The tests decide what the app's logcat call returns by writing or deleting that file. One
 * follows two written lines from the main screen's Admin button into the e-mail chooser. The other
 * expects the settings screen to report a failed collection and start nothing.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Email Log buttons run logcat; the test run's logcat prints the lines of LOGCAT_FILE. */
public class LogTest extends DispatchTestCase {
	/**
	 * Both tests write or delete this file before they act.
	 */
	private final Path deviceLog = Paths.get(System.getenv("LOGCAT_FILE"));

	@Test
	public void emailLogSendsTheCollectedLines() throws Exception {
		// Two lines that the e-mail text must hold, in this order.
		Files.write(deviceLog, Arrays.asList("12-16 08:00:01 I ccMobile: Start Sync", "12-16 08:00:02 E ccMobile: boom"));
		// Set before logIn builds the main screen; with it on, the test expects Admin to start the
		// log e-mail.
		prefs().edit().putBoolean("chkShowLog", true).commit();
		ccMobileMainScreen main = logIn("101", "1234").get();

		main.findViewById(R.id.btnAdmin_m).performClick();
		// Collection runs off the UI thread, so the test waits until a start is queued; peek
		// leaves the intent in place for next below.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent as its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("ccMobile Error Log", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Attached is the ccMobile Log for Debugging Purposes."));
		// Matches sendLog's layout: each collected line followed by a newline, after the preface
		// and a blank line.
		assertTrue(text.contains("12-16 08:00:01 I ccMobile: Start Sync\n12-16 08:00:02 E ccMobile: boom\n"));
	}

	@Test
	public void unreadableLogShowsTheFailureOnTheSettingsScreen() throws Exception {
		// With no file the log can't be read, so collect answers false.
		Files.deleteIfExists(deviceLog);
		// Built without any login; the settings screen starts collection through its own button.
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();

		settings.findViewById(R.id.btnEmail).performClick();
		// the progress dialog shows first, then the failure
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Failed to collect logs.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The failure path starts no e-mail.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
