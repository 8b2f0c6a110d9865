/*
 * Checks the round trip between the local database and the dispatch service, and the timers and
 * location listeners that drive it. Tests either sync by hand through the main screen or leave it
 * to the sync service, the scheduled job or the main screen's own threads, polling with waitFor
 * until a row or the last sync time appears. A test that needs a service or screen built under its
 * own settings first destroys the one in the shared field and stores the new one back there.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.jaldedor.ccmobile.services.NetworkSchedulerService;
import com.jaldedor.ccmobile.services.ccMobileSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

public class SyncTest extends DispatchTestCase {

	private static String text(ccMobileMainScreen main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void syncSendsStatusesAndSnapshotsAndBringsOrders() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		sync(main);
		// Driver 101 gets one order in each list: 5001 unaccepted, 5002 accepted and 5003 picked
		// up.
		assertEquals("1", text(main, R.id.txtUnAcceptedCount_m));
		assertEquals("1", text(main, R.id.txtAcceptedCount_m));
		assertEquals("1", text(main, R.id.txtPickedUpCount_m));
		assertTrue(text(main, R.id.txtLastSync_m).startsWith("Last Sync: "));

		CCMobileDBHelper helper = new CCMobileDBHelper(app);
		// Accepting 5001 locally moves it from unaccepted to accepted. After the next sync the
		// service therefore holds status 2 and the accepted count reads 2.
		helper.AcceptPendingOrderSingle(db(), "5001", new float[] { 1, 2 });
		helper.InsertIntoSnapshots(db(), new float[] { 1, 2 }, 10, 90, 5, 100, 2);
		sync(main);

		assertEquals(2, service.orderStatus("5001"));
		assertEquals(1, service.snapshots("101"));
		// Statuses sent in the sync no longer count as unsent, so they are not sent again.
		assertEquals(0, helper.UnsentOrderStatusCount(db()));
		assertEquals("2", text(main, R.id.txtAcceptedCount_m));
	}

	@Test
	public void refusedSyncShowsTheWarningInRed() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		// The stored password no longer matches the 1234 used at login, so the service refuses the
		// next sync.
		db().execSQL("UPDATE Login SET Password = '0000'");

		sync(main);

		TextView lastSync = (TextView) main.findViewById(R.id.txtLastSync_m);
		assertTrue(lastSync.getText().toString().startsWith("(!) Last Sync"));
		assertEquals(Color.RED, lastSync.getCurrentTextColor());
		// No sync has succeeded for this login, so no orders were brought down.
		assertEquals("0", text(main, R.id.txtUnAcceptedCount_m));
	}

	@Test
	public void newOrdersRaiseANotificationThatOpensTheirList() throws Exception {
		sync(logIn("101", "1234").get());

		// one notification a status, under the id that its list cancels
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Class<?>[] lists = { ccMobileUnacceptedOrders.class, ccMobileAcceptedOrders.class, ccMobilePickedUpOrders.class };
		// The lists are indexed by id - 2: id 2 opens the unaccepted list, 3 the accepted list and
		// 4 the picked-up list.
		for (int id = 2; id <= 4; id++) {
			Notification notification = shadowOf(nm).getNotification(id);
			assertNotNull(notification);
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(lists[id - 2].getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		}
	}

	@Test
	public void mainScreenSchedulesTheJobThatStartsTheSyncService() throws Exception {
		logIn("101", "1234");
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
		assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());

		shadowOf(app).clearStartedServices();
		// false tells the scheduler that the job leaves no work running.
		assertFalse(Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null));
		assertEquals(ccMobileSyncService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// the started service goes to the foreground with a notification on a channel that exists
		syncService.destroy();
		// The replacement is started with startId 1, which runs onStartCommand.
		syncService = Robolectric.buildService(ccMobileSyncService.class).create().startCommand(0, 1);
		Notification foreground = shadowOf(syncService.get()).getLastForegroundNotification();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getNotificationChannel gives null for an id that was never created.
		assertNotNull(nm.getNotificationChannel(foreground.getChannelId()));
	}

	@Test
	public void syncServiceTimersSendSnapshotsAndSync() throws Exception {
		logIn("103", "3456");
		syncService.destroy();
		ShadowLocationManager locations = locationWithPermission();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));

		// driver 103 transmits every second
		syncService = Robolectric.buildService(ccMobileSyncService.class).create();

		// A set last sync time shows that the service's own timer ran a sync without any call from
		// the test.
		waitFor(() -> app.getLastSyncTime() != null);
		assertTrue(service.snapshots("103") > 0);

		// a stopped service takes no more GPS updates
		syncService.destroy();
		syncService = null;
		// Destroying the service must remove its GPS listener.
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	private long snapshots() {
		// Counts the local snapshot rows in the table named Snaphots.
		return DatabaseUtils.queryNumEntries(db(), "Snaphots");
	}

	private ShadowLocationManager locationWithPermission() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider) {
		Location fix = new Location(provider);
		// These coordinates are what the older service's test expects back from getLastGPS.
		fix.setLatitude(45.5);
		fix.setLongitude(-73.6);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void syncServiceKeepsTakingNetworkSnapshotsWithGpsOff() throws Exception {
		logIn("101", "1234");
		syncService.destroy();
		prefs().edit().putBoolean("chkBackgroundSync", false).commit();
		db().execSQL("UPDATE DeviceSettings SET GPSInterval = 1");
		ShadowLocationManager locations = locationWithPermission();
		// Only the network provider is on, so any snapshot must come from its fix.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER));

		syncService = Robolectric.buildService(ccMobileSyncService.class).create();

		waitFor(() -> snapshots() >= 2);
	}

	@Test
	public void mainScreenRunsItsOwnSnapshotAndTransmitThreads() throws Exception {
		logIn("101", "1234");
		syncService.destroy();
		// Set before the screen is rebuilt, so the new screen starts its threads under this
		// setting.
		db().execSQL("UPDATE DeviceSettings SET GPSInterval = 1");
		mainScreen.destroy();
		mainScreen = Robolectric.buildActivity(ccMobileMainScreen.class).setup();
		// granted once the screen is up: the SDK 35 host refuses the GPS status listener it adds
		locationWithPermission().simulateLocation(fix(LocationManager.GPS_PROVIDER));

		assertTrue(mainScreen.get().background.isAlive());
		waitFor(() -> snapshots() >= 1);
	}

	@Test
	public void olderBackgroundServiceFollowsGpsFixes() throws Exception {
		logIn("101", "1234");
		ShadowLocationManager locations = locationWithPermission();
		ServiceController<ccMobile_BackgroundServices> older = Robolectric.buildService(ccMobile_BackgroundServices.class).create();
		// The finally destroys the older service even when the assertion fails, so its location
		// listener does not outlive the test.
		try {
			locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
			// Idling delivers the simulated fix to the listener on the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// getLastGPS holds latitude then longitude as floats, compared within 0.001.
			assertArrayEquals(new float[] { 45.5f, -73.6f }, app.getLastGPS(), 0.001f);
		} finally {
			older.destroy();
		}
	}

	@Test
	public void orderImportSkipsAShortPackageLineAndClearsOnAnEmptyList() throws Exception {
		logIn("101", "1234");
		CCMobileDBHelper helper = new CCMobileDBHelper(app);
		String order = "<o v='7001|Rush|1|0|Co|Jo|1 St|Town|17:00|Co2|Lee|2 St|Town|18:00|2026-12-16 09:00:00"
				+ "|2026-12-16 15:00:00||WB7001|0|R7001|A1|Co||1|false'>";
		// The first package line has 3 fields and the second has 8. Only the full one is stored,
		// so the order gets 1 package.
		String xml = "<orderlist>" + order + "<p v='700101|1|Box' /><p v='700102|1|Box|5|12|12|12|1' /></o></orderlist>";

		// Returns 7001 here, the one order in the list.
		assertEquals("7001", helper.InsertOrdersFromServer(db(), xml, true));
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "OrderPackages", "OrderNo = 7001"));

		// An empty order list clears the Orders table instead of keeping the old orders.
		helper.InsertOrdersFromServer(db(), "<orderlist/>", true);
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Orders"));
	}
}
