/*
 * Shows the packages of one delivery order, or of several orders in "multi" mode, lets the driver
 * scan or add packages, and completes a pickup or delivery. onCreate reads the order number, order
 * type, mode and order list from the launching intent. initializeList queries the database helper
 * for package rows, counts how many are marked scanned into scancount against TotalPkgs, and hands
 * the same cursor to OrderAdapter, which draws each row. A scan goes out to the ZXing scanner and
 * returns through onActivityResult, which opens the matching package or offers to add it. Continue
 * and Back compare scancount with TotalPkgs, then either mark orders picked up in the database
 * (type 2) or open a signature screen (type 4). The shared db field is fetched again from the
 * helper in many places and closed in onDestroy.
 */
package com.jaldedor.ccmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * A ListActivity that is also its own item-click listener; initializeEvents registers it on the
 * list view.
 */
public class ccMobilePackageList extends ListActivity implements
        AdapterView.OnItemClickListener {
    private static final String LogTAG = "ccMobile";
    /**
     * Adapter built by initializeList; SavePackage and onActivityResult walk its cursor to find
     * rows.
     */
    SimpleCursorAdapter notes;
    ListView unaccepted_list;
    TextView txtPkgs, headerTitle;
    AlertDialog ad;
    /**
     * provider is set by GetGeoLocation; barcode keeps an unmatched scan so the "Yes" handler of
     * the not-found dialog can read it after onActivityResult has returned.
     */
    private String provider, barcode;

    private LocationManager locationManager;

    /**
     * OrderNo comes from the intent; SavePackage matches cursor rows against CurPackageID as a
     * string.
     */
    private String OrderNo, CurOrderID, CurPackageID;
    /**
     * OrderType 2 takes the pickup path and 4 the signature path; other values only change the
     * prompt text. initializeList sets TotalPkgs and scancount, and Continue and Back compare
     * them.
     */
    private int OrderType, TotalPkgs, scancount;
    /**
     * "list" is read-only, "multi" covers the orders in the Orders extra, and any other value
     * (default "Edit") is one editable order; every check on it ignores case.
     */
    private String mode = "";
    /**
     * widthpx stays 0 when measuring fails, which tells OrderAdapter to keep the layout's own
     * column widths.
     */
    private int widthpx = 0, heightpx = 0;
    /**
     * Pixel widths for the row columns and the action buttons, computed once in onCreate from the
     * display size.
     */
    private int orderid_w, pieceno_w, barcode_w, exception_w, condition_w,
            button_w, button_h;
    private int sort_w;
    Button btnAddPackage, btnScanPackage, btnContinue, btnPKLReturn;
    Button btnUnAcceptedCount_h, btnAcceptedCount_h,
            btnPickedUpCount_h, btnAcceptAll, btnAcceptSelected;
    /**
     * Overwritten from preferences on every initializeList call.
     */
    private int sort = 1;
    /**
     * One flag per cursor row, indexed by list position; initializeList rebuilds it and
     * OrderAdapter reads and writes it.
     */
    boolean[] isChecked;
    private ProgressDialog pd;
    /**
     * Filled only in multi mode; passed to GetOrderPackagesMulti and forwarded to every child
     * screen so that screen can come back to the same set.
     */
    private ArrayList<String> orders = new ArrayList<String>();

    private CCMobileDBHelper mOpenHelper;
    /**
     * Reassigned from mOpenHelper.getWritableDatabase() before most database calls and closed in
     * onDestroy.
     */
    private SQLiteDatabase db;


    /**
     * Request code used when starting either signature screen.
     */
    public static final int SIGNATURE_ACTIVITY = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires the custom title feature to be requested before setContentView, and
        // setFeatureInt to come after it, so these three calls must keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ccmobilepackagelist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_title);
        // One dialog is reused for the incomplete-scan warning, the barcode-not-found prompt and
        // the back prompt; each use resets its title, message and both buttons.
        ad = new AlertDialog.Builder(this).create();

        Context context = getApplicationContext();
        mOpenHelper = new CCMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();

        // getExtras() must not be null here; a missing OrderType reads as 0, which falls into the
        // generic "order step" branches.
        OrderNo = getIntent().getExtras().getString("OrderNo");
        OrderType = getIntent().getExtras().getInt("OrderType");
        // A missing Mode extra gives null rather than an exception, so the null check below is
        // what normally supplies the "Edit" default.
        try {
            mode = getIntent().getExtras().getString("Mode");
        } catch (Exception e) {
            // assume edit mode.
            mode = "Edit";
        }
        if (mode == null) {
            // no mode passed, assume edit mode.
            mode = "Edit";
        }

        // In multi mode the Orders extra must be present, since a null array would throw on its
        // length.
        if (mode.equalsIgnoreCase("multi")) {
            String[] Order = getIntent().getExtras().getStringArray("Orders");

            for (int i = 0; i < Order.length; i++) {
                orders.add(Order[i]);
            }
        }

        // Placeholders only; initializeList recomputes both from the database.
        scancount = 0;
        TotalPkgs = 0;

        Display display = getWindowManager().getDefaultDisplay();

        try {
            widthpx = display.getWidth();
            heightpx = display.getHeight();

            // Each column is a share of 80% of the screen width, with the 20% cut rounded down
            // first. For a 480 px wide screen: 480*0.2=96, leaving 384, so the order column is
            // 153, the piece column 38, and each of the barcode, exception and condition columns
            // 192.
            orderid_w = (int) ((widthpx - (int) (widthpx * 0.2)) * 0.4);
            pieceno_w = (int) ((widthpx - (int) (widthpx * 0.2)) * 0.1);
            barcode_w = (int) ((widthpx - (int) (widthpx * 0.2)) * 0.5);
            exception_w = (int) ((widthpx - (int) (widthpx * 0.2)) * 0.5);
            condition_w = (int) ((widthpx - (int) (widthpx * 0.2)) * 0.5);
            // Buttons are half of 90% of the width and a tenth of 90% of the height; for 480x800
            // that gives 216 wide (480-48=432, halved) and 72 high (800-80=720, a tenth).
            button_w = (int) ((widthpx - (int) (widthpx * 0.1)) * 0.5);
            button_h = (int) ((heightpx - (int) (heightpx * 0.1)) * 0.1);
        } catch (Exception er) {
            // On failure the column widths are zeroed so the adapter skips resizing; the button
            // sizes keep whatever was assigned before the failure, or 0.
            Log.e(LogTAG, er.toString());
            widthpx = 0;
            heightpx = 0;
            orderid_w = 0;
            pieceno_w = 0;
            barcode_w = 0;
            exception_w = 0;
            condition_w = 0;
        }

        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("Package List");

        btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
        btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
        btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);

        Drawable img = getResources().getDrawable(R.drawable.ic_box_unaccepted);
        // The unaccepted and picked-up counters act as links to those lists; the accepted counter
        // is greyed out and disabled, and its handler below does nothing.
        btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null,
                null, null);
        btnUnAcceptedCount_h.setEnabled(true);
        btnUnAcceptedCount_h.setClickable(true);

        img = getResources().getDrawable(R.drawable.ic_box_accepted_grey);
        btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null,
                null, null);
        btnAcceptedCount_h.setEnabled(false);
        btnAcceptedCount_h.setClickable(false);

        img = getResources().getDrawable(R.drawable.ic_box_pickedup);
        btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null,
                null, null);
        btnPickedUpCount_h.setEnabled(true);
        btnPickedUpCount_h.setClickable(true);

        btnPKLReturn = (Button) findViewById(R.id.btnPKLReturn);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnScanPackage = (Button) findViewById(R.id.btnScanPackage);
        btnAddPackage = (Button) findViewById(R.id.btnAddPackage);

        // List mode hides and disables add, scan and continue, leaving only Return; the other
        // modes show them at the computed size.
        if (mode.equalsIgnoreCase("list")) {
            btnAddPackage.setEnabled(false);
            btnScanPackage.setEnabled(false);
            btnContinue.setEnabled(false);
            btnAddPackage.setVisibility(View.INVISIBLE);
            btnScanPackage.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
        } else {
            btnAddPackage.setEnabled(true);
            btnScanPackage.setEnabled(true);
            btnContinue.setEnabled(true);
            btnAddPackage.setVisibility(View.VISIBLE);
            btnScanPackage.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);

            btnAddPackage.getLayoutParams().width = button_w;
            btnAddPackage.getLayoutParams().height = button_h;
            btnScanPackage.getLayoutParams().width = button_w;
            btnScanPackage.getLayoutParams().height = button_h;
            btnContinue.getLayoutParams().height = button_h;
            btnContinue.getLayoutParams().width = button_w;
        }

        // Return is visible in every mode, so it is sized outside the branch.
        btnPKLReturn.getLayoutParams().height = button_h;
        btnPKLReturn.getLayoutParams().width = button_w;

        // Shown until initCounts fills the real counts from the database.
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        // These need the header buttons and mode set above; initializeEvents configures the
        // ListView before initializeList attaches the adapter.
        initCounts();
        initializeEvents();
        initializeList();

        // Opens the package detail screen in add mode with package ID "0", an empty barcode and
        // Scanned false. This activity finishes, so the list is rebuilt when it is launched again.
        btnAddPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ccMobilePackageList.this,
                        ccMobilePackageDetail.class);
                intent.putExtra("PackageID", String.valueOf(0));
                intent.putExtra("Type", "AddView");
                intent.putExtra("OrderNo", OrderNo);
                intent.putExtra("Barcode", "");
                intent.putExtra("Mode", mode);
                intent.putExtra("Scanned", false);

                if (mode.equalsIgnoreCase("Multi")) {
                    intent.putExtra("Orders", orders
                            .toArray(new String[orders.size()]));
                }

                startActivity(intent);

                // Releases any orientation lock left by an earlier scan before leaving.
                mUnLockScreenRotation();

                finish();
            }
        });

        // Locks orientation so a rotation while the external scanner is open does not recreate
        // this activity before the result comes back to onActivityResult.
        btnScanPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLockScreenRotation();
                IntentIntegrator sca = new IntentIntegrator(
                        ccMobilePackageList.this);
                sca.initiateScan();
            }
        });

        // The header counters switch to the unaccepted or picked-up order lists and close this
        // screen.
        btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ccMobilePackageList.this,
                        ccMobileUnacceptedOrders.class);
                startActivity(intent);
                finish();
            }
        });

        btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // don't do anything button not enabled
            }
        });

        btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ccMobilePackageList.this,
                        ccMobilePickedUpOrders.class);
                startActivity(intent);
                finish();
            }
        });

        // List mode and edit mode both go back to the order detail for OrderNo; multi mode just
        // finishes and returns to whatever started it.
        btnPKLReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mode.equalsIgnoreCase("list")) {
                    Intent intent = new Intent(ccMobilePackageList.this,
                            ccMobileOrderDetail.class);
                    intent.putExtra("OrderNo", OrderNo);
                    intent.putExtra("Type", OrderType);
                    startActivity(intent);
                    finish();
                } else if (mode.equalsIgnoreCase("Multi")) {
                    finish();
                } else {
                    Intent intent = new Intent(ccMobilePackageList.this,
                            ccMobileOrderDetail.class);
                    intent.putExtra("OrderNo", OrderNo);
                    intent.putExtra("Type", OrderType);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // In non-list modes a mismatch between scancount and TotalPkgs asks for confirmation
        // first; when every package is scanned, the same commit logic runs with no dialog.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mode.equalsIgnoreCase("list")) {
                    Intent intent = new Intent(ccMobilePackageList.this,
                            ccMobileOrderDetail.class);
                    intent.putExtra("OrderNo", OrderNo);
                    intent.putExtra("Type", OrderType);
                    startActivity(intent);
                    finish();
                } else {
                    if (scancount != TotalPkgs) {
                        String strMessage = "";
                        String strNegButton = "";
                        String strPosButton = "";

                        // Pick Up Order
                        if (OrderType == 2) {
                            strMessage = "WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Pick Up?";
                            strNegButton = "Cancel Pickup";
                            strPosButton = "Confirm Pickup";
                        } else if (OrderType == 4) {
                            strMessage = "WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Delivery?";
                            strNegButton = "Cancel Delivery";
                            strPosButton = "Confirm Delivery";
                        } else {
                            strMessage = "WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Current Order Step?";
                            strNegButton = "Cancel Step";
                            strPosButton = "Confirm Step";
                        }

                        // Package list does not match manifest. May need to be
                        // careful
                        // when commiting the order.
                        ad.setTitle("Warning");
                        ad.setMessage(strMessage);
                        ad.setButton(AlertDialog.BUTTON_POSITIVE, strPosButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // commit Packages.
                                        ad.dismiss();

                                        // One location is taken and shared by every order
                                        // committed here; it is [0, 0] when no fix is available.
                                        float[] loc = GetGeoLocation();

                                        // With an OrderType other than 2 or 4, nothing is
                                        // committed and the activity stays open; this holds in
                                        // both the multi and single branches.
                                        if (mode.equalsIgnoreCase("Multi")) {
                                            String[] Orders = orders
                                                    .toArray(new String[orders
                                                            .size()]);

                                            // Multi pickup marks each order picked up through
                                            // PickUpOrderSingle with the same location, then
                                            // closes the screen.
                                            if (OrderType == 2) {
                                                for (String o : Orders) {
                                                    Log.i(LogTAG, "Deliver: " + o);

                                                    db = mOpenHelper
                                                            .getWritableDatabase();
                                                    mOpenHelper.PickUpOrderSingle(db, o,
                                                            loc);
                                                }
                                                finish();
                                            } else if (OrderType == 4) {
                                                // Multi delivery passes the whole order array, the
                                                // location and TotalPkgs as the piece count to the
                                                // batch signature screen.
                                                Intent intent = new Intent(
                                                        ccMobilePackageList.this,
                                                        CaptureSignatureBatch.class);
                                                intent.putExtra("OrderList",
                                                        Orders);
                                                intent.putExtra("loc", loc);
                                                intent.putExtra("Pieces", TotalPkgs);
                                                startActivityForResult(intent,
                                                        SIGNATURE_ACTIVITY);
                                                finish();
                                            }
                                        } else {
                                            if (OrderType == 2) {
                                                db = mOpenHelper
                                                        .getWritableDatabase();

                                                mOpenHelper.PickUpOrderSingle(db,
                                                        OrderNo, loc);

                                                finish();
                                            } else if (OrderType == 4) {
                                                // Single delivery passes this order, the location
                                                // and the package total to the signature screen.
                                                Intent intent = new Intent(
                                                        ccMobilePackageList.this,
                                                        CaptureSignature.class);
                                                intent.putExtra("OrderNo",
                                                        OrderNo);
                                                intent.putExtra("loc", loc);
                                                intent.putExtra("Pieces", TotalPkgs);
                                                startActivityForResult(intent,
                                                        SIGNATURE_ACTIVITY);
                                                finish();
                                            }
                                        }
                                    }
                                });
                        // Cancelling only closes the dialog and leaves the list open for more
                        // scanning.
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE, strNegButton,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ad.dismiss();
                                    }
                                });
                        ad.show();
                    } else {
                        // Every package is scanned, so the commit runs at once with the same
                        // branches as the confirmed warning above.
                        float[] loc = GetGeoLocation();
                        if (mode.equalsIgnoreCase("Multi")) {
                            String[] Orders = orders
                                    .toArray(new String[orders.size()]);

                            if (OrderType == 2) {
                                for (String o : Orders) {
                                    Log.i(LogTAG, "Deliver: " + o);

                                    db = mOpenHelper.getWritableDatabase();
                                    mOpenHelper.PickUpOrderSingle(db, o, loc);
                                }
                                finish();
                            } else if (OrderType == 4) {
                                Intent intent = new Intent(
                                        ccMobilePackageList.this,
                                        CaptureSignatureBatch.class);
                                intent.putExtra("OrderList", Orders);
                                intent.putExtra("loc", loc);
                                intent.putExtra("Pieces", TotalPkgs);
                                startActivityForResult(intent,
                                        SIGNATURE_ACTIVITY);
                                finish();
                            }
                        } else {
                            if (OrderType == 2) {
                                db = mOpenHelper.getWritableDatabase();
                                mOpenHelper.PickUpOrderSingle(db, OrderNo, loc);
                                finish();
                            } else if (OrderType == 4) {
                                Intent intent = new Intent(
                                        ccMobilePackageList.this,
                                        CaptureSignature.class);
                                intent.putExtra("OrderNo", OrderNo);
                                intent.putExtra("loc", loc);
                                intent.putExtra("Pieces", TotalPkgs);
                                startActivityForResult(intent,
                                        SIGNATURE_ACTIVITY);
                                finish();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the connection held in db, which is the one most recently returned by the helper.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds rows and counts so changes made in detail screens appear. onResume also follows
        // onCreate, so both run twice on first launch.
        initializeList();
        initCounts();
    }

    /**
     * Walks the adapter's cursor for the row whose PackageID equals CurPackageID and copies its
     * size, weight, piece and type fields. It then records a package status for OrderNo with the
     * scanned flag true. If no row matches, empty strings and zeros are written; if several match,
     * the last one wins.
     */
    private void SavePackage(String Barcode) {
        Cursor cursor;
        cursor = notes.getCursor();
        this.startManagingCursor(cursor);
        String Weight = "";
        String Length = "";
        String Width = "";
        String Height = "";
        String Description = "";
        int Piece = 0;
        int PackageType = 0;

        String Package = CurPackageID;

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // PackageID is read as an int and turned into text so it can be compared with the
            // string ID.
            String strTest = String.valueOf(cursor.getInt(cursor
                    .getColumnIndex("PackageID")));
            if (strTest.equals(CurPackageID)) {

                Weight = cursor.getString(cursor.getColumnIndex("Weight"));
                Length = cursor.getString(cursor.getColumnIndex("Length"));
                Width = cursor.getString(cursor.getColumnIndex("Width"));
                Height = cursor.getString(cursor.getColumnIndex("Height"));
                Description = cursor.getString(cursor
                        .getColumnIndex("Description"));
                Piece = cursor.getInt(cursor.getColumnIndex("PieceNo"));
                PackageType = cursor.getInt(cursor
                        .getColumnIndex("PackageTypeID"));
            }

            cursor.moveToNext();
        }
        this.stopManagingCursor(cursor);

        float[] loc = GetGeoLocation();

        mOpenHelper.InsertIntoPackageStatus(db, OrderNo, true, Package, Piece,
                0, 0, Weight, Length, Width, Height, "", PackageType);
    }


    /**
     * parseActivityResult returns null for results that did not come from the scanner, so those
     * are ignored. Otherwise the scanned text is compared against every package barcode in the
     * current list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null) {
            String pkgid;
            boolean found = false;

            // search for packages with this scan code

            // handle scan result
            Cursor cursor;

            cursor = notes.getCursor();
            this.startManagingCursor(cursor);

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // String.valueOf turns a null Barcode column into the text "null", so the
                // comparison below never throws on an empty barcode.
                String pkgBC = String
                        .valueOf(cursor.getString(cursor
                                .getColumnIndex("Barcode")));

                // A match opens that package in edit view as scanned, taking the order number from
                // the row itself, which matters in multi mode where rows belong to different
                // orders.
                if (pkgBC.equals(scanResult.getContents())) {
                    Intent newintent = new Intent(ccMobilePackageList.this,
                            ccMobilePackageDetail.class);

                    pkgid = String.valueOf(cursor.getInt(cursor
                            .getColumnIndex("PackageID")));
                    newintent.putExtra("OrderNo", String.valueOf(cursor
                            .getInt(cursor.getColumnIndex("OrderNo"))));
                    newintent.putExtra("PackageID", pkgid);
                    newintent.putExtra("Type", "EditView");
                    newintent.putExtra("Mode", mode);
                    newintent.putExtra("Scanned", true);

                    if (mode.equalsIgnoreCase("Multi")) {
                        newintent.putExtra("Orders", orders
                                .toArray(new String[orders.size()]));
                    }

                    startActivity(newintent);
                    mUnLockScreenRotation();
                    finish();
                    found = true;
                }

                cursor.moveToNext();
            }

            this.stopManagingCursor(cursor);

            // Scan code not found, prompt to add
            if (found == false) {
                String msg = "Barcode '" + scanResult.getContents()
                        + "' Not Found.  Do you wish to Add a new Package?";

                barcode = scanResult.getContents();

                ad.setTitle("Not Found");
                ad.setMessage(String.valueOf(msg));
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ad.dismiss();

                                Intent newintent = new Intent(
                                        ccMobilePackageList.this,
                                        ccMobilePackageDetail.class);
                                newintent.putExtra("PackageID",
                                        String.valueOf(0));
                                newintent.putExtra("Type", "AddView");
                                newintent.putExtra("OrderNo", OrderNo);
                                newintent.putExtra("Barcode", barcode);
                                newintent.putExtra("Mode", mode);
                                newintent.putExtra("Scanned", true);

                                if (mode.equalsIgnoreCase("Multi")) {
                                    newintent.putExtra(
                                            "Orders",
                                            orders.toArray(new String[orders
                                                    .size()]));
                                }

                                startActivity(newintent);
                                mUnLockScreenRotation();
                                finish();
                            }
                        });
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ad.dismiss();
                                mUnLockScreenRotation();
                                initializeList();
                                initCounts();
                            }
                        });

                ad.show();
            }
        }
    }

    /**
     * Returns true so a menu can show; no items are added here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        return true;
    }

    /**
     * In non-list modes Back always asks before leaving, unlike Continue, which skips the dialog
     * once all packages are scanned. For example, with 3 of 5 scanned on a pickup the message is
     * "WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Pick Up?".
     */
    public void onBackPressed() {
        if (mode.equalsIgnoreCase("list")) {
            Intent intent = new Intent(ccMobilePackageList.this,
                    ccMobileOrderDetail.class);
            intent.putExtra("OrderNo", OrderNo);
            intent.putExtra("Type", OrderType);
            startActivity(intent);
            finish();
        } else {
            String strMessage = "";
            String strNegButton = "";
            String strPosButton = "";

            // The warning prefix is added only on a mismatch; the question is appended in every
            // case.
            if (scancount != TotalPkgs) {
                strMessage = "WARNING: All Packages Have Not Been Scanned. ";
            }

            // Pick Up Order
            if (OrderType == 2) {
                strMessage += "Do you wish to Complete the Pick Up?";
                strNegButton = "Cancel Pickup";
                strPosButton = "Confirm Pickup";
            } else if (OrderType == 4) {
                strMessage += "Do you wish to Complete the Delivery?";
                strNegButton = "Cancel Delivery";
                strPosButton = "Confirm Delivery";
            } else {
                strMessage += "Do you wish to Complete the Current Order Step?";
                strNegButton = "Cancel Step";
                strPosButton = "Confirm Step";
            }

            ad.setTitle("Warning");
            ad.setMessage(strMessage);
            // Confirming runs the same commit branches as Continue: pickup for type 2, signature
            // for type 4, and nothing for other types.
            ad.setButton(AlertDialog.BUTTON_POSITIVE, strPosButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // commit Packages.
                            ad.dismiss();

                            float[] loc = GetGeoLocation();

                            if (mode.equalsIgnoreCase("Multi")) {
                                String[] Orders = orders
                                        .toArray(new String[orders.size()]);

                                if (OrderType == 2) {
                                    for (String o : Orders) {
                                        Log.i(LogTAG, "Deliver: " + o);

                                        db = mOpenHelper.getWritableDatabase();
                                        mOpenHelper.PickUpOrderSingle(db, o,
                                                loc);
                                    }
                                    finish();
                                } else if (OrderType == 4) {
                                    Intent intent = new Intent(
                                            ccMobilePackageList.this,
                                            CaptureSignatureBatch.class);
                                    intent.putExtra("OrderList", Orders);
                                    intent.putExtra("loc", loc);
                                    intent.putExtra("Pieces", TotalPkgs);
                                    startActivityForResult(intent,
                                            SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            } else {
                                if (OrderType == 2) {
                                    db = mOpenHelper.getWritableDatabase();

                                    mOpenHelper.PickUpOrderSingle(db, OrderNo,
                                            loc);

                                    finish();
                                } else if (OrderType == 4) {
                                    Intent intent = new Intent(
                                            ccMobilePackageList.this,
                                            CaptureSignature.class);
                                    intent.putExtra("OrderNo", OrderNo);
                                    intent.putExtra("loc", loc);
                                    intent.putExtra("Pieces", TotalPkgs);
                                    startActivityForResult(intent,
                                            SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            }
                        }
                    });
            // Cancelling on Back still leaves the screen: multi mode just finishes, and other
            // modes return to the order detail.
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, strNegButton,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (mode.equalsIgnoreCase("Multi")) {
                                finish();
                            } else {
                                ad.dismiss();

                                Intent intent = new Intent(
                                        ccMobilePackageList.this,
                                        ccMobileOrderDetail.class);
                                intent.putExtra("OrderNo", OrderNo);
                                intent.putExtra("Type", OrderType);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
            ad.show();
        }
    }

    /**
     * Resets all three counters to "0", then reads the rows from GetOrderCounts. OrderStatus "1"
     * fills unaccepted, "2" accepted and "4" picked up; other statuses are ignored, and a status
     * with no row stays at "0".
     */
    public void initCounts() {
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        db = mOpenHelper.getWritableDatabase();

        Cursor c = mOpenHelper.GetOrderCounts(db);
        this.startManagingCursor(c);
        String[] columns = new String[2];
        columns[0] = "Count";
        columns[1] = "OrderStatus";

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            // OrderStatus is compared as text, so only the exact strings "1", "2" and "4" match.
            if (c.getString(
                    c.getColumnIndex("OrderStatus")).equals("1")) {
                btnUnAcceptedCount_h.setText((c.getString(
                        c.getColumnIndex("Count"))));
            } else if (c.getString(
                    c.getColumnIndex("OrderStatus")).equals("2")) {
                btnAcceptedCount_h.setText((c.getString(c
                        .getColumnIndex("Count"))));
            } else if (c.getString(
                    c.getColumnIndex("OrderStatus")).equals("4")) {
                btnPickedUpCount_h.setText((c.getString(c
                        .getColumnIndex("Count"))));
            }

            c.moveToNext();
        }

        this.stopManagingCursor(c);
        c.close();
    }

    /**
     * Reloads the package rows for the current mode and rebuilds the adapter, the per-row check
     * flags, TotalPkgs and scancount, which Continue and Back depend on.
     */
    public void initializeList() {
        Cursor cursor;

        cursor = null;

        // Paired by index with the array below: each cursor column is shown in the row view at the
        // same position.
        String[] PackageList = new String[5];
        PackageList[0] = "OrderNo";
        PackageList[1] = "PieceNo";
        PackageList[2] = "Barcode";
        PackageList[3] = "Exception";
        PackageList[4] = "Condition";

        int[] to = new int[5];
        to[0] = R.id.OrderNo;
        to[1] = R.id.Piece;
        to[2] = R.id.Barcode;
        to[3] = R.id.Exception;
        to[4] = R.id.Condition;

        SharedPreferences prefs = getSharedPreferences(
                "com.jaldedor.ccmobile_preferences", Context.MODE_PRIVATE);
        // Preferences are stored as strings and parsed here; a missing key gives 1, and a
        // non-numeric value would throw NumberFormatException.
        sort = Integer.parseInt(prefs.getString("listPref_a", "1"));

        int ord = Integer.parseInt(prefs.getString("listord_a", "1"));

        db = mOpenHelper.getWritableDatabase();

        if (mode.equalsIgnoreCase("multi")) {
            // Multi mode loads packages for every order in the list; other modes load only
            // OrderNo.
            cursor = mOpenHelper.GetOrderPackagesMulti(db, orders);
        } else {
            cursor = mOpenHelper.GetOrderPackages(db, OrderNo);
        }
        startManagingCursor(cursor);

        // Sized to the current row count, so positions from the adapter always index it; any
        // earlier flags are discarded.
        isChecked = new boolean[cursor.getCount()];
        for (int i = 0; i < isChecked.length; i++) {
            isChecked[i] = false;
        }

        // Every row in the cursor counts toward the total, whether scanned or not.
        TotalPkgs = cursor.getCount();
        // scancount is counted here, once a refresh, not each time a row is drawn.
        scancount = 0;
        // A row counts as scanned when its Scanned text is "true" or "1" in any case. For rows
        // "1", "0", "TRUE", "false" and "true", scancount is 3 of 5. The Scanned value must not be
        // null, or equalsIgnoreCase throws.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String scanned = cursor.getString(cursor.getColumnIndex("Scanned"));
            if (scanned.equalsIgnoreCase("true") || scanned.equalsIgnoreCase("1")) {
                scancount++;
            }
        }

        // The adapter keeps this same cursor and reads from it directly in getView.
        notes = new OrderAdapter(this, R.layout.activity_ccmobilepackagerow,
                cursor, PackageList, to);
        setListAdapter(notes);
    }

    /**
     * Rows are made non-focusable so a tap reaches the item-click listener rather than a child
     * view. Multiple-choice mode is enabled, and a long press is only logged and consumed by
     * returning true.
     */
    public void initializeEvents() {
        unaccepted_list = getListView();
        unaccepted_list.setItemsCanFocus(false);
        unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        unaccepted_list.setOnItemClickListener(this);

        unaccepted_list
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        Log.i(LogTAG, "Long Click - pos " + position + " id "
                                + id);
                        return true;
                    }
                });
    }

    /**
     * The row id from a cursor adapter is the row's _id, treated here as the package ID. The order
     * number and scanned flag are looked up in the database before the package detail opens and
     * this screen finishes.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ccMobilePackageDetail.class);

        String mOrderNo;
        String mPkgID;
        boolean mScan;

        mPkgID = String.valueOf(id);
        mOrderNo = mOpenHelper.GetOrderNoForPackage(db, mPkgID);
        mScan = mOpenHelper.IsScanned(db, mPkgID);

        intent.putExtra("OrderNo", mOrderNo);
        intent.putExtra("PackageID", mPkgID);
        intent.putExtra("Type", "DetailView");
        intent.putExtra("Mode", mode);
        intent.putExtra("Scanned", mScan);

        if (mode.equalsIgnoreCase("Multi")) {
            intent.putExtra("Orders",
                    orders.toArray(new String[orders.size()]));
        }

        startActivity(intent);
        finish();
    }

    /**
     * Same as onListItemClick, but it fetches the writable database again before the lookups.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(this, ccMobilePackageDetail.class);

        String mOrderNo;
        String mPkgID;
        boolean mScan;

        mPkgID = String.valueOf(id);

        db = mOpenHelper.getWritableDatabase();

        mOrderNo = mOpenHelper.GetOrderNoForPackage(db, mPkgID);
        mScan = mOpenHelper.IsScanned(db, mPkgID);

        intent.putExtra("OrderNo", mOrderNo);
        intent.putExtra("PackageID", mPkgID);
        intent.putExtra("Type", "DetailView");
        intent.putExtra("Mode", mode);
        intent.putExtra("Scanned", mScan);

        if (mode.equalsIgnoreCase("Multi")) {
            intent.putExtra("Orders",
                    orders.toArray(new String[orders.size()]));
        }

        startActivity(intent);
        finish();
    }

    /**
     * Returns [latitude, longitude] as floats from the last known fix of the best provider,
     * including disabled ones. It reads the fix only when fine location permission is granted.
     * Without permission, without a fix, or on any exception, it returns [0, 0]; narrowing doubles
     * to float loses some precision.
     */
    public float[] GetGeoLocation() {
        float Latitude = 0, Longitude = 0;
        Location location = null;

        try {
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

            // Define the criteria how to select the location provider
            Criteria criteria = new Criteria();

            // Get the name of the best provider
            provider = locationManager.getBestProvider(criteria, false);

            if (checkLocationPermission()) {
                location = locationManager
                        .getLastKnownLocation(provider);
            }

            // Initialize the location fields from the selected provider
            if (location != null) {
                Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
                Latitude = (float) location.getLatitude();
                Longitude = (float) location.getLongitude();
            } else {
                Log.i(LogTAG, "Location Not Found");
                System.out.println("Location Not found.");
            }
        } catch (Exception e) {

        }

        float[] ret = new float[2];
        ret[0] = Latitude;
        ret[1] = Longitude;

        return ret;
    }

    /**
     * Draws package rows from the cursor passed in. It inflates a fresh row on every call instead
     * of reusing convertView, and its checkboxes only display state because they are disabled.
     */
    public class OrderAdapter extends SimpleCursorAdapter {
        ListActivity context;
        Cursor c;

        public OrderAdapter(ListActivity context, int layoutResourceId,
                            Cursor c, String[] from, int[] to) {
            super(context, layoutResourceId, c, from, to);
            this.context = context;
            this.c = c;
        }

        public class ViewHolder {
            TextView OrderNo;
            TextView PieceNo;
            TextView Barcode;
            TextView Exception;
            TextView Condition;
            CheckBox cb;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View row = context.getLayoutInflater().inflate(
                    R.layout.activity_ccmobilepackagerow, parent, false);
            holder.cb = (CheckBox) row.findViewById(R.id.chkSelected);

            holder.OrderNo = (TextView) row.findViewById(R.id.OrderNo);
            holder.PieceNo = (TextView) row.findViewById(R.id.Piece);
            holder.Barcode = (TextView) row.findViewById(R.id.Barcode);
            holder.Exception = (TextView) row.findViewById(R.id.Exception);
            holder.Condition = (TextView) row.findViewById(R.id.Condition);
            row.setTag(holder);

            // The stored flag is applied before the listener is attached, so this first setChecked
            // does not write back into isChecked.
            if (isChecked[position]) {
                holder.cb.setChecked(true);
            } else {
                holder.cb.setChecked(false);
            }

            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean checked) {
                    if (buttonView.isChecked()) {
                        isChecked[position] = true;
                    } else {
                        isChecked[position] = false;
                    }
                }
            });

            // Moves the shared cursor to this row; position must be below the cursor's row count.
            c.moveToPosition(position);
            holder.OrderNo.setText(c
                    .getString(c.getColumnIndex("OrderNo")));
            holder.PieceNo.setText(c.getString(c.getColumnIndex("PieceNo")));
            holder.Barcode.setText(c.getString(c.getColumnIndex("Barcode")));
            String scanned = c.getString(c.getColumnIndex("Scanned"));
            // The listener is already attached, so checking a scanned row here also sets
            // isChecked[position] to true.
            if (scanned.equalsIgnoreCase("true") || scanned.equalsIgnoreCase("1")) {
                holder.cb.setChecked(true);
            }
            holder.cb.setEnabled(false);
            holder.cb.setClickable(false);

            // Exception and condition codes are mapped to text by the application object; any
            // failure, such as a non-numeric column, leaves the defaults "None" and "Normal".
            ccMobileApp ccmobile = (ccMobileApp) getApplicationContext();

            String ex = "None";

            try {
                ex = ccmobile.GetException(c.getInt(c
                        .getColumnIndex("Exception")));
            } catch (Exception er) {
            }

            holder.Exception.setText(ex);

            String cond = "Normal";

            try {
                cond = ccmobile.GetCondition(c.getInt(c
                        .getColumnIndex("Condition")));
            } catch (Exception er) {
            }

            holder.Condition.setText(cond);

            // Columns are resized only when the screen size was read in onCreate; otherwise the
            // layout widths stay.
            if (widthpx > 0) {
                holder.OrderNo.setWidth(orderid_w);
                holder.PieceNo.setWidth(pieceno_w);
                holder.Barcode.setWidth(barcode_w);
                holder.Exception.setWidth(exception_w);
                holder.Condition.setWidth(condition_w);
            }

            return row;
        }
    }

    /**
     * True only when ACCESS_FINE_LOCATION has been granted to this app or its caller.
     */
    private boolean checkLocationPermission() {
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Locks to whichever of portrait or landscape is current; any other orientation value leaves
     * the setting unchanged.
     */
    private void mLockScreenRotation() {
        Log.i(LogTAG, "Locking Screen Rotation");
        // Stop the screen orientation changing during an event
        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Hands orientation back to the system; scan handlers and the screens they open call this
     * after a scan.
     */
    private void mUnLockScreenRotation() {
        Log.i(LogTAG, "Unlocking Screen Rotation");
        // Let the screen orientation follow the device again
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
