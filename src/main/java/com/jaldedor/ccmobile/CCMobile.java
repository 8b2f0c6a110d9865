/*
 * Login first fills the two fields from the shared preferences and decides whether to log in at
 * once. Login then checks the fields, reads the device settings and runs the service call on an
 * AsyncTask. Its onPostExecute, back on the UI thread, either shows the refusal or stores the
 * '|'-separated answer in the database and the application object, then opens the main screen. The
 * settings screen is started for a result and refills the fields when it answers.
 */
package com.jaldedor.ccmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldedor.ccmobile.services.ccMobileSyncService;

/**
 * The login screen and launcher. The driver number and PIN, prefilled from the settings, are
 * checked by the dispatch service; its answer is stored and the main screen opens. Started with
 * saved credentials and without the extra ManualLogout (as the boot receiver starts it) the driver
 * is logged in at once.
 */
public class CCMobile extends Activity {

	/**
	 * Request code for the settings screen; onActivityResult acts only on this code paired with
	 * result code 100.
	 */
	public static final int SETTINGS_ACTIVITY = 1;

	EditText edtDriverNo;
	EditText edtPIN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		edtDriverNo = (EditText) findViewById(R.id.edtDriverNo);
		edtPIN = (EditText) findViewById(R.id.edtPIN);
		// Filled before the auto-login check below, which reads these fields' lengths.
		FillFromSettings();

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Login();
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(CCMobile.this, AppPreferenceActivity.class), SETTINGS_ACTIVITY);
			}
		});

		// Read only to decide on auto-login; Login takes the address it uses from GetDevicePrefs.
		// The empty default means an unsaved address blocks auto-login.
		String serverUrl = getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE)
				.getString("ccserverurl", "");
		// Auto-login needs all four: no ManualLogout extra (the logout path sets it true), a saved
		// driver number, a saved PIN and a server address. These lengths are untrimmed, so a PIN
		// of spaces passes here and Login then answers with the enter-your-PIN toast.
		if (!getIntent().getBooleanExtra("ManualLogout", false) && edtDriverNo.length() > 0
				&& edtPIN.length() > 0 && serverUrl.length() > 0) {
			Login();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen answers 100; its driver number and PIN may have changed.
		if (requestCode == SETTINGS_ACTIVITY && resultCode == 100) {
			// Replaces anything typed in the fields with the saved values.
			FillFromSettings();
		}
	}

	/**
	 * Missing keys give empty fields, which keeps onCreate from logging in by itself.
	 */
	private void FillFromSettings() {
		SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE);
		edtDriverNo.setText(prefs.getString("DriverNumber", ""));
		edtPIN.setText(prefs.getString("PIN", ""));
	}

	private void Login() {
		final String driver = edtDriverNo.getText().toString().trim();
		final String pin = edtPIN.getText().toString().trim();
		// Both values are trimmed first, so " 101 " is sent as "101" and a field of only spaces
		// counts as empty.
		if (driver.length() == 0 || pin.length() == 0) {
			Toast.makeText(this, "Enter your Driver Number and PIN.", Toast.LENGTH_LONG).show();
			return;
		}
		// Read on the UI thread before the task starts. Index 0 serves as the server address, both
		// for the call and in the app state; index 1 is the device ID.
		final String[] devicePrefs = ccMobileSyncService.GetDevicePrefs(this);

		// The blocking service call runs in doInBackground; onPostExecute comes back on the UI
		// thread, where toasts and startActivity can be used. Each click starts a new task.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return new WSLogin().Call(driver, pin, devicePrefs[0]);
			}

			@Override
			protected void onPostExecute(String answer) {
				// A refusal is the service's message alone; a login is its settings joined by '|'.
				if (!answer.contains("|")) {
					Toast.makeText(CCMobile.this, answer, Toast.LENGTH_LONG).show();
					return;
				}
				// The limit -1 keeps trailing empty fields, so each field stays at its index:
				// "a|b|" gives three fields where a plain split gives two. Field 16 goes to
				// PackageTypesInsert, so a login answer needs at least seventeen fields.
				String[] loginVars = answer.split("\\|", -1);
				CCMobileDBHelper mOpenHelper = new CCMobileDBHelper(getApplicationContext());
				// Opened for these two inserts and closed right after them.
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				mOpenHelper.LoginInsert(db, loginVars, driver, pin, false);
				mOpenHelper.PackageTypesInsert(db, loginVars[16]);
				db.close();

				ccMobileApp app = (ccMobileApp) getApplicationContext();
				app.setDriverNo(driver);
				app.setPIN(pin);
				app.setServerAddress(devicePrefs[0]);
				app.setDeviceID(devicePrefs[1]);
				// The name is the part of field 0 before the first '~': "Name~x" gives "Name", and
				// a field without '~' is taken whole.
				app.setDriverName(loginVars[0].split("~")[0]);
				app.setAllowTransfer(IsTrue(loginVars[1]));
				app.setAllowReject(IsTrue(loginVars[2]));

				startActivity(new Intent(CCMobile.this, ccMobileMainScreen.class));
				// finish() takes the login screen off the back stack, so Back from the main screen
				// doesn't return here.
				finish();
			}
		}.execute();
	}

	/**
	 * Only "true" in any letter case and "1" count; "yes", "0" and "" are false.
	 */
	private static boolean IsTrue(String value) {
		return value.equalsIgnoreCase("true") || value.equals("1");
	}
}
