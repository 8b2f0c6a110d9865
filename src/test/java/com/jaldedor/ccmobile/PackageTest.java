/*
 * Drives a pickup's package screens for driver 102 and checks the rows they leave in the local
 * database. Setup syncs order 6001 and its two packages in, then registers a fake scanner so that
 * scans can start. Each test moves from screen to screen by opening the intent the last screen
 * started, so every open must follow the click that caused it. scan() answers a pending scan with
 * a barcode, and confirm() accepts the latest dialog and runs whatever it posted.
 */
package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class PackageTest extends DispatchTestCase {

	/** Driver 102 scans on pickup; order 6001 (accepted) has packages BC600101 and BC600102. */
	@Before
	public void logInScanningDriverWithScanner() throws Exception {
		// Syncing first puts order 6001 and its packages into the local tables that every test
		// reads.
		sync(logIn("102", "2345").get());
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		// IntentIntegrator only starts a scan when some activity answers the SCAN action, and
		// implicit intents only match filters that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	/** The scanner app answers the scan that the screen started. */
	private static void scan(Activity screen, String barcode) {
		// Takes the oldest start-for-result not yet consumed, so it must come after the click that
		// began the scan; with none pending, started is null and the next line fails.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		// SCAN_RESULT is the extra IntentIntegrator reads as the scanned contents, and the screen
		// gets it in onActivityResult under the same request code.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
	}

	private ccMobilePackageList pickUpThroughPackageList() {
		// Order 6001 is accepted, status 2 as the first test checks, and is opened as Type 2 to
		// match.
		ccMobileOrderDetail detail = open(ccMobileOrderDetail.class,
				new Intent(app, ccMobileOrderDetail.class).putExtra("OrderNo", "6001").putExtra("Type", 2));
		detail.findViewById(R.id.btnPickUp_ao).performClick();
		return open(ccMobilePackageList.class, next(detail));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scannedPackageIsSavedAndContinueCompletesThePickup() throws Exception {
		ccMobilePackageList packages = pickUpThroughPackageList();
		packages.findViewById(R.id.btnScanPackage).performClick();
		scan(packages, "BC600102");

		// Barcode BC600102 maps to package 600102, the second package of the order.
		Intent found = next(packages);
		assertEquals("600102", found.getStringExtra("PackageID"));
		assertTrue(found.getBooleanExtra("Scanned", false));
		ccMobilePackageDetail detail = open(ccMobilePackageDetail.class, found);
		detail.findViewById(R.id.btnEditPkg).performClick();
		detail.findViewById(R.id.btnPkgReturn).performClick();

		// The reopened list shows row 1, the BC600102 package, as selected.
		packages = open(ccMobilePackageList.class, next(detail));
		assertTrue(((CheckBox) row(packages, 1).findViewById(R.id.chkSelected)).isChecked());
		// Scanning alone leaves the order at status 2; only completing the pickup moves it to 4.
		assertEquals(2, status("6001"));
		packages.findViewById(R.id.btnContinue).performClick();
		// Only one of the two packages was scanned, so Continue asks before completing.
		assertEquals("WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Pick Up?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(4, status("6001"));
	}

	@Test
	public void unknownBarcodeIsAddedAsANewPackage() throws Exception {
		ccMobilePackageList packages = pickUpThroughPackageList();
		packages.findViewById(R.id.btnScanPackage).performClick();
		// NEW-1 matches no package of order 6001, so the screen offers to add one instead of
		// opening a detail.
		scan(packages, "NEW-1");
		assertEquals("Barcode 'NEW-1' Not Found.  Do you wish to Add a new Package?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();

		ccMobilePackageDetail add = open(ccMobilePackageDetail.class, next(packages));
		assertEquals("NEW-1", text(add, R.id.txtBarcode));
		// The new package is numbered one past the two existing ones: piece 3 of 3.
		assertEquals("Pkg: 3/3", text(add, R.id.txtPieceCount));
		// In add mode one click saves, while an existing package takes one click to enter edit
		// mode and a second to save.
		add.findViewById(R.id.btnEditPkg).performClick();

		packages = open(ccMobilePackageList.class, next(add));
		assertEquals(3, ((ListView) packages.findViewById(android.R.id.list)).getCount());
		Cursor added = db().rawQuery("SELECT PackageTypeName, PieceNo FROM OrderPackages WHERE Barcode = 'NEW-1'", null);
		assertTrue(added.moveToFirst());
		// With no type chosen, the package is stored as Box, at PieceNo 3.
		assertEquals("Box", added.getString(0));
		assertEquals(3, added.getInt(1));
	}

	@Test
	public void packageDetailPagesThroughPackagesAndSavesConditionAndException() throws Exception {
		ccMobilePackageList packages = open(ccMobilePackageList.class, new Intent(app, ccMobilePackageList.class)
				.putExtra("OrderNo", "6001").putExtra("OrderType", 2).putExtra("Mode", "list"));
		row(packages, 0);
		shadowOf((ListView) packages.findViewById(android.R.id.list)).performItemClick(0);
		ccMobilePackageDetail detail = open(ccMobilePackageDetail.class, next(packages));
		assertEquals("Pkg: 1/2", text(detail, R.id.txtPieceCount));
		assertEquals("BC600101", text(detail, R.id.txtBarcode));

		detail.findViewById(R.id.btnNext).performClick();
		assertEquals("Pkg: 2/2", text(detail, R.id.txtPieceCount));
		assertEquals("BC600102", text(detail, R.id.txtBarcode));
		detail.findViewById(R.id.btnPrev).performClick();
		assertEquals("Pkg: 1/2", text(detail, R.id.txtPieceCount));

		// The first click enters edit mode and relabels the button SAVE; the second writes the
		// spinners and relabels it EDIT.
		detail.findViewById(R.id.btnEditPkg).performClick();
		assertEquals("SAVE", text(detail, R.id.btnEditPkg));
		((Spinner) detail.findViewById(R.id.spnCondition)).setSelection(1);
		((Spinner) detail.findViewById(R.id.spnException)).setSelection(3);
		detail.findViewById(R.id.btnEditPkg).performClick();

		assertEquals("EDIT", text(detail, R.id.btnEditPkg));
		// Spinner positions 1 and 3 are stored as they are in Condition and Exception for package
		// 600101, the first of the order.
		Cursor saved = db().rawQuery("SELECT Condition, Exception FROM PackageStatus WHERE PackageID = 600101", null);
		assertTrue(saved.moveToFirst());
		assertEquals(1, saved.getInt(0));
		assertEquals(3, saved.getInt(1));
	}

	@Test
	public void newPackageTakesAScannedBarcodeAndPlusMinusMeasurements() throws Exception {
		ccMobilePackageList packages = pickUpThroughPackageList();
		packages.findViewById(R.id.btnAddPackage).performClick();
		ccMobilePackageDetail add = open(ccMobilePackageDetail.class, next(packages));
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.txtBarcode).performClick();
		scan(add, "NEW-2");
		assertEquals("NEW-2", text(add, R.id.txtBarcode));
		int weight = Integer.parseInt(text(add, R.id.txtWeight));

		add.findViewById(R.id.btnWgAdd).performClick();
		assertEquals(String.valueOf(weight + 1), text(add, R.id.txtWeight));
		((TextView) add.findViewById(R.id.txtHeight)).setText("0");
		add.findViewById(R.id.btnHSub).performClick();
		// Minus at 0 leaves 0, so measurements do not go below zero.
		assertEquals("0", text(add, R.id.txtHeight));
		// a cleared field counts as 0, a decimal is cut to its whole part
		((TextView) add.findViewById(R.id.txtLength)).setText("");
		add.findViewById(R.id.btnLAdd).performClick();
		assertEquals("1", text(add, R.id.txtLength));
		((TextView) add.findViewById(R.id.txtWidth)).setText("2.5");
		add.findViewById(R.id.btnWSub).performClick();
		// 2.5 is read as 2, so minus gives 1 rather than 1.5.
		assertEquals("1", text(add, R.id.txtWidth));
	}
}
