package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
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
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.jaldedor.ccmobile.services.NetworkSchedulerService;
import com.jaldedor.ccmobile.services.ccMobileSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends DispatchTestCase {

	private static String text(ccMobileMainScreen main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void syncSendsStatusesAndSnapshotsAndBringsOrders() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		sync(main);
		assertEquals("1", text(main, R.id.txtUnAcceptedCount_m));
		assertEquals("1", text(main, R.id.txtAcceptedCount_m));
		assertEquals("1", text(main, R.id.txtPickedUpCount_m));
		assertTrue(text(main, R.id.txtLastSync_m).startsWith("Last Sync: "));

		CCMobileDBHelper helper = new CCMobileDBHelper(app);
		helper.AcceptPendingOrderSingle(db(), "5001", new float[] { 1, 2 });
		helper.InsertIntoSnapshots(db(), new float[] { 1, 2 }, 10, 90, 5, 100, 2);
		sync(main);

		assertEquals(2, service.orderStatus("5001"));
		assertEquals(1, service.snapshots("101"));
		assertEquals(0, helper.UnsentOrderStatusCount(db()));
		assertEquals("2", text(main, R.id.txtAcceptedCount_m));
	}

	@Test
	public void refusedSyncShowsTheWarningInRed() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		db().execSQL("UPDATE Login SET Password = '0000'");

		sync(main);

		TextView lastSync = (TextView) main.findViewById(R.id.txtLastSync_m);
		assertTrue(lastSync.getText().toString().startsWith("(!) Last Sync"));
		assertEquals(Color.RED, lastSync.getCurrentTextColor());
		assertEquals("0", text(main, R.id.txtUnAcceptedCount_m));
	}

	@Test
	public void newOrdersRaiseANotificationThatOpensTheirList() throws Exception {
		sync(logIn("101", "1234").get());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		assertNotNull(notification);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ccMobilePickedUpOrders.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}

	@Test
	public void mainScreenSchedulesTheJobThatStartsTheSyncService() throws Exception {
		logIn("101", "1234");
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
		assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());

		shadowOf(app).clearStartedServices();
		assertTrue(Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null));
		assertEquals(ccMobileSyncService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void syncServiceTimersSendSnapshotsAndSync() throws Exception {
		logIn("103", "3456");
		syncService.destroy();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.6);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// driver 103 transmits every second
		syncService = Robolectric.buildService(ccMobileSyncService.class).create();

		waitFor(() -> app.getLastSyncTime() != null);
		assertTrue(service.snapshots("103") > 0);
	}
}
