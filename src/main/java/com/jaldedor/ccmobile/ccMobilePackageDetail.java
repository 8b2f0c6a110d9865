/*
 * Shows one package of a delivery order and lets the user step through, edit or add packages,
 * reading and writing them through CCMobileDBHelper on a local SQLite database. onCreate copies
 * the intent extras into fields, binds the widgets, optionally rescales them, calls LoadData and
 * attaches the listeners. The Type string works as a mode: DetailView is read-only, EditView
 * unlocks condition and exception (and, with scanning on, an empty barcode), and AddView unlocks
 * every field to create a package. The buttons save through SavePackage or CreatePackage, change
 * Type or PackageID, and call LoadData again to refill the form and reset which widgets are
 * enabled. SetPieceCount supplies PieceNo and PieceCount for previous/next navigation, and barcode
 * scans go through the ZXing IntentIntegrator, with the result arriving in onActivityResult.
 */
package com.jaldedor.ccmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class ccMobilePackageDetail extends Activity implements OnClickListener{
	
	/**
	 * Writable database handle; it is fetched again from mOpenHelper before most queries and
	 * closed in onDestroy.
	 */
	private SQLiteDatabase db;
	private CCMobileDBHelper mOpenHelper;
	
	 /**
	  * Order being shown; in multi mode the navigation and return handlers overwrite it with the
	  * order selected in spnOrderNo.
	  */
	 private String 	OrderNo;
	 /**
	  * Package id kept as a decimal string; "0" marks a package with no stored row, which LoadData
	  * fills with zeros and for which CreatePackage builds an id.
	  */
	 private String 	PackageID;
	 /**
	  * Read from the intent only in AddView, where it prefills txtBarcode.
	  */
	 private String 	Barcode;
	 /**
	  * One of DetailView, EditView or AddView, always compared without regard to case.
	  */
	 private String 	Type;
	 /**
	  * 1-based position of the current package among its order's packages, or 0 when SetPieceCount
	  * finds no match.
	  */
	 private int 		PieceNo;
	 /**
	  * Loaded from the package row in LoadData; while it is 0, CreatePackage and SavePackage take
	  * it from the selected package type.
	  */
	 private int 		PackageTypeID;
	 /**
	  * Number of packages stored for the selected order, plus one in AddView so the new package is
	  * counted.
	  */
	 private int 		PieceCount;
	 /**
	  * Display size in pixels; a value of 0 means the size could not be read, and OptimizeDisplay
	  * is then skipped.
	  */
	 private int 		widthpx = 0;
	 private int 		heightpx = 0;
	 /**
	  * Stored exception and condition codes, used directly as positions in spnException and
	  * spnCondition.
	  */
	 private int		Exception = 0;
	 private int 		Condition = 0;
	 /**
	  * Piece number written with the package; LoadData reads it from the row and CreatePackage
	  * falls back to PieceCount while it is 0.
	  */
	 private int		pcno; 
	 private int		PackageType;
	 
	 private static final String LogTAG = "ccMobile";
	 /**
	  * Starts from the Scanned extra, becomes true after a scan result and is reloaded through
	  * IsScanned before navigation and editing.
	  */
	 private boolean scanned = false;
	 /**
	  * Settings flag that decides whether tapping a barcode that is already filled asks before
	  * scanning again.
	  */
	 private boolean ScanPackages = false;
	 
	 /**
	  * Written by GetGeoLocation; if the provider check throws, the earlier value stays.
	  */
	 private boolean gps_enabled = false;
	 private boolean network_enabled = false;
	 
	 /**
	  * "multi" means several orders can be chosen in spnOrderNo; any other value means a single
	  * order.
	  */
	 private String mode = "";
	 /**
	  * Entries of spnOrderNo: the Orders extra in multi mode, otherwise OrderNo alone.
	  */
	 private ArrayList<String> orders = new ArrayList<String>();
	 
	 Display display;
	 
	 Button btnNext;
	 Button btnPrev;
	 Button btnPkgReturn;
	 Button btnEditPkg;
	 
	 Button btnWgAdd;
	 Button btnWgSub;
	 Button btnWAdd;
	 Button btnWSub;
	 Button btnLAdd;
	 Button btnLSub;
	 Button btnHAdd;
	 Button btnHSub;
	 
	 TextView txtAccountNumber;
	 EditText txtBarcode;	
	 EditText txtWeight;
	 EditText txtWidth;
	 EditText txtLength;
	 EditText txtHeight;
	 TextView txtWeightlbl;
	 TextView txtWidthlbl;
	 TextView txtLengthlbl;
	 TextView txtHeightlbl;
	 TextView txtOrderlbl;
	 TextView txtPackageTypelbl;
	 TextView txtBarcodelbl;
	 TextView txtConditionlbl;
	 TextView txtExceptionlbl;
	 TextView txtSync;
	 TextView txtPieceCount;
	 TextView headerTitle;
	 EditText edtInstructions;
	 
	 Spinner	spnCondition;
	 Spinner	spnException;
	 Spinner	spnPackageType;
	 Spinner	spnOrderNo;
	 
	 ImageView syncImg;
	 private LocationManager locationManager;
	 private String provider;
		
	    /**
	     * Every intent extra is read before the layout is set up, because LoadData and the
	     * listeners depend on OrderNo, Type, mode, orders and PackageID. The listeners are
	     * attached only after the first LoadData call.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // A single dialog is reused by the barcode listener; each tap calls setButton again,
	        // replacing the earlier handlers before it is shown.
	        final AlertDialog ad = new AlertDialog.Builder(this).create();
	        Context mContext = getApplicationContext(); 
	        mOpenHelper = new CCMobileDBHelper(mContext);
	        db = mOpenHelper.getWritableDatabase();
	        // getExtras() must not be null, and the Type and Mode extras must be present, because
	        // both are dereferenced with equalsIgnoreCase below.
	        OrderNo = this.getIntent().getExtras().getString("OrderNo");
	        Type = this.getIntent().getExtras().getString("Type");
	        mode = this.getIntent().getExtras().getString("Mode");
	        scanned = this.getIntent().getExtras().getBoolean("Scanned");
	        // Multi mode requires a non-null Orders array extra; its entries keep their order in
	        // the spinner.
	        if (mode.equalsIgnoreCase("multi")){
	        	String[] Orders = this.getIntent().getExtras().getStringArray("Orders");
	        	for(int i = 0; i<Orders.length;i++)
	        	{
	        		orders.add(Orders[i]);
	        	}
	        }
	        else{
	        	orders.add(OrderNo);
	        }
	        if (Type.equalsIgnoreCase("AddView"))
	        {
	        	Barcode = this.getIntent().getExtras().getString("Barcode");
	        }
	        
	        PackageID = this.getIntent().getExtras().getString("PackageID");
	        
	        
	        // get your custom_title
	        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        // Android requires requestWindowFeature before setContentView, and setFeatureInt after
	        // it, to install the custom title layout.
	        setContentView(R.layout.activity_ccmobilepackagedetail);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
	        
	        // The settings query must return at least one row, since the first row is read without
	        // checking.
	        Cursor c = mOpenHelper.getSettings(db);
	        startManagingCursor(c);
	        c.moveToFirst();
	
	        String Value;
	        Value = c.getString(c.getColumnIndex("ScanPackages"));
	        // The flag is on for "true" in any letter case or for "1"; every other value,
	        // including an empty string, turns it off.
	        if(Value.equalsIgnoreCase("true")||Value.equalsIgnoreCase("1"))
	        {
	        	ScanPackages = true;
	        }
	        else
	        {
	        	ScanPackages = false;
	        }
	        stopManagingCursor(c);
	        c.close();
	        
	        headerTitle = (TextView) findViewById(R.id.header_title);
			headerTitle.setText("Package Details");
	        // txtAccountNumber and txtSync are bound to the same view id, and LoadData later sets
	        // that view's text to an empty string.
	        txtAccountNumber = (TextView) findViewById(R.id.txtLastSync_m);
	        
	        // get your header image
	      	syncImg = (ImageView) findViewById(R.id.syncImg);
	      	syncImg.setVisibility(View.INVISIBLE);
	        
	        
	        btnPrev = (Button) findViewById(R.id.btnPrev);
	        btnNext = (Button) findViewById(R.id.btnNext);
	        btnEditPkg = (Button) findViewById(R.id.btnEditPkg);
		    btnPkgReturn = (Button) findViewById(R.id.btnPkgReturn);
		    txtSync = (TextView) findViewById(R.id.txtLastSync_m);
		    
		    txtPieceCount = (TextView) findViewById(R.id.txtPieceCount);
		    txtOrderlbl = (TextView) findViewById(R.id.txtOrderlbl);
		    txtPackageTypelbl = (TextView) findViewById(R.id.txtPackageTypelbl);
		    txtBarcodelbl = (TextView) findViewById(R.id.txtBarcodelbl);
		    txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		    
		    txtWeightlbl = (TextView) findViewById(R.id.txtWeightlbl);	 
		    txtWeight = (EditText) findViewById(R.id.txtWeight);	 
		    txtWidthlbl = (TextView) findViewById(R.id.txtWidthlbl);	 
		    txtWidth = (EditText) findViewById(R.id.txtWidth);
		    txtLengthlbl = (TextView) findViewById(R.id.txtLengthlbl);	 
		    txtLength = (EditText) findViewById(R.id.txtLength);	 
		    txtHeightlbl = (TextView) findViewById(R.id.txtHeightlbl);	 
		    txtHeight = (EditText) findViewById(R.id.txtHeight);
		    
		    btnWgAdd = (Button) findViewById(R.id.btnWgAdd);
		    btnWgSub = (Button) findViewById(R.id.btnWgSub);
		    btnWAdd = (Button) findViewById(R.id.btnWAdd);
		    btnWSub = (Button) findViewById(R.id.btnWSub);
		    btnLAdd = (Button) findViewById(R.id.btnLAdd);
		    btnLSub = (Button) findViewById(R.id.btnLSub);
		    btnHAdd = (Button) findViewById(R.id.btnHAdd);
		    btnHSub = (Button) findViewById(R.id.btnHSub);
		    
		    txtConditionlbl = (TextView) findViewById(R.id.txtConditionlbl);
		    txtExceptionlbl = (TextView) findViewById(R.id.txtExceptionlbl);
		    spnCondition = (Spinner) findViewById(R.id.spnCondition);
		    spnException = (Spinner) findViewById(R.id.spnException);
		    
		    spnPackageType = (Spinner) findViewById(R.id.spnPackageType);
		    spnOrderNo = (Spinner) findViewById(R.id.spnOrderNo);
		    
		    // Prefills the scanned barcode passed in for a new package; LoadData applies the same
		    // rule each time it runs.
		    if (Type.equalsIgnoreCase("AddView") && Barcode != null && Barcode.length()>0) txtBarcode.setText(Barcode);
		    
		    display = getWindowManager().getDefaultDisplay();
		    
		    try{
			    widthpx = display.getWidth();
			    heightpx = display.getHeight();
		    }
		    catch (Exception ex){
		    	Log.e(LogTAG, ex.toString());
		    	widthpx = 0;
		    	heightpx = 0;
		    }
		    // The non-short-circuit & gives the same result as && here because both operands are
		    // plain comparisons.
		    boolean resize = widthpx > 0 & heightpx>0;
		    if(resize)OptimizeDisplay();
		    // LoadData runs before any listener below is attached, so filling the form here does
		    // not reach those handlers through their listeners.
		    LoadData();
		    
		    txtBarcode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	// Three cases: with scanning on and an empty field the scanner opens at once,
		        	// with scanning on and a filled field the user is asked first, and with
		        	// scanning off the scanner opens directly.
		        	if(ScanPackages && txtBarcode.getText().length() == 0 )
	            	{
		        		// Rotation is pinned before the scanner opens and released in
		        		// onActivityResult, so the screen does not change orientation while a scan
		        		// is pending.
		        		mLockScreenRotation();
		        		IntentIntegrator i = new IntentIntegrator(ccMobilePackageDetail.this);
		        		i.initiateScan();
	            	} 
		        	else if(ScanPackages && txtBarcode.getText().length() > 0 )
		        	{
		        		ad.setTitle("Warning");
		                ad.setMessage("Barcode Data Already Present Do you Wish to Replace it?");
		                ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int which) {
	            				ad.dismiss();
	            				mLockScreenRotation();
		        				IntentIntegrator i = new IntentIntegrator(ccMobilePackageDetail.this);
	    	            		i.initiateScan();
	            			}
	            		});
		                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int which) {
	            				// Cancel keeps the existing barcode and moves focus on to the
	            				// weight field.
	            				txtWeight.requestFocus();
	            				ad.dismiss();
		            		}
	            		});
		                ad.show();
		        	}
		        	else{
		        		mLockScreenRotation();
		        		IntentIntegrator i = new IntentIntegrator(ccMobilePackageDetail.this);
	            		i.initiateScan();
		        	} 
		        }
			});
		    
		    // Package Return Button
		    btnPkgReturn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	 // Returns to the package list for the order in view, passing along the
		        	 // order's status and, in multi mode, the full order list so the list can
		        	 // offer them all.
		        	 Intent detailActivity = new Intent(ccMobilePackageDetail.this, ccMobilePackageList.class);
				     
				     if(mode.equalsIgnoreCase("multi"))
				     {
				    	 OrderNo = spnOrderNo.getSelectedItem().toString();
				     }
				     db = mOpenHelper.getWritableDatabase();
				     // OrderType comes from GetOrderStatus for the chosen order and is handed to
				     // the list as the OrderType extra.
				     int OrderType = mOpenHelper.GetOrderStatus(db,OrderNo);
				     
				     detailActivity.putExtra("OrderNo",OrderNo);
				     detailActivity.putExtra("OrderType",OrderType);
				     detailActivity.putExtra("Mode",mode);
				     if(mode.equalsIgnoreCase("multi"))detailActivity.putExtra("Orders", orders.toArray(new String[orders.size()]));
				     startActivity(detailActivity);
				     // finish removes this screen from the back stack, so Back from the list does
				     // not return to it.
				     finish();
		        }
		      });
		    // Next package
		    btnNext.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	
		        	// Check to see if package is scanned
				    db = mOpenHelper.getWritableDatabase();
		        	// scanned is reloaded for the package being left, because SavePackage writes
		        	// it in EditView.
		        	scanned = mOpenHelper.IsScanned(db, PackageID);
		        	
		        	if (Type.equalsIgnoreCase("DetailView"))
		        	{
		        		// In multi mode the spinner's order replaces OrderNo before the package
		        		// list is read.
		        		if(mode.equalsIgnoreCase("multi"))OrderNo = spnOrderNo.getSelectedItem().toString();
		        		db = mOpenHelper.getWritableDatabase();
					    Cursor cur = mOpenHelper.GetOrderPackages(db, OrderNo);
				        startManagingCursor(cur);
				        String tmpPackageID = "";
				        // The loop counts rows from 1 and takes the PackageID at position
				        // PieceNo+1; with PieceNo 2 of 4 it picks the third row. LoadData hides
				        // this button on the last piece, so the target normally exists; otherwise
				        // PackageID becomes an empty string.
				        int i = PieceNo+1;
				        int c = 0;
				        cur.moveToFirst();
				        while(!cur.isAfterLast())
				        {
				        	c++;
				        	// The id is read as an int and turned back into a string, matching how
				        	// SetPieceCount compares ids.
				        	if (c == i) tmpPackageID = String.valueOf(cur.getInt(cur.getColumnIndex("PackageID")));
				        	cur.moveToNext();	
				        }
				        stopManagingCursor(cur);
				        cur.close();
				        PackageID = tmpPackageID;
			        	LoadData();
		        	}
		        	else if (Type.equalsIgnoreCase("EditView"))
			        {
		        		// Save Data to PackageStatus
		        		SavePackage();
		        		
		        		// SavePackage has already run with the old PackageID, so the current edits
		        		// are stored before PackageID moves on.
		        		if(mode.equalsIgnoreCase("multi"))OrderNo = spnOrderNo.getSelectedItem().toString();
		        		db = mOpenHelper.getWritableDatabase();
					    Cursor cur = mOpenHelper.GetOrderPackages(db, OrderNo);
				        startManagingCursor(cur);
				        String tmpPackageID = "";
				        int i = PieceNo+1;
				        int c = 0;
				        cur.moveToFirst();
				        while(!cur.isAfterLast())
				        {
				        	c++;
				        	if (c == i) tmpPackageID = String.valueOf(cur.getInt(cur.getColumnIndex("PackageID")));
				        	cur.moveToNext();	
				        }
				        stopManagingCursor(cur);
				        cur.close();
				        PackageID = tmpPackageID;
	            		// The next package opens in EditView as well, so the user can keep editing
	            		// while stepping through.
	            		Type = "EditView";
				    	LoadData();
			        }
		        }
		    });
		    
		    // Previous package
		    btnPrev.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
				    db = mOpenHelper.getWritableDatabase();
		        	// Check to see if package is scanned
		        	scanned = mOpenHelper.IsScanned(db, PackageID);
		        	
		        	if (Type.equalsIgnoreCase("DetailView"))
			        {
		        		if(mode.equalsIgnoreCase("multi"))OrderNo = spnOrderNo.getSelectedItem().toString();
		        		db = mOpenHelper.getWritableDatabase();
					    Cursor cur = mOpenHelper.GetOrderPackages(db, OrderNo);
				        startManagingCursor(cur);
				        String tmpPackageID = "";
				        // Steps back to position PieceNo-1; LoadData shows this button only when
				        // PieceNo is above 1, so the target is at least the first row.
				        int i = PieceNo-1;
				        int c = 0;
				        cur.moveToFirst();
				        while(!cur.isAfterLast())
				        {
				        	c++;
				        	if (c == i) tmpPackageID = String.valueOf(cur.getInt(cur.getColumnIndex("PackageID")));
				        	cur.moveToNext();	
				        }
				        stopManagingCursor(cur);
				        cur.close();
				        PackageID = tmpPackageID;
			        	LoadData();
			        }
		        	else if (Type.equalsIgnoreCase("EditView"))
			        {
		        		// Save Data to packageStatus
		        		
		        		SavePackage();
		        		
		        		if(mode.equalsIgnoreCase("multi"))OrderNo = spnOrderNo.getSelectedItem().toString();
		        		db = mOpenHelper.getWritableDatabase();
					    Cursor cur = mOpenHelper.GetOrderPackages(db, OrderNo);
				        startManagingCursor(cur);
				        String tmpPackageID = "";
				        int i = PieceNo-1;
				        int c = 0;
				        cur.moveToFirst();
				        while(!cur.isAfterLast())
				        {
				        	c++;
				        	if (c == i) tmpPackageID = String.valueOf(cur.getInt(cur.getColumnIndex("PackageID")));
				        	cur.moveToNext();	
				        }
				        stopManagingCursor(cur);
				        cur.close();
				        PackageID = tmpPackageID;
	            		// Stepping back also keeps the screen in EditView after the previous
	            		// package's edits are saved.
	            		Type = "EditView";
				    	LoadData();
	            		
			        }
		        }
		    });
	        
		    // Package Edit and View Detail Button
		    btnEditPkg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				    // The order that a saved package belongs to: the spinner's choice in multi
				    // mode, otherwise OrderNo.
				    String tmpOrder;
					if(mode.equalsIgnoreCase("multi")) 
					{
						tmpOrder = spnOrderNo.getSelectedItem().toString();
					}
					else{
						tmpOrder = OrderNo;
					}
					// From DetailView the button only switches to EditView and reloads, without
					// saving anything.
					if (Type.equalsIgnoreCase("DetailView"))
		        	{	
		        		db = mOpenHelper.getWritableDatabase();
		        		scanned = mOpenHelper.IsScanned(db, PackageID);
		        		// Setting Type before LoadData makes LoadData unlock the editable widgets
		        		// and label the button SAVE.
		        		Type = "EditView";
			            LoadData();
		        	}
		        	else if (Type.equalsIgnoreCase("AddView"))
				    {
		        		// Save the new package then go to the Package List
		        		CreatePackage();
		        		// Must follow CreatePackage, which may replace PackageID with the
		        		// generated id that the status row then uses.
		        		SavePackage();
				        Intent detailActivity = new Intent(ccMobilePackageDetail.this, ccMobilePackageList.class);
				        db = mOpenHelper.getWritableDatabase();
					    // After the new package is stored, its order's status is looked up so the
					    // package list opens with it.
					    int OrderType = mOpenHelper.GetOrderStatus(db,tmpOrder);
				     
				        detailActivity.putExtra("OrderNo",tmpOrder);
				        detailActivity.putExtra("OrderType",OrderType);
				        detailActivity.putExtra("Mode",mode);
				        if(mode.equalsIgnoreCase("multi"))detailActivity.putExtra("Orders", orders.toArray(new String[orders.size()]));
				        startActivity(detailActivity);
				        finish();
				    }
		        	else if (Type.equalsIgnoreCase("EditView"))
			        {
		        		// Save and return to the detail view
		        		SavePackage();
		        		// Saves the edits and goes back to the read-only view of the same package.
		        		Type = "DetailView";
		        		LoadData();
			        }
				}
			});
		    
		    btnWgAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The check keeps the value at 0 or above, and turns a wrap past
					// Integer.MAX_VALUE into 0.
					int tmp = GetMeasure(txtWeight) + 1;
					if (tmp < 0)tmp = 0;
					txtWeight.setText(String.valueOf(tmp));
					
				}
			});
		    // Minus button: the clamp keeps the weight from going below 0, so "0" becomes -1 and
		    // is then written back as 0.
		    btnWgSub.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tmp = GetMeasure(txtWeight) - 1;
					if (tmp < 0)tmp = 0;
					txtWeight.setText(String.valueOf(tmp));
					
				}
			});
		    // Length, width and height use the same plus and minus pattern as weight, each reading
		    // its own field through GetMeasure and clamping at 0.
		    btnLAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tmp = GetMeasure(txtLength) + 1;
					if (tmp < 0)tmp = 0;
					txtLength.setText(String.valueOf(tmp));
					
				}
			});
		    btnLSub.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tmp = GetMeasure(txtLength) - 1;
					if (tmp < 0)tmp = 0;
					txtLength.setText(String.valueOf(tmp));
					
				}
			});
		    btnWAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tmp = GetMeasure(txtWidth) + 1;
					if (tmp < 0)tmp = 0;
					txtWidth.setText(String.valueOf(tmp));
					
				}
			});
		    btnWSub.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tmp = GetMeasure(txtWidth) - 1;
					if (tmp < 0)tmp = 0;
					txtWidth.setText(String.valueOf(tmp));
					
				}
			});
		    
		    btnHAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int tmp = GetMeasure(txtHeight) + 1;
					if (tmp < 0)tmp = 0;
					txtHeight.setText(String.valueOf(tmp));
					
				}
			});
		    
		    btnHSub.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int tmp = GetMeasure(txtHeight) - 1;
					if (tmp < 0)tmp = 0;
					txtHeight.setText(String.valueOf(tmp));
					
				}
			});
		    
		    // Picking a package type copies that type's standard weight and dimensions into the
		    // four fields and then recounts the pieces.
		    spnPackageType.setOnItemSelectedListener(new OnItemSelectedListener(){

		        @Override
		        public void onItemSelected(AdapterView<?> arg0,View arg1,
		        int arg2, long arg3) {
		        	db = mOpenHelper.getWritableDatabase();
		        	// The spinner's items are rows of the package type cursor from LoadData, so
		        	// the selected item is that cursor moved to the chosen row.
		        	Cursor curid = (Cursor) spnPackageType.getSelectedItem();
			    	startManagingCursor(curid);		    			
			    	int id = 0;
			    	try{
			    		// If the column cannot be read, id stays 0 and only a type whose
			    		// PackageTypeID is 0 can match below.
			    		id = curid.getInt(curid.getColumnIndex("PackageTypeID"));
			    	}catch (Exception ex)
					{
							
					}
			    	// The cursor is only released from activity management, not closed, because
			    	// the spinner adapter still reads from it.
			    	stopManagingCursor(curid);
		        		            
		        	// A second query over all package types is scanned for the row whose
		        	// PackageTypeID equals the selected id.
		        	Cursor cur = mOpenHelper.GetPackageTypes(db);
		 	        startManagingCursor(cur);
		 	        cur.moveToFirst();
		 	        while(!cur.isAfterLast())
		 	        {
		 	        	
		 	        	int pid = cur.getInt(cur.getColumnIndex("PackageTypeID"));
		 	        	// If several rows share the id, the fields end up with the last match's
		 	        	// values; with no match the fields stay unchanged.
		 	        	if(pid == id)
		 	        	{
			 	    		txtWeight.setText(cur.getString(cur.getColumnIndex("StdWeight")));
			                txtHeight.setText(cur.getString(cur.getColumnIndex("StdHeight")));
			                txtLength.setText(cur.getString(cur.getColumnIndex("StdLength")));
			                txtWidth.setText(cur.getString(cur.getColumnIndex("StdWidth")));
		 	        	}
		 	        	cur.moveToNext();	
		 	        }
		 	    stopManagingCursor(cur);
		 	    cur.close();
		        	    
		        	// Recounting here keeps the piece label in step with the order spinner, which
		        	// SetPieceCount reads.
		        	SetPieceCount();
		        }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
				
			});
		    
		    // Choosing another order recounts the pieces against that order's packages and updates
		    // the label.
		    spnOrderNo.setOnItemSelectedListener(new OnItemSelectedListener(){

		        @Override
		        public void onItemSelected(AdapterView<?> arg0,View arg1,
		        int arg2, long arg3) {
		        	
		        	SetPieceCount();
		        }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
				
			});

	    }
	    
	    /**
	     * These two overrides do nothing; each button has its own listener attached in onCreate.
	     */
	    @Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
	    }
	    
		public void onClick(View v) {
			
		}
	    
	    /**
	     * Closes the database handle that the methods above keep fetching from mOpenHelper.
	     */
	    public void onDestroy(){
	    	super.onDestroy();
	    	db.close();
	    }
	    
	    /**
	     * Inserts a new OrderPackages row from the form. Order comes from the spinner in multi
	     * mode, type name and id from the selected package type, and the piece number from pcno.
	     */
	    private void CreatePackage(){
	    	String tmpOrder;
			if(mode.equalsIgnoreCase("multi")) 
			{
				tmpOrder = spnOrderNo.getSelectedItem().toString();
			}
			else{
				tmpOrder = OrderNo;
			}
	    	
	    	String tmpBarcode;
		    String tmpWeight;
		    String tmpLength;
		    String tmpWidth;
		    String tmpHeight;
	        String tmpTypeName;
	        
		    // Reads the type's description for the row and, only while PackageTypeID is still 0,
		    // its id.
		    Cursor curid = (Cursor) spnPackageType.getSelectedItem();
	    	startManagingCursor(curid);		    			
	    	tmpTypeName = curid.getString(curid.getColumnIndex("Description"));
	    	if(PackageTypeID == 0)PackageTypeID = curid.getInt(curid.getColumnIndex("PackageTypeID"));
			stopManagingCursor(curid);
		    
		    // For a new package pcno is still 0 and takes PieceCount, which SetPieceCount has
		    // already raised by one in AddView; with 3 stored packages the new one is piece 4.
		    if (pcno == 0) pcno = PieceCount;
		    
		    // A new id is the order number, the type id and the piece number joined as text
		    // without separators; order "1050", type 2, piece 4 give "105024".
		    if (PackageID.equalsIgnoreCase("0")) 
	    	{
		    	//Generate New ID for package
	    		PackageID = tmpOrder + String.valueOf(PackageTypeID) + String.valueOf(pcno);
	    	}
		    // Field text is stored as typed, with no numeric check at this step.
		    tmpBarcode = txtBarcode.getText().toString();
	    	tmpWeight = txtWeight.getText().toString();
	    	tmpLength = txtLength.getText().toString();
	    	tmpWidth = txtWidth.getText().toString();
	    	tmpHeight = txtHeight.getText().toString();
	    	
	    	// PackageID now holds the generated id as well, so SavePackage can write the status
	    	// row against it.
	    	mOpenHelper.InsertIntoOrderPackages(db, tmpOrder,PackageID, PackageTypeID, pcno, tmpTypeName, tmpBarcode, tmpWeight, tmpLength, tmpWidth, tmpHeight);
	    }
	    
	    /**
	     * Writes a PackageStatus row for the current package and, in EditView, also updates its
	     * stored dimensions, barcode and type.
	     */
	    private void SavePackage(){
	    	boolean tmpScanned;
	    	// A copy is used so an empty barcode can be saved as unscanned without changing the
	    	// scanned field.
	    	tmpScanned = scanned;
	    	String tmpOrder;
			if(mode.equalsIgnoreCase("multi")) 
			{
				tmpOrder = spnOrderNo.getSelectedItem().toString();
			}
			else{
				tmpOrder = OrderNo;
			}
	    	
	    	String tmpBarcode;
		    String tmpWeight;
		    String tmpLength;
		    String tmpWidth;
		    String tmpHeight;
	        String tmpTypeName;
	        
	        tmpWeight = txtWeight.getText().toString();
	    	tmpLength = txtLength.getText().toString();
	    	tmpWidth = txtWidth.getText().toString();
	    	tmpHeight = txtHeight.getText().toString();
	    	Cursor curid = (Cursor) spnPackageType.getSelectedItem();
	    	startManagingCursor(curid);		    			
	    	tmpTypeName = curid.getString(curid.getColumnIndex("Description"));
	    	if(PackageTypeID == 0)PackageTypeID = curid.getInt(curid.getColumnIndex("PackageTypeID"));
			stopManagingCursor(curid);
			
			
			tmpBarcode = txtBarcode.getText().toString();
			// An empty barcode is always saved as not scanned, whatever the scanner reported
			// earlier.
			if (tmpBarcode.length() <= 0) tmpScanned = false;
			
	    	
			ccMobileApp appState = ((ccMobileApp)getApplicationContext());	 
	    	
			// ArrayAdapter uses the position as the item id, so these are spinner positions, which
			// LoadData reads back through setSelection.
			int CondID = (int) spnCondition.getSelectedItemId();
			int ExceID = (int) spnException.getSelectedItemId();
		    int orderPCNo = pcno;
		    String guID = PackageID;
		    GetGeoLocation();
		    	  
		    // Only EditView updates the package's own stored values; a status row is inserted in
		    // each Type.
		    if (Type.equalsIgnoreCase("EditView")) mOpenHelper.UpdatePackageInfo(db, tmpOrder,PackageID, tmpWeight, tmpLength, tmpWidth, tmpHeight, tmpBarcode,PackageTypeID);
	    	mOpenHelper.InsertIntoPackageStatus(db, tmpOrder, tmpScanned, guID, orderPCNo, ExceID, CondID, tmpWeight, tmpLength, tmpWidth, tmpHeight,tmpBarcode,PackageTypeID);
	    	
	    }
	    
	    // Empty or unreadable text counts as 0, and a decimal such as "2.5" is cut to 2.
	    private int GetMeasure(EditText field) {
	    	try {
	    		// The cast truncates toward zero, so "-2.7" gives -2, and values beyond the int
	    		// range saturate at Integer.MAX_VALUE or MIN_VALUE.
	    		return (int) Double.parseDouble(field.getText().toString());
	    	} catch (NumberFormatException e) {
	    		return 0;
	    	}
	    }
	    
	    /**
	     * Counts the selected order's packages and finds the position of PackageID among them,
	     * then shows "Pkg: position/count" and leaves both numbers in PieceNo and PieceCount for
	     * navigation.
	     */
	    private void SetPieceCount(){
		    String tmpOrder = "";
		    // The order always comes from the spinner, so its adapter must be set first; LoadData
		    // sets it before calling here.
		    tmpOrder = spnOrderNo.getSelectedItem().toString();
		    db = mOpenHelper.getWritableDatabase();
		    Cursor cur = mOpenHelper.GetOrderPackages(db, tmpOrder);
	        startManagingCursor(cur);
	        PieceCount = 0;
	        // Both counters restart at 0, so a PackageID that matches no row leaves PieceNo at 0.
	        PieceNo = 0;
	        cur.moveToFirst();
	        while(!cur.isAfterLast())
	        {
	        	// PieceNo takes the 1-based position of the matching row; for rows with ids 11,
	        	// 12, 13 and PackageID "12" it ends as 2 and PieceCount as 3.
	        	if (String.valueOf(cur.getInt(cur.getColumnIndex("PackageID"))).equals(PackageID))
	        	{
	        		PieceNo = PieceCount + 1;
	        	}
	        	PieceCount++;
	        	cur.moveToNext();	
	        }
	        stopManagingCursor(cur);
	        cur.close();
	        // A package being added counts as one more and sits at the end; 3 stored packages give
	        // "Pkg: 4/4".
	        if(Type.equalsIgnoreCase("AddView"))
	        {
	        	PieceCount++;
	        	PieceNo = PieceCount;
	        }
	        String pieceCountString = "Pkg: " + PieceNo + "/" + PieceCount;
	        txtPieceCount.setText(pieceCountString);
	    }
	    
	    /**
	     * Fills the form for the current PackageID and Type, rebuilds the three list spinners,
	     * recounts pieces and then sets which buttons and fields are shown and enabled. Called
	     * from onCreate and after each mode change or navigation step.
	     */
	    private void LoadData()
	    {
	    	String pkname = "";
	        String tmpWeight = "";
	        String tmpLength = "";
	        String tmpWidth = "";
	        String tmpHeight = "";
	        String tmpBarcode = "";
	        
	        // Fields select their whole text on focus, so typing replaces the value instead of
	        // adding to it.
	        txtWidth.setSelectAllOnFocus(true);
	        txtWeight.setSelectAllOnFocus(true);
	        txtLength.setSelectAllOnFocus(true);
	        txtHeight.setSelectAllOnFocus(true);
	        spnPackageType.requestFocus();
	        // A new package reads nothing from the database; every size starts at "0", and
	        // PackageTypeID and pcno keep whatever values they had before.
	        if (PackageID.equalsIgnoreCase("0"))
	        {
	        	String tmp = "Order #: " + OrderNo;
	            tmpWeight = "0";
	            tmpLength = "0";
	            tmpWidth = "0";
	            tmpHeight = "0";
	        }
	        else
	        {
	        	
	            db = mOpenHelper.getWritableDatabase();
			    // GetPackageDetail must return at least one row for this order and package, since
			    // the first row is read without a check.
			    Cursor package_details = mOpenHelper.GetPackageDetail(db, OrderNo, PackageID);
		        startManagingCursor(package_details);		        
		        package_details.moveToFirst();	
		        String tmp = "Order #: " + package_details.getString(package_details.getColumnIndex("OrderNo"));
		        
		        pkname = package_details.getString(package_details.getColumnIndex("PackageTypeName"));
		        tmpBarcode = package_details.getString(package_details.getColumnIndex("Barcode"));
		        tmpWeight = package_details.getString(package_details.getColumnIndex("Weight"));
		        tmpLength = package_details.getString(package_details.getColumnIndex("Length"));
		        tmpWidth = package_details.getString(package_details.getColumnIndex("Width"));
		        tmpHeight = package_details.getString(package_details.getColumnIndex("Height"));
		        // Each optional column sits in its own try, so a missing or unreadable value only
		        // resets that one field: pcno to PieceNo, and condition and exception to 0.
		        try{
		        	pcno = package_details.getInt(package_details.getColumnIndex("PieceNo"));
		        }catch ( Exception ex)
				{
		        	pcno = PieceNo;
				}
		        try{
		        	Condition = package_details.getInt(package_details.getColumnIndex("Condition"));
		        }catch ( Exception ex)
				{
		        	Condition = 0;
				}
		        try{
		        	Exception = package_details.getInt(package_details.getColumnIndex("Exception"));
		    	}catch ( Exception ex)
				{
		    		Exception = 0;
				}
		        // The stored type id replaces any id left from an earlier package before the type
		        // spinner is set below.
		        PackageTypeID = package_details.getInt(package_details.getColumnIndex("PackageTypeID"));
		        stopManagingCursor(package_details);
		        package_details.close();
	        }
	     
		    
	        String tmpSync = "";

	        txtSync.setText(tmpSync);
	        // Finds the position of OrderNo in the order list; the last case-insensitive match
	        // wins and 0 is used when none matches.
	        String[] strings = orders.toArray( new String[orders.size()] );
	        int num = 0;
	        for(int i = 0; i<strings.length;i++)
	        {
	        	if(strings[i].equalsIgnoreCase(OrderNo))
	        	{
	        		num = i;
	        	}
	        }
	        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, strings);
	        adapter.setDropDownViewResource(R.layout.spinner_layout);
	        spnOrderNo.setAdapter(adapter);
	        spnOrderNo.setSelection(num);
	        
	        // In AddView a barcode passed in through the intent takes priority over the empty
	        // value loaded for a new package.
	        if (Type.equalsIgnoreCase("AddView") && Barcode != null && Barcode.length()>0 ){
	        	txtBarcode.setText(Barcode);
	        }
	        else{
	        	txtBarcode.setText(tmpBarcode);
	        }
	        txtWeight.setText(tmpWeight);
	        txtLength.setText(tmpLength);
	        txtWidth.setText(tmpWidth);
	        txtHeight.setText(tmpHeight);		        			        	
	              
	        // Must run after the order spinner gets its adapter and before the button visibility
	        // below, which is based on PieceNo and PieceCount.
	        SetPieceCount();
	        
	        ccMobileApp appState = ((ccMobileApp)getApplicationContext());	 
	        String Condition_tmp [] = appState.GetConditionList();
	        ArrayAdapter<String> adapter1 = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, Condition_tmp);
	        adapter1.setDropDownViewResource(R.layout.spinner_layout);
	        spnCondition.setAdapter(adapter1);
	        // The stored codes are used as positions, so they must lie within the lists returned
	        // by ccMobileApp.
	        spnCondition.setSelection(Condition);
	        
	        String Exception_tmp [] = appState.GetExceptionList();
	        ArrayAdapter<String> adapter2 = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, Exception_tmp);
	        adapter2.setDropDownViewResource(R.layout.spinner_layout);
	        spnException.setAdapter(adapter2);
	        spnException.setSelection(Exception);
	        
	        db = mOpenHelper.getWritableDatabase();
			Cursor cur = mOpenHelper.GetPackageTypes(db);
		    startManagingCursor(cur);
		    
		    String[] columns = new String[] { "Description" };
			int[] to = new int[] { android.R.id.text1 };

			// Maps each type's Description column onto the spinner text; the cursor stays open
			// because the adapter keeps reading it.
			SimpleCursorAdapter adapter3 = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cur, columns, to);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
			stopManagingCursor(cur);
			spnPackageType.setAdapter(adapter3);
			
	        // For existing packages the stored type is found by matching its description without
	        // regard to case; AddView keeps the first type selected.
	        if (!Type.equalsIgnoreCase("AddView"))
	        {
		    	for (int i = 0;i< spnPackageType.getCount() ; i++)
		    	{
		    		Cursor curid = (Cursor) spnPackageType.getItemAtPosition(i);
			    	startManagingCursor(curid);
			    	String id = curid.getString(curid.getColumnIndex("Description"));
			    	// The loop stops at the first match; if none matches, the spinner stays at
			    	// position 0.
			    	if(id.equalsIgnoreCase(pkname))
			    	{
			    		spnPackageType.setSelection(i,true);
			    		
			    		stopManagingCursor(curid);
			    		break;
			    	}
			    	
		    	}
		    	
	        }
        	// Previous is hidden on the first piece and when no position was found (PieceNo 0).
        	if(PieceNo <=1)
        	{
        		btnPrev.setEnabled(false);
        		btnPrev.setVisibility(View.INVISIBLE);
        	}
        	else if (PieceNo > 1){
        		btnPrev.setEnabled(true);
        		btnPrev.setVisibility(View.VISIBLE);
        	}
        	
        	// Next is hidden on the last piece; AddView hides both buttons again further down.
        	if(PieceNo < PieceCount){
        		btnNext.setEnabled(true);
        		btnNext.setVisibility(View.VISIBLE);
        	}
        	else{
        		btnNext.setEnabled(false);
        		btnNext.setVisibility(View.INVISIBLE);
        	}
        	
        	// DetailView locks every input, outlines the spinners and labels the main button EDIT.
        	if (Type.equalsIgnoreCase("DetailView"))
        	{
        		// change labels and text field properties
        		spnOrderNo.setEnabled(false);
        		spnOrderNo.setBackgroundResource(R.drawable.textoutline);
        		spnPackageType.setEnabled(false);
        		spnPackageType.setBackgroundResource(R.drawable.textoutline);
	        	txtBarcode.setEnabled(false);
	        	txtWeight.setEnabled(false);
	        	txtLength.setEnabled(false);
	        	txtWidth.setEnabled(false);
	        	txtHeight.setEnabled(false);
	        	txtPieceCount.setEnabled(false);
	        	txtPieceCount.setVisibility(View.VISIBLE);
	        	
	        	btnWgAdd.setEnabled(false); 
	     	    btnWgSub.setEnabled(false); 
	     	    btnWAdd.setEnabled(false); 
	     	    btnWSub.setEnabled(false); 
	     	    btnLAdd.setEnabled(false); 
	     	    btnLSub.setEnabled(false); 
	     	    btnHAdd.setEnabled(false); 
	     	    btnHSub.setEnabled(false);
	     	    
	        	btnEditPkg.setText("EDIT");
	        	
	        	spnException.setEnabled(false);
	        	spnException.setBackgroundResource(R.drawable.textoutline);
	        	spnCondition.setEnabled(false);
	        	spnCondition.setBackgroundResource(R.drawable.textoutline);
        	}
        	else if(Type.equalsIgnoreCase("EditView"))
        	{
        		
        		// In EditView the order and type stay fixed; only condition, exception and
        		// possibly the barcode can change.
        		spnOrderNo.setEnabled(false);
        		spnOrderNo.setBackgroundResource(R.drawable.textoutline);
        		spnPackageType.setEnabled(false);
        		spnPackageType.setBackgroundResource(R.drawable.textoutline);
	        	// The barcode field is never focusable, so a tap cannot open the keyboard and
	        	// reaches the click listener, which starts a scan; with scanning on it stays
	        	// enabled only while empty.
	        	if(ScanPackages)
	        	{
	        		txtBarcode.setFocusable(false);
	        		if(txtBarcode.getText().toString().length()<=0)
	        		{
	        			txtBarcode.setEnabled(true);
	        		}
	        		else
	        		{
	        			txtBarcode.setEnabled(false);
	        		}
	        	}
	        	else
	        	{
	        		txtBarcode.setFocusable(false);
		        	txtBarcode.setEnabled(false);
	        	}
	        	
	        	txtWeight.setEnabled(false);
	        	txtLength.setEnabled(false);
	        	txtWidth.setEnabled(false);
	        	txtHeight.setEnabled(false);
	        	
	        	btnWgAdd.setEnabled(false); 
	     	    btnWgSub.setEnabled(false); 
	     	    btnWAdd.setEnabled(false); 
	     	    btnWSub.setEnabled(false); 
	     	    btnLAdd.setEnabled(false); 
	     	    btnLSub.setEnabled(false); 
	     	    btnHAdd.setEnabled(false); 
	     	    btnHSub.setEnabled(false);
	     	    
	        	txtPieceCount.setEnabled(false);
	        	txtPieceCount.setVisibility(View.VISIBLE);
	        	
	        	btnEditPkg.setText("SAVE");
	        	
	        	spnException.setEnabled(true);
	        	spnException.setBackgroundResource(R.drawable.custom_button);
	        	spnCondition.setEnabled(true);
	        	spnCondition.setBackgroundResource(R.drawable.custom_button);
        	}
        	else if (Type.equalsIgnoreCase("AddView"))
        	{
        		btnPrev.setEnabled(false);
        		btnPrev.setVisibility(View.INVISIBLE);        
        		btnNext.setEnabled(false);
        		btnNext.setVisibility(View.INVISIBLE);
        		// The order spinner is enabled only when there is more than one order to pick
        		// from.
        		if (spnOrderNo.getCount() <= 1)
        		{
        			spnOrderNo.setEnabled(false);
        			spnOrderNo.setBackgroundResource(R.drawable.textoutline);
        		}
        		else{
        			spnOrderNo.setEnabled(true);
	        		spnOrderNo.setBackgroundResource(R.drawable.custom_button);
        		}
        		spnPackageType.setEnabled(true);
        		spnPackageType.setBackgroundResource(R.drawable.custom_button);
        		if(ScanPackages)
	        	{
	        		txtBarcode.setFocusable(false);
	        		if(txtBarcode.getText().toString().length()<=0)
	        		{
	        			txtBarcode.setEnabled(true);
	        		}
	        		else
	        		{
	        			txtBarcode.setEnabled(false);
	        		}
	        	}
	        	else
	        	{
	        		txtBarcode.setFocusable(false);
		        	txtBarcode.setEnabled(false);
	        	}
        		
	        	// In AddView the barcode field ends up enabled in every case, while the branch
	        	// above still leaves it non-focusable.
	        	txtBarcode.setEnabled(true);
	        	txtWeight.setEnabled(true);
	        	txtLength.setEnabled(true);
	        	txtWidth.setEnabled(true);
	        	txtHeight.setEnabled(true);
	        	txtPieceCount.setEnabled(false);
	        	txtPieceCount.setVisibility(View.VISIBLE);
	        	
	        	btnWgAdd.setEnabled(true); 
	     	    btnWgSub.setEnabled(true); 
	     	    btnWAdd.setEnabled(true); 
	     	    btnWSub.setEnabled(true); 
	     	    btnLAdd.setEnabled(true); 
	     	    btnLSub.setEnabled(true); 
	     	    btnHAdd.setEnabled(true); 
	     	    btnHSub.setEnabled(true);
	     	    
	        	btnEditPkg.setText("SAVE");
	        	btnEditPkg.setEnabled(true);
	        	
	        	spnException.setEnabled(true);
	        	spnException.setBackgroundResource(R.drawable.custom_button);
	        	spnCondition.setEnabled(true);
	        	spnCondition.setBackgroundResource(R.drawable.custom_button);
        	}        			        		        				      
	    }
        
	    /**
	     * Scales the form to the screen in pixels, taking 20% of each dimension as margin and
	     * sizing labels, fields and buttons as fractions of what remains.
	     */
	    private void OptimizeDisplay()
	    {	    		    	
	        // Resize UI for phones
	    	Log.i(LogTAG,"h:"+String.valueOf(heightpx)+", w:"+String.valueOf(widthpx));
	    	
	    	// With a 480x800 screen the margins are 96 and 160, leaving 384 by 640; labels get 153
	    	// px and fields 230 px by 64 px.
	    	int margin_w = (int) (widthpx * 0.2);
	    	int margin_h = (int) (heightpx * 0.2);
	    	
		    int lbl_width = (int) ((widthpx - margin_w) * 0.40);
		    int lbl_height = heightpx;
		    	
	        int field_w = (int) ((widthpx - margin_w) * 0.60);
	        int field_h = (int) ((heightpx - margin_h) * 0.10);
	    	
	    	int split_field_w = (int) ((widthpx - margin_w) * 0.60);
	    	int split_orig_field_w = (int) ((widthpx - margin_w) * 0.50);
	    	
	    	Resources r = getResources();
	        // 10 dp and 5 dp are converted to pixels for the current density before being used as
	        // margins.
	        int pxMarginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
	        int pxMarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
	        
	        // The order and package type spinners share this one LayoutParams object; later steps
	        // assign p a new object, so these two views keep their sizes.
	        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams (field_w, field_h);
	        p.setMargins(pxMarginLeft, pxMarginRight, pxMarginRight, pxMarginRight);
	        txtOrderlbl.setWidth(lbl_width);
	        spnOrderNo.setLayoutParams (p);	
	        
	        txtPackageTypelbl.setWidth(lbl_width);
	        spnPackageType.setLayoutParams (p);	
	        
	        // The barcode row splits 30/70 instead; on 384 usable pixels that gives a 115 px label
	        // and a 268 px field.
	        lbl_width = (int) ((widthpx - margin_w) * 0.3);		    	
	        txtBarcodelbl.setWidth(lbl_width);
			field_w = (int) ((widthpx - margin_w) * 0.7);
			txtBarcodelbl.getLayoutParams().width=lbl_width;		    			    	
			txtBarcode.getLayoutParams().width = field_w;
		    txtBarcode.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);	

	    	// Condition and exception spinners are each 60% of the usable width, while their
	    	// labels get 50%.
	    	p = new LinearLayout.LayoutParams (split_field_w, field_h);
	        p.setMargins(pxMarginRight, 0, pxMarginRight, 0);
	        p.gravity= Gravity.LEFT;
	        txtConditionlbl.getLayoutParams().width=split_orig_field_w;
	        spnCondition.setLayoutParams (p);
	        
	        p = new LinearLayout.LayoutParams (split_field_w, field_h);
	        p.setMargins(pxMarginRight, 0, pxMarginLeft, 0);
	        p.gravity= Gravity.RIGHT;
	        txtExceptionlbl.getLayoutParams().width=split_orig_field_w;
	        spnException.setLayoutParams (p);
	        
	    	btnEditPkg.setHeight(field_h);
		    btnNext.setHeight(field_h);
		    btnPrev.setHeight(field_h);
		    
		    // Measurement labels get 20% of the usable width and their fields 12%, both 5% of the
		    // usable height; on a 480x800 screen that is 76 px and 46 px by 32 px.
		    field_w = (int) ((widthpx - margin_w) * 0.2);
	        field_h = (int) ((heightpx - margin_h) * 0.05);
	        
	        lbl_width = field_w;
	        lbl_height = heightpx;	
	    	
		    txtWeightlbl.getLayoutParams().width=lbl_width;
			txtWidthlbl.getLayoutParams().width=lbl_width;
			txtLengthlbl.getLayoutParams().width=lbl_width;	    			    	
			txtHeightlbl.getLayoutParams().width=lbl_width;	
			
			field_w = (int) ((widthpx - margin_w) * 0.12);
	        field_h = (int) ((heightpx - margin_h) * 0.05);
	        
			txtWeight.getLayoutParams().width=field_w;
			txtWidth.getLayoutParams().width=field_w;
			txtLength.getLayoutParams().width=field_w;	    			    	
			txtHeight.getLayoutParams().width=field_w;	
	        
	        
	        // All eight plus and minus buttons share this single LayoutParams object, so changing
	        // its size or margins later changes every one of them.
	        p = new LinearLayout.LayoutParams (field_w, field_h);

	        p.setMargins(0, 0, pxMarginRight, 0);
	        btnWgAdd.setLayoutParams (p);
			// These two lines set the same width and height on the shared object again.
			btnWgAdd.getLayoutParams().width=field_w;
	    	btnWgAdd.getLayoutParams().height=field_h;
	        btnWgSub.setLayoutParams (p);
	        btnWAdd.setLayoutParams (p);
	        btnWSub.setLayoutParams (p);
	        btnLAdd.setLayoutParams (p);
	        btnLSub.setLayoutParams (p);
	        btnHAdd.setLayoutParams (p);
	        btnHSub.setLayoutParams (p);
	    }
	    
	    /**
	     * Copies the session values held by ccMobileApp, plus this screen's OrderNo, Type and
	     * PackageID, into the bundle so they can be restored if the activity is recreated.
	     */
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        ccMobileApp appState = ((ccMobileApp)getApplicationContext());	 
	        
	        Log.i(LogTAG,"Saving Instance State Global Varriables");
	        
	    	outState.putString("DriverNo", appState.getDriverNo()); //Call it how we please. We can access this by it's name in onRestoreInstanceState
			outState.putString("PIN", appState.getPIN());
			outState.putString("address", appState.getServerAddress());
			outState.putString("deviceID", appState.getDeviceID());
			outState.putBoolean("allowTransfer", appState.getAllowTransfer());
	    	outState.putBoolean("allowReject",appState.getAllowReject());
	        outState.putFloatArray("lastGPS", appState.getLastGPS());
	        outState.putFloatArray("previousGPS", appState.getPreviousGPS());
	        outState.putString("DriverName", appState.getDriverName());
	        outState.putString("LastSyncTime", appState.getLastSyncTime());
	        // Only the order, mode and package id of this screen are saved; mode, the order list
	        // and unsaved field text are not.
	        outState.putString("OrderNo", OrderNo);
	        outState.putString("Type", Type);
	        outState.putString("PackageID", PackageID);
	        
	        Log.i(LogTAG,"Global Varriables Saved");
	    }
	 
	    /**
	     * Restores app-wide session values that are null and writes the screen's saved order, Type
	     * and PackageID back into the intent extras. Android calls this after onCreate and
	     * onStart, so the onCreate that already ran has read the intent before these writes.
	     */
	    @Override
	    public void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);
	    	ccMobileApp appState = ((ccMobileApp)getApplicationContext());	 
	    	// Get cached values

	    	String tmpLastSyncTime = appState.getLastSyncTime();
	    	String tmpDriverNo = appState.getDriverNo();
	    	String tmpPIN = appState.getPIN();
	    	String tmpAddress = appState.getServerAddress();
	    	String tmpDeviceID = appState.getDeviceID();
	    	float[] tmpLastGPS = appState.getLastGPS();
	    	float[] tmpPreviousGPS = appState.getPreviousGPS();
	    	String tmpDrivername = appState.getDriverName();

        
	        Log.i(LogTAG,"Restoring Instance State Global Varriables");
	        Log.i(LogTAG,"current: " + tmpLastSyncTime + ", " + tmpDriverNo + ", " + tmpAddress + ", " + tmpDeviceID + ", " + tmpDrivername);
			// A value already present in ccMobileApp wins; only a null one is replaced from the
			// bundle.
			if (tmpDriverNo == null)appState.setDriverNo(savedInstanceState.getString("DriverNo"));
			if (tmpPIN == null)appState.setPIN(savedInstanceState.getString("PIN"));
			if (tmpAddress == null)appState.setServerAddress(savedInstanceState.getString("address"));
			if (tmpDeviceID == null)appState.setDeviceID(savedInstanceState.getString("deviceID"));
			// The two permission flags are always overwritten from the bundle, with no null check
			// possible for booleans.
			appState.setAllowReject(savedInstanceState.getBoolean("allowReject"));
			appState.setAllowTransfer(savedInstanceState.getBoolean("allowTransfer"));
			if (tmpLastGPS == null)appState.setLastGPS(savedInstanceState.getFloatArray("lastGPS"));
			if (tmpPreviousGPS == null)appState.setPreviousGPS(savedInstanceState.getFloatArray("previousGPS"));
			if (tmpDrivername == null)appState.setDriverName(savedInstanceState.getString("DriverName"));		
			if (tmpLastSyncTime == null)appState.setLastSyncTime(savedInstanceState.getString("LastSyncTime"));
	
	        Log.i(LogTAG,"Instance State Global Varriables Restored");
	        
	    	tmpLastSyncTime = appState.getLastSyncTime();
	    	tmpDriverNo = appState.getDriverNo();
	    	tmpAddress = appState.getServerAddress();
	    	tmpDeviceID = appState.getDeviceID();
	    	tmpDrivername = appState.getDriverName();
	        
			// Get Previous Page and immediate values
			String tmp = savedInstanceState.getString("OrderNo");
		    // The intent is changed in place, so any later code that reads getIntent() sees the
		    // restored values.
		    this.getIntent().putExtra("OrderNo",tmp);
	        String tmp1 = savedInstanceState.getString("Type");
	        this.getIntent().putExtra("Type",tmp1);
	        // PackageID is copied back unless the saved Type is "NewPackage"; both branches then
	        // write the same log line.
	        if (!savedInstanceState.getString("Type").equalsIgnoreCase("NewPackage"))
	        {
	        	String tmp2 = savedInstanceState.getString("PackageID");
	        	this.getIntent().putExtra("PackageID",tmp2);
		        Log.i(LogTAG,"restored: " + tmp + "," + tmp1 + "," + tmpLastSyncTime + ", " + tmpDriverNo + ", " + tmpAddress + ", " + tmpDeviceID + ", " + tmpDrivername);
	        }else
	        {
		        Log.i(LogTAG,"restored: " + tmp + "," + tmp1 + "," + tmpLastSyncTime + ", " + tmpDriverNo + ", " + tmpAddress + ", " + tmpDeviceID + ", " + tmpDrivername);
	        }
	    }
	    
	    /**
	     * Handles the return from the barcode scanner: a parsed result fills the barcode field and
	     * marks the package scanned, and rotation is unlocked whatever came back.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	    {
	        // parseActivityResult returns null when the request code does not belong to
	        // IntentIntegrator, so other results leave the barcode alone.
	        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (scanResult != null) 
	        {
	          // handle scan result
	        	txtBarcode.setText(scanResult.getContents());
	        	scanned = true;
	        }
	        
	        // Pairs with the lock taken before initiateScan, so the screen can rotate again once
	        // the scanner returns.
	        mUnLockScreenRotation();
	        spnPackageType.requestFocus();
	        
	    }
	    
		/**
		 * Pins the current orientation; any other configuration value leaves the requested
		 * orientation as it was.
		 */
		private void mLockScreenRotation() 
		{
		    // Stop the screen orientation changing during an event
			 Log.i(LogTAG,"Locking Screen Rotation");
			 switch (this.getResources().getConfiguration().orientation) 
			 {
		        case Configuration.ORIENTATION_PORTRAIT:
		        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		            break;
		        case Configuration.ORIENTATION_LANDSCAPE:
		        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            break;
		    }
		}
		
		/**
		 * SCREEN_ORIENTATION_UNSPECIFIED hands the choice of orientation back to the system.
		 */
		private void mUnLockScreenRotation() 
		{
		    // Allow the screen orientation to change again
			 Log.i(LogTAG,"Unlocking Screen Rotation");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		/**
		 * Returns {latitude, longitude} from the last known fix of the best enabled fine-accuracy
		 * provider, or {0, 0} when no fix exists or a step throws. As a side effect it updates
		 * locationManager, provider and both enabled flags.
		 */
		public float[] GetGeoLocation() 
		{
			try{
				Location location = null;
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				try{
					gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
				catch(Exception ex){

				}
				try{
					network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				}
				catch(Exception ex){
					
				}
				
	    		// getBestProvider with enabledOnly true returns null when no matching provider is
	    		// enabled, and GPS is then used as the fallback.
	    		Criteria criteria = new Criteria();
	    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    		provider = locationManager.getBestProvider(criteria, true);
	    		if(provider == null || provider.length()<=0)
	    		{
	    			Log.i(LogTAG,"Unable to Get Best Provider, Setting to GPS");
	    			provider = LocationManager.GPS_PROVIDER;
	    		}
	    		// check permissions and get location
	    		if (checkLocationPermission())
	        	{
	    			// getLastKnownLocation throws SecurityException without location permission,
	    			// so it is called only after the permission check; otherwise location stays
	    			// null.
	    			location = locationManager.getLastKnownLocation(provider);
	        	}
	    		float Lat = 0;
	    		float Lon = 0;
			    
			    try{
				    if (location != null) 
					{
		    		  	System.out.println("Provider " + provider + " has been selected.");
		    		  	Lat = (float) (location.getLatitude());
		    		  	Lon = (float) (location.getLongitude());
		    	  	} 
		    	  	else
		    	  	{
		    	  		Log.i(LogTAG,"Location Not found.");
		    	  	}
			    }
			    catch (Exception ex)
			    {
			    	Log.e(LogTAG,String.valueOf(ex.getMessage()));
			    }
	    		
	    		// The values are cast to float, which keeps about seven significant digits of each
	    		// coordinate.
	    		return new float[]{Lat,Lon};
			}
			catch(Exception ex)
			{
				// Any failure outside the inner handlers, such as in getBestProvider, also ends as
				// {0, 0}.
				return new float[]{0,0};
			}
		}
		
		/**
		 * checkCallingOrSelfPermission grants when either this app or the calling process holds
		 * fine location permission.
		 */
		private boolean checkLocationPermission(){
	       String permission = "android.permission.ACCESS_FINE_LOCATION";
	       int res = this.checkCallingOrSelfPermission(permission);
	             return (res == PackageManager.PERMISSION_GRANTED);    
	    }
	}
