/*
 * Walks orders through accept, pick up, reject, transfer and delivery on the main screen, the
 * order lists and the order detail. Each test first logs in and syncs, so the database holds the
 * service's orders. Driver 101 works on orders 5001 to 5003; driver 102 works through the package
 * list on 6001 and 6002. status reads an order's status straight from the database after an
 * action. Screens opened by a click are rebuilt from the intent that was started, so the extras
 * checked are the ones the app sent.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderFlowTest extends DispatchTestCase {

	/**
	 * Login, then sync, so the lists hold the orders from the service data.
	 */
	private ccMobileMainScreen synced(String driver, String pin) throws Exception {
		ccMobileMainScreen main = logIn(driver, pin).get();
		sync(main);
		return main;
	}

	private static void check(Activity list, int position) {
		// Clicking the row's checkbox is how the list screens learn which orders are selected.
		row(list, position).findViewById(R.id.chkSelected).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Intent detail(String orderNo, int type) {
		// Callers add setClass, which open needs to pass its target check.
		return new Intent().putExtra("OrderNo", orderNo).putExtra("Type", type);
	}

	@Test
	public void acceptAllOnTheMainScreen() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		main.findViewById(R.id.btnAcceptAll_m).performClick();

		// Driver 101's data has one unaccepted order, 5001, so the count is 1.
		assertEquals("1 Orders Accepted", dialogMessage());
		assertEquals(2, status("5001"));
		assertEquals("0", ((TextView) main.findViewById(R.id.txtUnAcceptedCount_m)).getText().toString());
		// With nothing left to accept, the button is disabled.
		assertFalse(main.findViewById(R.id.btnUnAccepted_m).isEnabled());
	}

	@Test
	public void unacceptedListOpensAnOrderAndAcceptsTheSelectedOnes() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		main.findViewById(R.id.btnUnAccepted_m).performClick();
		ccMobileUnacceptedOrders list = open(ccMobileUnacceptedOrders.class, next(main));

		ListView view = list.getListView();
		shadowOf(view).populateItems();
		// Tapping a row opens the order detail, and the unaccepted list sends Type 1.
		shadowOf(view).performItemClick(0);
		Intent order = next(list);
		assertEquals(ccMobileOrderDetail.class.getName(), order.getComponent().getClassName());
		assertEquals("5001", order.getStringExtra("OrderNo"));
		assertEquals(1, order.getIntExtra("Type", 0));

		list.findViewById(R.id.btnAcceptSelected).performClick();
		// With nothing checked, the button only shows this message.
		assertEquals("Need to select at least 1 order.", dialogMessage());
		check(list, 0);
		list.findViewById(R.id.btnAcceptSelected).performClick();
		assertEquals("1 Orders Accepted", dialogMessage());
		assertEquals(2, status("5001"));
	}

	@Test
	public void unacceptedListAcceptsAll() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		main.findViewById(R.id.btnUnAccepted_m).performClick();
		ccMobileUnacceptedOrders list = open(ccMobileUnacceptedOrders.class, next(main));

		list.findViewById(R.id.btnAcceptAll_uo).performClick();

		assertEquals("1 Orders Accepted", dialogMessage());
		assertEquals(2, status("5001"));
		// The list stays open while the count dialog shows and finishes only once its positive
		// button is pressed.
		assertFalse(list.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());

		// the older form of the list also closes only once its count is seen
		ccMobileUnnAcceptedOrdersList older = open(ccMobileUnnAcceptedOrdersList.class,
				new Intent(app, ccMobileUnnAcceptedOrdersList.class));
		older.findViewById(R.id.btnAcceptAll_uo).performClick();
		// 5001 was accepted above, so the older list accepts none, yet it too closes only after
		// the dialog.
		assertEquals("0 Orders Accepted", dialogMessage());
		assertFalse(older.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(older.isFinishing());
	}

	@Test
	public void orderDetailAcceptsAndPicksUp() throws Exception {
		synced("101", "1234");
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				detail("5001", 1).setClass(app, ccMobileOrderDetail.class));
		assertEquals("Order #: 5001", ((TextView) detail.findViewById(R.id.txtOrderNo)).getText().toString());
		assertEquals("Ready: 9:00 AM", ((TextView) detail.findViewById(R.id.txtReadyBy)).getText().toString());
		// Type decides which buttons act: with Type 1, Accept changes the status; with Type 0
		// below, Pick Up does so and then closes the detail.
		detail.findViewById(R.id.btnAccept_uo).performClick();
		assertEquals(2, status("5001"));

		detail = open(ccMobileOrderDetail.class, detail("5001", 0).setClass(app, ccMobileOrderDetail.class));
		detail.findViewById(R.id.btnPickUp_ao).performClick();
		assertEquals(4, status("5001"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void timesAtMidnightAndNoonShowAmAndPm() throws Exception {
		synced("101", "1234");
		// Hours 00 and 12 exercise the 12-hour conversion: 00:30 shows as 12:30 AM and 12:05 as
		// 12:05 PM.
		db().execSQL("UPDATE Orders SET PickupTime = '2026-12-16 00:30:00', DeliveryTime = '2026-12-16 12:05:00'");
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				detail("5001", 1).setClass(app, ccMobileOrderDetail.class));
		assertEquals("Ready: 12:30 AM", ((TextView) detail.findViewById(R.id.txtReadyBy)).getText().toString());
		assertEquals("Del By: 12:05 PM", ((TextView) detail.findViewById(R.id.txtDeliverBy)).getText().toString());

		// With listPref_u at "2", the unaccepted rows show the ready time with month and day.
		prefs().edit().putString("listPref_u", "2").commit();
		ccMobileUnacceptedOrders list = open(ccMobileUnacceptedOrders.class, new Intent(app, ccMobileUnacceptedOrders.class));
		assertEquals("Ready: 12/16 - 12:30 AM", ((TextView) row(list, 0).findViewById(R.id.SortBy)).getText().toString());
	}

	@Test
	public void blankTimesAreLeftOutOfTheDetailAndTheLists() throws Exception {
		synced("101", "1234");
		// Empty times leave the labels with nothing after them, on the detail and in both lists.
		db().execSQL("UPDATE Orders SET PickupTime = '', DeliveryTime = ''");
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				detail("5001", 1).setClass(app, ccMobileOrderDetail.class));
		assertEquals("Ready: ", ((TextView) detail.findViewById(R.id.txtReadyBy)).getText().toString());

		// These sort values make accepted rows show the Ready label and picked-up rows the Del
		// label.
		prefs().edit().putString("listPref_a", "2").putString("listPref_p", "3").commit();
		ccMobileAcceptedOrders accepted = open(ccMobileAcceptedOrders.class, new Intent(app, ccMobileAcceptedOrders.class));
		assertEquals("Ready: ", ((TextView) row(accepted, 0).findViewById(R.id.SortBy)).getText().toString());
		ccMobilePickedUpOrders pickedUp = open(ccMobilePickedUpOrders.class, new Intent(app, ccMobilePickedUpOrders.class));
		assertEquals("Del: ", ((TextView) row(pickedUp, 0).findViewById(R.id.SortBy)).getText().toString());
	}

	@Test
	public void orderDetailRejectsOnlyAfterConfirming() throws Exception {
		synced("101", "1234");
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				detail("5001", 1).setClass(app, ccMobileOrderDetail.class));

		detail.findViewById(R.id.btnReject_uo).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button leaves the status at 1; only the positive button below rejects the
		// order.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, status("5001"));

		detail.findViewById(R.id.btnReject_uo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, status("5001"));
	}

	@Test
	public void orderDetailOpensDeliveryPackagesAndTransfer() throws Exception {
		synced("101", "1234");
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				detail("5003", 4).setClass(app, ccMobileOrderDetail.class));
		// Type 4 shows Deliver, which opens signature capture for that one order.
		detail.findViewById(R.id.btnDeliver_pu).performClick();
		Intent signature = next(detail);
		assertEquals(CaptureSignature.class.getName(), signature.getComponent().getClassName());
		assertEquals("5003", signature.getStringExtra("OrderNo"));

		detail = open(ccMobileOrderDetail.class, detail("5001", 1).setClass(app, ccMobileOrderDetail.class));
		// One line per package type, with its piece count.
		assertEquals("Box:  1 pcs\nEnvelope:  1 pcs", ((TextView) detail.findViewById(R.id.btnPieces)).getText().toString());
		detail.findViewById(R.id.btnPieces).performClick();
		Intent packages = next(detail);
		assertEquals(ccMobilePackageList.class.getName(), packages.getComponent().getClassName());
		// The pieces button sends "list" mode.
		assertEquals("list", packages.getStringExtra("Mode"));

		detail = open(ccMobileOrderDetail.class, detail("5002", 2).setClass(app, ccMobileOrderDetail.class));
		// With Type 2, this button opens the transfer screen and passes the type on.
		detail.findViewById(R.id.btnReject_ao).performClick();
		Intent transfer = next(detail);
		assertEquals(ccMobileOrderTransfer.class.getName(), transfer.getComponent().getClassName());
		assertEquals(2, transfer.getIntExtra("Type", 0));
	}

	@Test
	public void acceptedListPicksUpTheSelectedOrders() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		main.findViewById(R.id.btnAccepted_m).performClick();
		ccMobileAcceptedOrders list = open(ccMobileAcceptedOrders.class, next(main));

		check(list, 0);
		// Driver 101 picks up directly: the count dialog shows and the status changes.
		list.findViewById(R.id.btnPickUpSelected).performClick();

		assertEquals("1 Orders Picked Up", dialogMessage());
		assertEquals(4, status("5002"));
	}

	@Test
	public void scanningDriversPickUpAndDeliverThroughThePackageList() throws Exception {
		// Driver 102 goes through the package list: pick up only opens it in Multi mode with the
		// checked orders, and the status stays as it was.
		ccMobileMainScreen main = synced("102", "2345");
		main.findViewById(R.id.btnAccepted_m).performClick();
		ccMobileAcceptedOrders accepted = open(ccMobileAcceptedOrders.class, next(main));
		check(accepted, 0);
		accepted.findViewById(R.id.btnPickUpSelected).performClick();
		Intent packages = next(accepted);
		assertEquals(ccMobilePackageList.class.getName(), packages.getComponent().getClassName());
		assertEquals("Multi", packages.getStringExtra("Mode"));
		assertArrayEquals(new String[] { "6001" }, packages.getStringArrayExtra("Orders"));
		assertEquals(2, status("6001"));

		main.findViewById(R.id.btnPickedUp_m).performClick();
		ccMobilePickedUpOrders pickedUp = open(ccMobilePickedUpOrders.class, next(main));
		check(pickedUp, 0);
		pickedUp.findViewById(R.id.btnDeliver).performClick();
		packages = next(pickedUp);
		// Delivery also goes through the package list, with OrderType 4 and the checked order.
		assertEquals(4, packages.getIntExtra("OrderType", 0));
		assertArrayEquals(new String[] { "6002" }, packages.getStringArrayExtra("Orders"));
	}

	@Test
	public void pickedUpListDeliversTheSelectedOrdersWithOneSignature() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		// Makes 5002 a second picked-up order beside 5003, so the list has two rows to check.
		new CCMobileDBHelper(app).PickUpOrderSingle(db(), "5002", new float[] { 0, 0 });
		main.findViewById(R.id.btnPickedUp_m).performClick();
		ccMobilePickedUpOrders list = open(ccMobilePickedUpOrders.class, next(main));

		list.findViewById(R.id.btnDeliver).performClick();
		assertEquals("Need to select at least 1 order.", dialogMessage());
		check(list, 0);
		check(list, 1);
		list.findViewById(R.id.btnDeliver).performClick();

		Intent batch = next(list);
		assertEquals(CaptureSignatureBatch.class.getName(), batch.getComponent().getClassName());
		// Both checked orders go to the batch signature screen, in row order.
		assertArrayEquals(new String[] { "5002", "5003" }, batch.getStringArrayExtra("OrderList"));
	}

	@Test
	public void listsFollowTheSortChosenInUserPrefs() throws Exception {
		ccMobileMainScreen main = synced("101", "1234");
		// Accepting all first puts both 5001 and 5002 in the accepted list.
		main.findViewById(R.id.btnAcceptAll_m).performClick();
		main.findViewById(R.id.btnAccepted_m).performClick();
		ccMobileAcceptedOrders list = open(ccMobileAcceptedOrders.class, next(main));
		// Under the default route order, 5001 comes first.
		assertEquals("5001", ((TextView) row(list, 0).findViewById(R.id.OrderNo)).getText().toString());

		list.findViewById(R.id.btnSettings).performClick();
		UserPrefs prefs = open(UserPrefs.class, next(list));
		ListPreference sortBy = (ListPreference) prefs.findPreference(UserPrefs.KEY_AORDER_PREFERENCE);
		assertEquals("Route Order", sortBy.getSummary().toString());
		// Sort value "2", summarised as Ready Time, together with sort order "2", puts 5002 first
		// on a newly opened list.
		sortBy.setValue("2");
		((ListPreference) prefs.findPreference(UserPrefs.KEY_AORDERSORT_PREFERENCE)).setValue("2");
		assertEquals("Ready Time", sortBy.getSummary().toString());

		// A new screen is needed, since the sort is read when the list is built.
		list = open(ccMobileAcceptedOrders.class, new Intent(app, ccMobileAcceptedOrders.class));
		View first = row(list, 0);
		assertEquals("5002", ((TextView) first.findViewById(R.id.OrderNo)).getText().toString());
		assertEquals("Ready: 12/16 - 10:30 AM", ((TextView) first.findViewById(R.id.SortBy)).getText().toString());
	}

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		main.findViewById(R.id.btnLogout_m).performClick();

		Intent login = next(main);
		// The intent carries ManualLogout, so the reopened login screen stays open instead of
		// logging straight back in.
		assertTrue(login.getBooleanExtra("ManualLogout", false));
		assertTrue(main.isFinishing());
		CCMobile screen = open(CCMobile.class, login);
		// Runs any posted work, so a login that had started would already have finished the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
	}

	@Test
	@SuppressWarnings("removal")
	public void exitGoesHomeAndEndsTheProcess() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		SecurityManager before = System.getSecurityManager();
		// System.exit calls checkExit, which throws here, so the exit becomes an exception and the
		// test JVM keeps running. checkPermission allows everything else, including restoring the
		// previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			main.findViewById(R.id.btnExit_m).performClick();
			fail("the process was not ended");
		} catch (SecurityException e) {
			// The screen asked for exit status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The home intent and finish() both happened before the exit call.
		assertTrue(next(main).hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());
	}
}
