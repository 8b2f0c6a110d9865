/*
 * Runs the login screen against the dispatch service: a good login, a refused PIN, an empty PIN
 * caught before any call, the settings round trip that refills the fields, and boot starts with
 * and without RunOnBoot and saved credentials. Driver 101 with PIN 1234 is the login the service
 * data accepts.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends DispatchTestCase {

	@Test
	public void loginOpensTheMainScreenWithTheDriversName() throws Exception {
		// logIn waits for the login screen to finish and builds the main screen from the intent it
		// started.
		ccMobileMainScreen main = logIn("101", "1234").get();

		assertEquals("Dana Driver", ((TextView) main.findViewById(R.id.txtDriverName)).getText().toString());
		assertEquals("101", app.getDriverNo());
		assertEquals("1234", app.getPIN());
		// True because the service's answer allows transfers for this driver.
		assertTrue(app.getAllowTransfer());
	}

	@Test
	public void wrongPinShowsTheRefusal() throws Exception {
		// Built without ManualLogout, but with no saved credentials, so onCreate does not log in
		// by itself.
		CCMobile login = Robolectric.buildActivity(CCMobile.class).setup().get();
		((EditText) login.findViewById(R.id.edtDriverNo)).setText("101");
		((EditText) login.findViewById(R.id.edtPIN)).setText("9999");
		login.findViewById(R.id.btnLogin).performClick();

		// The refusal arrives through onPostExecute on the main looper, so the test waits for the
		// toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid Driver Number or PIN.", ShadowToast.getTextOfLatestToast());
		// A refusal stores nothing and leaves the login screen open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyPinShowsAMessage() {
		// Only the driver number is saved, so the PIN field starts empty and no auto-login
		// happens.
		prefs().edit().putString("DriverNumber", "101").commit();
		CCMobile login = Robolectric.buildActivity(CCMobile.class).setup().get();
		assertEquals("101", ((EditText) login.findViewById(R.id.edtDriverNo)).getText().toString());

		login.findViewById(R.id.btnLogin).performClick();
		// No wait is needed: Login shows this toast and returns before any task starts.
		assertEquals("Enter your Driver Number and PIN.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowSummariesAndHandBackTheUrl() {
		prefs().edit().putString("DriverNumber", "101").putString("PIN", "1234").commit();
		// ManualLogout stops the saved credentials from logging in.
		CCMobile login = Robolectric.buildActivity(CCMobile.class, new Intent().putExtra("ManualLogout", true))
				.setup().get();
		login.findViewById(R.id.btnSettings).performClick();
		// The settings screen is started for a result, so its intent is taken from the for-result
		// queue.
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, open).setup().get();
		// The saved PIN "1234" is summarised as four stars rather than shown.
		assertEquals("****", ((EditTextPreference) settings.findPreference("PIN")).getSummary().toString());
		((EditTextPreference) settings.findPreference("DriverNumber")).setText("102");
		// Setting a value updates its summary at once.
		assertEquals("102", ((EditTextPreference) settings.findPreference("DriverNumber")).getSummary().toString());

		// Back is what answers 100, with the server URL in the "url" extra.
		settings.onBackPressed();
		assertEquals(100, shadowOf(settings).getResultCode());
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals("127.0.0.1:" + service.port(), result.getStringExtra("url"));
		// Feeds the result to onActivityResult, which reloads the fields from preferences that now
		// hold 102.
		shadowOf(login).receiveResult(open, 100, result);
		assertEquals("102", ((EditText) login.findViewById(R.id.edtDriverNo)).getText().toString());
	}

	@Test
	public void bootWithSavedCredentialsLogsInByItself() throws Exception {
		// All three are needed for the boot receiver to start the login screen.
		prefs().edit().putBoolean("RunOnBoot", true).putString("DriverNumber", "101").putString("PIN", "1234").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(CCMobile.class.getName(), start.getComponent().getClassName());
		// The start intent has no ManualLogout, so onCreate logs in with the saved values at once.
		CCMobile login = Robolectric.buildActivity(CCMobile.class, start).setup().get();
		waitFor(login::isFinishing);
		assertEquals(ccMobileMainScreen.class.getName(), next(login).getComponent().getClassName());
		assertEquals("Dana Driver", app.getDriverName());
	}

	@Test
	public void bootWithoutTheSettingOrCredentialsStartsNothing() {
		// Credentials alone, without RunOnBoot.
		prefs().edit().putString("DriverNumber", "101").putString("PIN", "1234").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// RunOnBoot without a PIN.
		prefs().edit().putBoolean("RunOnBoot", true).remove("PIN").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
