/*
 * Checks transferring an accepted order to another driver through the dispatch service. It covers
 * the suggested driver, the refusal of an unknown driver, and the credentials that must survive a
 * restore of the main screen. transferScreen opens the transfer screen for an order as Type 2.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class TransferTest extends DispatchTestCase {

	private ccMobileOrderTransfer transferScreen(String orderNo) {
		return Robolectric.buildActivity(ccMobileOrderTransfer.class,
				new Intent(app, ccMobileOrderTransfer.class).putExtra("OrderNo", orderNo).putExtra("Type", 2)).setup().get();
	}

	@Test
	public void transferToTheSuggestedDriverSyncsAndDropsTheOrder() throws Exception {
		sync(logIn("101", "1234").get());
		CCMobileDBHelper helper = new CCMobileDBHelper(app);
		// Accepting 5001 leaves an unsent status, which the sync made for the transfer carries up.
		helper.AcceptPendingOrderSingle(db(), "5001", new float[] { 0, 0 });

		ccMobileOrderTransfer transfer = transferScreen("5002");
		EditText driver = (EditText) transfer.findViewById(R.id.edtDriverNo_t);
		// The screen fills in driver 102 without any typing.
		assertEquals("102", driver.getText().toString());
		transfer.findViewById(R.id.btnTransferOrder).performClick();

		assertTrue(transfer.isFinishing());
		assertEquals("102", service.orderDriver("5002"));
		// Once transferred, the order is deleted from the local Orders table.
		assertEquals(0, db().rawQuery("SELECT 1 FROM Orders WHERE OrderNo = 5002", null).getCount());
		// the status sent up with the transfer's sync is cleared, so it is not sent again
		assertEquals(2, service.orderStatus("5001"));
		assertEquals(0, helper.UnsentOrderStatusCount(db()));
	}

	@Test
	public void transferToAnUnknownDriverIsRefused() throws Exception {
		sync(logIn("101", "1234").get());
		ccMobileOrderTransfer transfer = transferScreen("5002");
		((EditText) transfer.findViewById(R.id.edtDriverNo_t)).setText("999");
		transfer.findViewById(R.id.btnTransferOrder).performClick();

		assertEquals("The order cannot be transferred to the driver specified.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused transfer keeps the screen open and leaves the order with driver 101.
		assertFalse(transfer.isFinishing());
		assertEquals("101", service.orderDriver("5002"));
	}

	@Test
	public void transferAfterTheMainScreenIsRestoredKeepsThePin() throws Exception {
		ActivityController<ccMobileMainScreen> main = logIn("101", "1234");
		sync(main.get());
		Bundle state = new Bundle();
		main.saveInstanceState(state);
		// With the PIN and driver number cleared, the saved state is the only place they can come
		// back from.
		app.setPIN(null);
		app.setDriverNo(null);
		Robolectric.buildActivity(ccMobileMainScreen.class).setup(state);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Restoring must not write the PIN 1234 to the log.
			assertFalse(item.msg, item.msg.contains("1234"));
		}

		ccMobileOrderTransfer transfer = transferScreen("5002");
		transfer.findViewById(R.id.btnTransferOrder).performClick();
		// The transfer succeeding shows that the PIN and driver number were restored from the
		// bundle.
		assertEquals("102", service.orderDriver("5002"));
	}
}
