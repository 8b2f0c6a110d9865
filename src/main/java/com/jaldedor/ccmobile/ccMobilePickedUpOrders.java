/*
 * Shows the orders in status 4 under a "Picked Up" header and lets the driver check several rows
 * and deliver them together. onCreate reads the screen size and the scanning settings, then wires
 * the buttons. initializeList loads the status-4 cursor into OrderAdapter and resets isChecked to
 * one false entry per row. Each row's checkbox writes into isChecked, and the Deliver handler
 * reads it back by position to build the list of order numbers. Those numbers go either to the
 * package list, when scanning applies, or to batch signature capture. initCounts refreshes the
 * three status counters and closes the screen once no picked-up orders remain; onResume repeats
 * both refreshes.
 */
package com.jaldedor.ccmobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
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
import android.view.LayoutInflater;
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
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implementing OnItemClickListener lets initializeEvents register the activity itself, so a plain
 * tap on a row ends up in onItemClick.
 */
public class ccMobilePickedUpOrders extends ListActivity implements AdapterView.OnItemClickListener {

	private static final String LogTAG = "ccMobile";
	private SQLiteDatabase db;
	private CCMobileDBHelper mOpenHelper;
	
	/**
	 * Pixel widths for the row's text views, computed once in onCreate; widthpx stays 0 when that
	 * fails, and OrderAdapter then leaves the layout widths alone.
	 */
	private int orderid_w, servicetype_w, pickupco_w, street_w, piece_w, sort_w, widthpx = 0, heightpx = 0;

	public static final int SIGNATURE_ACTIVITY = 1;
	
	/**
	 * Sort mode from the "listPref_p" preference, read in initializeList; OrderAdapter blanks the
	 * SortBy text for 1 and 4, prefixes "Ready: " for 2 and "Del: " for 3.
	 */
	private int sort = 1;
	
	SimpleCursorAdapter notes;
	
    ListView unaccepted_list;
    TextView headerTitle;
    Button btnUnAcceptedCount_h, btnAcceptedCount_h, btnPickedUpCount_h, btnDeliver, btnReturn, btnSettings;

    /**
     * Filled from the first row of the settings table in onCreate; disablescanning comes from
     * shared preferences and, when true, sends Deliver straight to signature capture.
     */
    private boolean ScanPackages = false;
    private boolean ScanOnPickup = false;
    private boolean ScanOnDelivery = false;
    private boolean disablescanning = false;
    TextView txtPkgs;
    private ProgressDialog pd; 
    /**
     * One flag per cursor row, indexed by list position; initializeList replaces it, so every
     * refresh clears all checks.
     */
    boolean[] isChecked;
	
	// Declaring a Location Manager
	private LocationManager locationManager;
	private String provider;
	
	private	NotificationManager nm;
	private static final int PU_NOTIFICATION_ID = 4;	// Picked Up

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use the custom window title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
		// requestWindowFeature must run before setContentView, and the custom title layout can
		// only be set after it.
		setContentView(R.layout.activity_ccmobilepickeduplist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification with id 4 as soon as this screen opens.
		nm.cancel(PU_NOTIFICATION_ID);

		// One dialog instance is reused by every Deliver click that finds nothing selected.
		final AlertDialog ad=new AlertDialog.Builder(this).create();

		final Context theApp = this.getApplicationContext();
		
		// Column widths from the screen width
		Display display 		= getWindowManager().getDefaultDisplay();  
		
		try {
			widthpx         = display.getWidth();  
			heightpx        = display.getHeight();
			// Part of the width kept outside the text columns
			int reserved_w	= (int)(widthpx * 0.2);
			orderid_w		= (int)((widthpx-reserved_w)*0.3);
			servicetype_w	= (int)((widthpx-reserved_w)*0.2);
			pickupco_w		= widthpx-reserved_w;
			sort_w			= (int)((widthpx-reserved_w)*0.4);
			street_w		= (int)((widthpx-reserved_w)*0.8);
			piece_w			= (int)((widthpx-reserved_w)*0.2);
		}
		catch (Exception e) {
			// Any failure zeroes every width, and the widthpx > 0 test in OrderAdapter then skips
			// setWidth.
			Log.e(LogTAG, e.toString());
			widthpx			= 0;
			heightpx		= 0;
			orderid_w		= 0;
			servicetype_w	= 0;
			pickupco_w		= 0;
			street_w		= 0;
			piece_w			= 0;
			sort_w			= 0;
		}
		
		mOpenHelper = new CCMobileDBHelper(theApp);
    	// The same helper is asked again for a writable database in initCounts and initializeList,
    	// which overwrite this field; onDestroy closes whatever db holds last.
    	db = mOpenHelper.getWritableDatabase();

        headerTitle			= (TextView) findViewById(R.id.header_title);
        headerTitle.setText("Picked Up");
   
		//Get settings
    	SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", Context.MODE_PRIVATE);
    	disablescanning = prefs.getBoolean("chkDisableScanning", false);
        
        String strScan, strPkgs, strOD;
        
        //Get settings
        Cursor settings = mOpenHelper.getSettings(db);
        startManagingCursor(settings);
        // Only the first settings row is read; each flag is true when its text is "true" or "1"
        // ignoring case, so "TRUE" gives true and "0" or "yes" gives false.
        settings.moveToFirst();
        strScan = settings.getString(settings.getColumnIndex("ScanPackages"));
        if((strScan.equalsIgnoreCase("true") || (strScan.equalsIgnoreCase("1"))))
        	ScanPackages = true;
        else
        	ScanPackages = false;
        
        strPkgs = settings.getString(settings.getColumnIndex("ScanOnPickup"));
        if((strPkgs.equalsIgnoreCase("true") || (strPkgs.equalsIgnoreCase("1"))))
        	ScanOnPickup = true;
        else
        	ScanOnPickup = false;
        strOD = settings.getString(settings.getColumnIndex("ScanOnDelivery"));
        if((strOD.equalsIgnoreCase("true") || (strOD.equalsIgnoreCase("1"))))
        	ScanOnDelivery = true;
        else
        	ScanOnDelivery = false;
        
        btnUnAcceptedCount_h 	= (Button) findViewById(R.id.btnUnAcceptedCount_h);
        btnAcceptedCount_h 		= (Button) findViewById(R.id.btnAcceptedCount_h);
        btnPickedUpCount_h 		= (Button) findViewById(R.id.btnPickedUpCount_h);
        btnSettings				= (Button) findViewById(R.id.btnSettings);
        
        Drawable d = getResources().getDrawable(R.drawable.ic_box_unaccepted);
        btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        btnUnAcceptedCount_h.setEnabled(true);
        btnUnAcceptedCount_h.setClickable(true);
        d = getResources().getDrawable(R.drawable.ic_box_accepted);
        btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        btnAcceptedCount_h.setEnabled(true);
        btnAcceptedCount_h.setClickable(true);
        d = getResources().getDrawable(R.drawable.ic_box_pickedup_grey);
        btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        btnPickedUpCount_h.setEnabled(false);
        btnPickedUpCount_h.setClickable(false);
    	
        btnReturn			= (Button) findViewById(R.id.btnReturn);
        btnDeliver			= (Button) findViewById(R.id.btnDeliver);
        
        // Placeholders; initCounts overwrites them right away with the stored counts.
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        // initCounts can call finish() here when no picked-up orders exist, but onCreate still
        // runs to the end and registers every listener.
        initCounts();
        
        initializeEvents();
        // Must run before any Deliver click, because the handler reads notes and isChecked, which
        // only this call creates.
        initializeList();

        //Deliver Button
        btnDeliver = (Button) findViewById(R.id.btnDeliver);
        btnDeliver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
                // The location is taken at click time, but only the signature-capture branch
                // passes it on.
                float[] loc = GetGeoLocation();
            	
        		// Collect the order numbers of the checked rows
        		ArrayList<String> selected = new ArrayList<String>();
        		Cursor cursor = notes.getCursor();
        		int rwCount = 0;
        		// Relies on isChecked having the same length as the adapter's cursor;
        		// initializeList creates both from the same query.
        		for (int i = 0; i < isChecked.length; i++) {
        	    		if (isChecked[i])  {
        	    			cursor.moveToPosition(i);
        	    			selected.add(cursor.getString(cursor.getColumnIndex("OrderNo")));
        	    			++rwCount;
        	    		}
        		}
     	
	        	if (rwCount < 1) {

	        		String Results="Need to select at least 1 order.";
	        		ad.setTitle("Results");  
	        		
	        		// set dialog message 
	    		    ad.setMessage(Results); 
	    		    // Re-registering the button on each click replaces the previous listener, so
	    		    // only one dismiss handler is ever attached.
	    		    ad.setButton("OK", new DialogInterface.OnClickListener() { 
	    		    	public void onClick(DialogInterface dialog, int which) { 
	    		    		ad.dismiss();
	    		    		return; 
	    	    		}
	    		    });
	    		    
	    		    ad.show();
	    		    
				}
	        	else {
	        		
	        		String[] arr = selected.toArray(new String[selected.size()]);

	    			// ScanPackages is tested first and ScanOnDelivery second; both start the same
	    			// package-list screen, with "x" as OrderNo and the real order numbers in
	    			// "Orders".
	    			if (ScanPackages && !disablescanning) {
						// OpenPackageList
		        		Intent pl = new Intent(ccMobilePickedUpOrders.this, ccMobilePackageList.class);
		        		pl.putExtra("OrderNo", "x");
		        		pl.putExtra("OrderType", 4);
		        		pl.putExtra("Mode", "Multi");
		        		pl.putExtra("Orders", arr);
		        		
		        		startActivity(pl);
	        		}
	        		else if (ScanOnDelivery && !disablescanning) {
						// OpenPackageList
		        		Intent pl = new Intent(ccMobilePickedUpOrders.this, ccMobilePackageList.class);
		        		pl.putExtra("OrderNo", "x");
		        		pl.putExtra("OrderType", 4);
		        		pl.putExtra("Mode", "Multi");
		        		pl.putExtra("Orders", arr);
		        		
		        		startActivity(pl);
	        		}
	    			else {
	    				
	    				// OpenSignatureCapture
	    				Intent myIntent = new Intent(ccMobilePickedUpOrders.this, CaptureSignatureBatch.class);
	    				myIntent.putExtra("OrderList", arr);
	    				myIntent.putExtra("loc", loc);
						// Started with SIGNATURE_ACTIVITY as request code; onActivityResult does
						// not test the code and hands every result to the barcode parser.
						startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
	    				
	    			}

	        	}

                // Runs straight after the next screen is launched, clearing all checks; onResume
                // refreshes again when the user comes back.
                initializeList();
                initCounts();
            }
        });
        
        //Counts Button
        btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// Switches to the unaccepted list and finishes this one, so Back will not return
            	// here.
            	Intent upl = new Intent(ccMobilePickedUpOrders.this, ccMobileUnacceptedOrders.class);
            	startActivity(upl);
            	finish();
            }
        });
        
        btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	Intent apl = new Intent(ccMobilePickedUpOrders.this, ccMobileAcceptedOrders.class);
            	startActivity(apl);
            	finish();
            }
        });
        
        // The picked-up button is this screen's own and is disabled in onCreate, so its listener
        // does nothing.
        btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        //Return Button
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	finish();
            }
        });
        
        //Settings Button
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	Intent upl = new Intent(ccMobilePickedUpOrders.this, UserPrefs.class);
            	startActivity(upl);
            }
        });

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Db Cleanup
		db.close();
	}
    
	@Override
    public void onResume() {
        super.onResume();

        // Also runs on first launch right after onCreate, so the list and counts are built twice
        // at start.
        initializeList();
        initCounts();
                
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The ZXing helper returns null for request codes other than its scan request, so only
		// scan results produce the toast.
		IntentResult scanResult =
				IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);  
		if (scanResult != null) {
			Toast toast = Toast.makeText(this,
					"Scan Result: " + scanResult.getContents(),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Resets the three counters to "0", then fills them from one row per order status returned by
	 * GetOrderCounts.
	 */
	public void initCounts()
	{
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

		db = mOpenHelper.getWritableDatabase();
		Cursor cursor = mOpenHelper.GetOrderCounts(db);
		
		startManagingCursor(cursor);
		
		String[] from = new String[]{"Count", "OrderStatus"};
		
        //Get count of orders in each status
        // loop
        //  if status = 1 then btnUnAcceptedCount_h.setText
        //  if status = 2 then btnAcceptedCount_h.setText
        //  if status = 4 then btnPickedUpCount_h.setText
        
		// Ensure we're on the first record
		cursor.moveToFirst();
        	
	    // For each item in the record set
		while (!cursor.isAfterLast()) {

			// Statuses are compared as text: "1" unaccepted, "2" accepted, "4" picked up; other
			// statuses are ignored, and a status with no row keeps its "0".
			if (cursor.getString(cursor.getColumnIndex("OrderStatus")).equals("1"))
			{
				btnUnAcceptedCount_h.setText(cursor.getString(cursor.getColumnIndex("Count")));
			}
			else if (cursor.getString(cursor.getColumnIndex("OrderStatus")).equals("2"))
			{
				btnAcceptedCount_h.setText(cursor.getString(cursor.getColumnIndex("Count")));
			}
			else if (cursor.getString(cursor.getColumnIndex("OrderStatus")).equals("4"))
			{
				btnPickedUpCount_h.setText(cursor.getString(cursor.getColumnIndex("Count")));
			}

			// Move cursor to next row
			cursor.moveToNext();
        }
        
		// Releasing the cursor from activity management before closing it stops the activity from
		// trying to requery a closed cursor later.
		stopManagingCursor(cursor);
		cursor.close();
		
        // The single | evaluates both tests; a counter reading "0" or empty disables its button so
        // the user cannot open an empty list.
        if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals(""))
        {
        	btnUnAcceptedCount_h.setEnabled(false);
        }
        else
        {
        	btnUnAcceptedCount_h.setEnabled(true);
        }
        
        if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals(""))
        {
        	btnAcceptedCount_h.setEnabled(false);
        }
        else
        {
        	btnAcceptedCount_h.setEnabled(true);
        }
        
        // With no picked-up orders left this screen closes itself, including when onResume runs
        // after the last order has been delivered.
        if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals(""))
        {
	        finish();

        }

	}
	
	/**
	 * Rebuilds the status-4 list with the current sort preferences and a fresh, all-unchecked
	 * selection array.
	 */
	public void initializeList()
	{
		// Create the array list of orders
		String[] fromColumns = new String[] {"OrderNo", "Service", "DeliveryCompanyName", "DeliveryStreet",
                "PackageCount", "SortBy"};
        int[] toViews        = new int[]    {R.id.OrderNo, R.id.ServiceType, R.id.PickupCo, R.id.Street,
                R.id.PackageCount, R.id.SortBy};
           
		//Init sort
    	SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", Context.MODE_PRIVATE);
        // Both preferences are stored as text and parsed here; a non-numeric value would throw
        // NumberFormatException, and a missing one defaults to 1.
        sort = Integer.parseInt(prefs.getString("listPref_p", "1"));
        int sortord = Integer.parseInt(prefs.getString("listord_p", "1"));
        
        db = mOpenHelper.getWritableDatabase();
		// 4 selects picked-up orders; sort picks the ordering field and sortord the direction, as
		// interpreted by the helper.
		Cursor cursor = mOpenHelper.cursorSelectOrders(db, 4, sort, sortord);
		startManagingCursor(cursor);
		
		//cb check list
        isChecked = new boolean[cursor.getCount()];
        for (int i = 0; i < isChecked.length; i++) {
            isChecked[i] = false;
        };
		
		// A new adapter and cursor are made on each call; earlier cursors stay under activity
		// management.
		notes= new OrderAdapter(this, R.layout.activity_ccmobileorderrow, cursor, fromColumns, toViews);
        
        setListAdapter(notes);        
	}
	
	public void initializeEvents()
	{
        unaccepted_list = getListView();
        unaccepted_list.setItemsCanFocus(false);
        // Multiple choice mode is set, but the selection that Deliver uses is kept in isChecked
        // through the row checkboxes.
        unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        unaccepted_list.setOnItemClickListener(this);
        
        unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	Log.i(LogTAG, "Long Click - pos " + position);
                // Returning true consumes the long press, so it only logs and does not also fire
                // onItemClick.
                return true;
            }
        });
 		
	}

	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		Intent order = new Intent(ccMobilePickedUpOrders.this, ccMobileOrderDetail.class);
		// id is the adapter's row id, which SimpleCursorAdapter takes from the cursor's _id
		// column; it is passed as the "OrderNo" text together with type 4.
		order.putExtra("OrderNo", (String.valueOf(id)));
		order.putExtra("Type", 4);
		startActivity(order);
		
	}

	/**
	 * Returns {latitude, longitude} as floats; both are 0 when the permission is missing, no last
	 * location is known, or any exception is raised.
	 */
	public float[] GetGeoLocation() {
		Location location = null;
		float lat = 0, lng = 0;

		try {

			// Getting LocationManager object from System Service LOCATION_SERVICE
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Creating a criteria object to retrieve provider
			Criteria criteria = new Criteria();

			// Getting the name of the best provider
			provider = locationManager.getBestProvider(criteria, false);

			// Getting Current Location
			if (checkLocationPermission()) {
				// Returns the cached last fix, which can be old; the provider chosen above may be
				// disabled, since getBestProvider was called with enabledOnly false.
				location = locationManager.getLastKnownLocation(provider);
			}

			if (location != null) {
				Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
				lat = (float) location.getLatitude();
				lng = (float) location.getLongitude();
				;
			} else {
				Log.i(LogTAG, "Location Not Found");
				System.out.println("Location Not found.");
			}

			// Creating float array for the location details
			float [] intLoc=new float[2];

			intLoc[0]=lat;
			intLoc[1]=lng;

			return intLoc;

		}
		catch (Exception e)
		{

			// Creating float array for the location details
			float[] intLoc = new float[2];

			intLoc[0] = 0;
			intLoc[1] = 0;

			return intLoc;
		}
	}

	private boolean checkLocationPermission()
	{
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		// Grants held by the calling process count as well as this app's own.
		int res = this.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private void mLockScreenRotation() {
	    // Stop the screen orientation changing during an event
	    Log.i(LogTAG, "Locking Screen Rotation");
	    // Pins the orientation to the current one; the landscape case falls through into default,
	    // which only breaks, so the result is the same.
	    switch (getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    default:
	        break;
	    }
	}  
	
	//unlock screen orientation
	private void mUnLockScreenRotation(){
	     Log.i(LogTAG, "Unlocking Screen Rotation");
	     // UNSPECIFIED lets the system choose the orientation again.
	     this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	
	/**
	 * Parses with the device's default time zone; String.valueOf keeps the log call from failing
	 * when the exception carries no message.
	 */
	private Date ConvertToDate(String Date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Date d = null;
        try {
            d = sdf.parse(Date);
        } catch (ParseException e) {
        	Log.e(LogTAG, String.valueOf(e.getMessage()));
        }
        
        return d;
        
	}	
	
	private String GetShortDate(Date d)
	{
        // Two-digit month, then a slash, then a two-digit day.
        SimpleDateFormat s = new SimpleDateFormat("MM/dd");
        StringBuilder timeString = new StringBuilder(s.format(d));
        return timeString.toString();
	}
	
	/**
	 * Converts to 12-hour text from the deprecated Date getters: 13:07 gives "1:07 PM", 12:30
	 * gives "12:30 PM", 0:05 gives "12:05 AM" and 9:45 gives "9:45 AM".
	 */
	private String GetTimeAsString(Date d)
	{
        int hours = d.getHours();
        int minutes = d.getMinutes();
        String AMPM = "";
        String sHour = "";
        
        if (hours > 12) { AMPM = "PM"; sHour = String.valueOf(hours - 12); }
        else if (hours == 12) { AMPM = "PM"; sHour = "12"; }
        else if (hours == 0) { AMPM = "AM"; sHour = "12"; }
        else {AMPM = "AM"; sHour = String.valueOf(hours);};
        
        StringBuilder timeString;
        timeString = new StringBuilder().append(sHour).append(':')
        .append(minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes)).append(" ").append(AMPM);
        return timeString.toString();
	}
	
	
  /**
   * Binds rows by hand rather than through SimpleCursorAdapter's own binding, and adds the
   * checkbox that feeds the outer isChecked array.
   */
  public class OrderAdapter extends SimpleCursorAdapter {
    ListActivity context;
    Cursor cursor;

    public OrderAdapter(ListActivity context, int layout, Cursor cursor, String[] from, int[] to) {
      super(context, layout, cursor, from, to);
      this.context = context;  
      // Keeps the cursor given at construction; getView reads every row through this reference.
      this.cursor = cursor;
    }

    public class ViewHolder {
      CheckBox cb;
      TextView OrderNo;
      TextView ServiceType;
      TextView PickupCo;
      TextView Street;
      TextView PackageCount;
      TextView SortBy;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A fresh row is inflated on each call and convertView is ignored, so the holder set as tag
      // is never read back and every row starts from isChecked.
      ViewHolder holder = new ViewHolder();
      
      LayoutInflater inflater = context.getLayoutInflater();
      View row = inflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);
      
      holder.cb						= (CheckBox)row.findViewById(R.id.chkSelected);

      holder.OrderNo 				= (TextView) row.findViewById(R.id.OrderNo);
      holder.ServiceType 			= (TextView) row.findViewById(R.id.ServiceType);
      holder.PickupCo				= (TextView) row.findViewById(R.id.PickupCo);
      holder.Street					= (TextView) row.findViewById(R.id.Street);
      holder.PackageCount  			= (TextView) row.findViewById(R.id.PackageCount);
      holder.SortBy  				= (TextView) row.findViewById(R.id.SortBy);

      row.setTag(holder);
      // The checked state is restored before the listener is attached, so this setChecked call
      // cannot write back into the array.
      if (isChecked[position]) {
          holder.cb.setChecked(true);
      } else {
          holder.cb.setChecked(false);
      }

      // The listener keeps the final position of its row and writes into the activity's array
      // through the qualified name, because the isChecked parameter shadows the field.
      holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton chkSelected, boolean isChecked) {
              if (chkSelected.isChecked()) {
                  ccMobilePickedUpOrders.this.isChecked[position] = true;
              } else {
            	  ccMobilePickedUpOrders.this.isChecked[position] = false;
              }
          }
      });

      // The adapter's single cursor is moved to this row before any of its columns are read.
      cursor.moveToPosition(position);
      
      holder.OrderNo.setText(cursor.getString(cursor.getColumnIndex("OrderNo")));
      holder.ServiceType.setText(cursor.getString(cursor.getColumnIndex("Service")));
      holder.PickupCo.setText(cursor.getString(cursor.getColumnIndex("DeliveryCompanyName")));
      holder.Street.setText(cursor.getString(cursor.getColumnIndex("DeliveryStreet")));
      holder.PackageCount.setText(cursor.getString(cursor.getColumnIndex("PackageCount")));
      
      // Modes 1 and 4 show no date line.
      if (sort == 1 || sort == 4)
      {
    	  holder.SortBy.setText("");
      }
      else
      {
    	  // SortBy must hold "yyyy-MM-dd HH:mm:ss"; ConvertToDate returns null when it doesn't
    	  // parse, and the date is then left out.
    	  Date d = ConvertToDate(cursor.getString(cursor.getColumnIndex("SortBy")));
    	  StringBuilder timeString = new StringBuilder();
    	  if (sort == 2) {timeString = timeString.append("Ready: ");} 
    	  else if (sort == 3) {timeString = timeString.append("Del: ");};
    	  // When the SortBy text does not parse, only the prefix remains, for example "Ready: ",
    	  // or an empty string outside modes 2 and 3.
    	  if (d != null) {
    	      timeString.append(GetShortDate(d));
    	      timeString.append(" - ");
    	      timeString.append(GetTimeAsString(d));
    	  }
    	  
    	  holder.SortBy.setText(timeString.toString());
      }

      //Set the row height/widths
      if (widthpx > 0)
      { 
    	  holder.OrderNo.setWidth(orderid_w);
    	  holder.ServiceType.setWidth(servicetype_w); 
    	  holder.PickupCo.setWidth(pickupco_w); 
    	  holder.Street.setWidth(street_w);
    	  holder.PackageCount.setWidth(piece_w);
    	  holder.SortBy.setWidth(sort_w);
      }
      
      return row;
    }
  }
	
}
