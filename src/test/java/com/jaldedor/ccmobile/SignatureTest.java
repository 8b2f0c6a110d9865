/*
 * Checks the signature screens: a single delivery started from the order detail, a batch delivery
 * that signs several orders at once, the refusals when the pad or the name is empty, and the
 * sample screen that launches a capture. sign() draws one three-point stroke with touch events,
 * types the name and presses Done. Every test that calls it therefore goes through both the
 * drawing and the save.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignatureTest extends DispatchTestCase {

	private static void sign(Activity capture, String name) {
		View pad = capture.findViewById(R.id.signaturePad);
		// Down, move and up make one stroke of three points. The down point (10, 20) is the first
		// point read back from the stored signature.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 25, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 30, 0));
		((EditText) capture.findViewById(R.id.edtSignedBy)).setText(name);
		capture.findViewById(R.id.btnDone).performClick();
	}

	@Test
	public void deliveryFromTheOrderDetailEndsWithTheSignedStatus() throws Exception {
		sync(logIn("101", "1234").get());
		// Order 5003 is picked up and is opened as Type 4, which offers the deliver button.
		ccMobileOrderDetail detail = Robolectric.buildActivity(ccMobileOrderDetail.class,
				new Intent(app, ccMobileOrderDetail.class).putExtra("OrderNo", "5003").putExtra("Type", 4)).setup().get();
		detail.findViewById(R.id.btnDeliver_pu).performClick();
		CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, next(detail)).setup().get();
		assertEquals("Order #5003   Pieces: 1",
				((TextView) capture.findViewById(R.id.txtSignatureInfo)).getText().toString());

		sign(capture, "Kim Book");

		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("done", shadowOf(capture).getResultIntent().getStringExtra("status"));
		// Signing moves the order to status 5 and stores the signer's name as its POD.
		assertEquals(5, status("5003"));
		Cursor row = db().rawQuery("SELECT StatusID, POD, Signature FROM OrderStatus WHERE OrderNo = 5003", null);
		assertTrue(row.moveToFirst());
		assertEquals(5, row.getInt(0));
		assertEquals("Kim Book", row.getString(1));
		// the signature: id "signature", the pad's size, then one stroke of three points
		ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(row.getString(2), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(9, bytes.getInt());
		// The 9 is the byte length of the id written before it. Skipping 4 for that length, 9 for
		// the id and 8 for the pad's two ints reaches the stroke count.
		bytes.position(4 + 9 + 8);
		assertEquals(1, bytes.getInt());
		assertEquals(3, bytes.getInt());
		// The first point is the ACTION_DOWN position, stored as whole ints.
		assertEquals(10, bytes.getInt());
		assertEquals(20, bytes.getInt());
	}

	@Test
	public void batchDeliversEveryOrderWithTheOneSignature() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();
		sync(main);
		// 5002 starts out accepted, so picking it up first puts both orders at the picked-up stage
		// that 5003 is at.
		new CCMobileDBHelper(app).PickUpOrderSingle(db(), "5002", new float[] { 0, 0 });
		Intent batch = new Intent(app, CaptureSignatureBatch.class)
				.putExtra("OrderList", new String[] { "5002", "5003" }).putExtra("loc", new float[] { 1, 2 });
		CaptureSignatureBatch capture = Robolectric.buildActivity(CaptureSignatureBatch.class, batch).setup().get();
		// Totals cover both orders: 5003 alone shows one piece, so 5002 adds the second.
		assertEquals("2 Orders   Pieces: 2   Weight: 10.0",
				((TextView) capture.findViewById(R.id.txtSignatureInfo)).getText().toString());

		sign(capture, "Ana O'Clerk");

		assertEquals(5, status("5002"));
		assertEquals(5, status("5003"));
		// The batch screen finishes itself once both orders are saved.
		assertTrue(capture.isFinishing());
		// the name's apostrophe reaches the dispatch service inside the statuses it parses
		sync(main);
		assertEquals(5, service.orderStatus("5002"));
		assertEquals(5, service.orderStatus("5003"));
	}

	@Test
	public void doneWithNothingDrawnOrNoNameKeepsTheScreen() throws Exception {
		logIn("101", "1234");
		// Built without an order, so there are no pieces to count.
		CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class).setup().get();
		assertEquals("Pieces: 0", ((TextView) capture.findViewById(R.id.txtSignatureInfo)).getText().toString());
		((EditText) capture.findViewById(R.id.edtSignedBy)).setText("Lee Beta");
		capture.findViewById(R.id.btnDone).performClick();
		assertFalse(capture.isFinishing());
		assertEquals("Sign on the pad and enter the name of who signed.", ShadowToast.getTextOfLatestToast());

		// Drawn this time but with an empty name, which is refused as well.
		sign(capture, "");
		assertFalse(capture.isFinishing());
		capture.findViewById(R.id.btnCancel).performClick();
		// Cancel returns RESULT_CANCELED, where Done returned RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
	}

	@Test
	public void sampleActivityToastsTheCapturedSignature() {
		ccMobile_CaptureSignatureActivity sample = Robolectric.buildActivity(ccMobile_CaptureSignatureActivity.class)
				.setup().get();
		sample.findViewById(R.id.signature).performClick();
		Intent started = next(sample);
		assertEquals(CaptureSignature.class.getName(), started.getComponent().getClassName());

		// Answering with status done is what the sample screen reports as success.
		shadowOf(sample).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("status", "done"));
		assertEquals("Signature capture successful!", ShadowToast.getTextOfLatestToast());
	}
}
