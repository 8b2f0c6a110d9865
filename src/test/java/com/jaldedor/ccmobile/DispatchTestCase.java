/*
 * Each test gets a fresh dispatch service, started in @Before and stopped in @After, and the app's
 * preferences point at its port. The helpers drive the real screens. logIn goes through the login
 * screen to a main screen bound to the sync service. sync waits for a sync's outcome, while open,
 * row and next follow the intents and lists the screens produce. mainScreen and syncService are
 * remembered so @After can destroy them before the service stops.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldedor.ccmobile.services.ccMobileSyncService;

import dispatch.DispatchService;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the dispatch service stand-in on a free local port and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DispatchTestCase {
	protected DispatchService service;
	protected ccMobileApp app;
	protected ServiceController<ccMobileSyncService> syncService;
	protected ActivityController<ccMobileMainScreen> mainScreen;

	@Before
	public void startDispatchService() throws Exception {
		// Port 0 lets the system pick a free port; port() returns the port chosen, which the
		// server URL below uses.
		service = DispatchService.start(Paths.get("stubs/dispatch-data.txt"), 0);
		app = (ccMobileApp) RuntimeEnvironment.getApplication();
		// commit writes at once, so screens built later read the new URL and device ID.
		prefs().edit().putString("ccserverurl", "127.0.0.1:" + service.port()).putString("CCDeviceID", "DEV-1").commit();
	}

	@After
	public void stopDispatchService() {
		// ends the main screen's snapshot and transmit threads; without the location permission,
		// as the SDK 35 host refuses the GPS status listener calls that come with it
		if (mainScreen != null) {
			shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			mainScreen.destroy();
		}
		if (syncService != null) {
			syncService.destroy();
		}
		// Stopped last, after the screens and the sync service that talk to it.
		service.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("com.jaldedor.ccmobile_preferences", 0);
	}

	/** Runs the main looper, where background work posts its results, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 20-second limit; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Running the looper first delivers posted results such as onPostExecute before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// The short pause gives background threads time to move between checks.
			Thread.sleep(20);
		}
	}

	/**
	 * Logs the driver in through the login screen and returns the main screen it opens, bound to
	 * the sync service as the device would bind it.
	 */
	protected ActivityController<ccMobileMainScreen> logIn(String driver, String pin) throws InterruptedException {
		// ManualLogout stops onCreate from logging in by itself with whatever the preferences
		// hold, so only the typed values are used.
		CCMobile login = Robolectric.buildActivity(CCMobile.class, new Intent().putExtra("ManualLogout", true))
				.setup().get();
		((EditText) login.findViewById(R.id.edtDriverNo)).setText(driver);
		((EditText) login.findViewById(R.id.edtPIN)).setText(pin);
		login.findViewById(R.id.btnLogin).performClick();
		// Ends when onPostExecute finishes the login screen; a refused login never finishes, and
		// the wait times out.
		waitFor(login::isFinishing);

		syncService = Robolectric.buildService(ccMobileSyncService.class);
		Intent bind = new Intent(app, ccMobileSyncService.class);
		// Maps the bind intent to the built service's binder. It is registered before the main
		// screen is set up, so a bind made during setup receives it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ccMobileSyncService.class), syncService.get().onBind(bind));
		// next(login) is the intent the login screen started, so the main screen gets exactly its
		// extras.
		ActivityController<ccMobileMainScreen> main = Robolectric.buildActivity(ccMobileMainScreen.class, next(login))
				.setup();
		// The service's onCreate runs once the main screen is up; the idle then runs whatever both
		// have posted.
		syncService.create();
		shadowOf(Looper.getMainLooper()).idle();
		// Kept so @After can destroy it.
		mainScreen = main;
		return main;
	}

	/** Presses Sync on the main screen and waits until the screen shows the outcome. */
	protected void sync(ccMobileMainScreen main) throws InterruptedException {
		TextView lastSync = (TextView) main.findViewById(R.id.txtLastSync_m);
		// Cleared first so the wait sees this sync's outcome, not text left by an earlier one.
		lastSync.setText("");
		main.findViewById(R.id.btnSync_m).performClick();
		waitFor(() -> lastSync.length() > 0);
	}

	protected SQLiteDatabase db() {
		// Every call opens a new helper and a new database handle.
		return new CCMobileDBHelper(app).getWritableDatabase();
	}

	protected int status(String orderNo) {
		return new CCMobileDBHelper(app).GetOrderStatus(db(), orderNo);
	}

	/** Builds the screen that an intent starts, as the device would start it. */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails the test when the intent targets another screen, then builds the screen with that
		// intent's extras.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list's row at that position, once the list has drawn its rows. */
	protected static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// populateItems makes the list create its child rows. getChildAt counts visible children,
		// which matches the position while the list sits at the top.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	protected static Intent next(Activity activity) {
		// Removes the intent from the queue, so two calls return two different starts.
		return shadowOf(activity).getNextStartedActivity();
	}
}
