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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import java.util.List;

/**
 * Lists the orders in status 2 (accepted) with a checkbox per row. Checked rows can be picked up
 * together, either directly or through the package list when scanning is on. The header buttons
 * show per-status counts and switch to the other status lists.
 */
public class ccMobileAcceptedOrders extends ListActivity 
			 implements OnItemClickListener {
  // Used for LogCat debugging Messages
	private static final String LogTAG = "ccMobile";
	private CCMobileDBHelper mOpenHelper;
  private SQLiteDatabase db;
  
  private int widthpx = 0;
  private int heightpx = 0;
  private int orderid_w, servicetype_w, pickupco_w, street_w, piece_w, sort_w;

	private ProgressDialog pd;
	
  private int sort = 1;
	private boolean ScanPackages = false;
	private boolean ScanOnPickup = false;
	private boolean ScanOnDelivery = false;
	private boolean disablescanning = false;
	
	boolean[] isChecked;
	
	Button btnUnAcceptedCount_h;
	Button btnAcceptedCount_h;
	Button btnPickedUpCount_h;
	Button btnAcceptAll;
	Button btnAcceptSelected;
	Button btnSettings;
	Button btnReturn;
	Button btnPickUpSelected;
	TextView headerTitle;
	TextView txtPkgs;
	ListView unaccepted_list;
	SimpleCursorAdapter notes;
	private static final int AC_NOTIFICATION_ID = 3;
	private NotificationManager nm;
	
	// Geo Location variables
  private LocationManager locationManager;
  private String provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout is set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ccmobileacceptedlist);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    
    // Allows printing of alert dialog
    final AlertDialog ad = new AlertDialog.Builder(this).create(); 
    
    // Context used for the database connection
    Context context = getApplicationContext();
    
    // clear any previous notifications
    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Removes this screen's notification, id 3, when the list opens.
    nm.cancel(AC_NOTIFICATION_ID);
    
    Display display = getWindowManager().getDefaultDisplay();
    // Get the width/height of the display to calculate the column widths
    try {
    widthpx = display.getWidth();
    heightpx = display.getHeight();
      // Example at 480 px: margin 96, leaving 384. That gives order 115, service 76, sort 153,
      // company 384, street 307 and pieces 76.
      int margin = (int) (widthpx * .20);
      orderid_w = (int) ((widthpx - margin) * .30);
      servicetype_w = (int) ((widthpx - margin) * .20);
      sort_w = (int) ((widthpx - margin) * .40);
      pickupco_w = widthpx - margin;
      street_w = (int) ((widthpx - margin) * .80);
      piece_w = (int) ((widthpx - margin) * .20);
      
    } catch(Exception e) {
      Log.e(LogTAG, e.toString());
      // Zero widths tell getView to skip setWidth.
      widthpx = 0;
      heightpx = 0;
      orderid_w = 0;
      servicetype_w = 0;
      pickupco_w = 0;
      street_w = 0;
      piece_w = 0;
      sort_w = 0;
    }
    
    mOpenHelper = new CCMobileDBHelper(context);
    db = mOpenHelper.getWritableDatabase();

    headerTitle = (TextView) findViewById(R.id.header_title);
    headerTitle.setText("Accepted");
    // Get User Preferences
    SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", 
        MODE_PRIVATE);
    disablescanning = appPrefs.getBoolean("chkDisableScanning", false);
    
    // Get TripSheet Settings
    Cursor c = mOpenHelper.getSettings(db);
    startManagingCursor(c);
    // Only the first settings row is read.
    c.moveToFirst();
    // Scan Packages
    String scanpkgs = c.getString(c.getColumnIndex("ScanPackages"));
    // A flag is true only for "true" or "1", ignoring case. Any other text is false.
    if ((scanpkgs.equalsIgnoreCase("true")) || (scanpkgs.equalsIgnoreCase("1"))) {
        ScanPackages = true;
    } else {
        ScanPackages = false;
    }
    // Scan On Pickup
    String scanpickup = c.getString(c.getColumnIndex("ScanOnPickup"));
    if ((scanpickup.equalsIgnoreCase("true")) || (scanpickup.equalsIgnoreCase("1"))) {
        ScanOnPickup = true;
    } else {
        ScanOnPickup = false;
    }
    // Scan On Delivery
    String scandelivery = c.getString(c.getColumnIndex("ScanOnDelivery"));
    if ((scandelivery.equalsIgnoreCase("true")) || (scandelivery.equalsIgnoreCase("1"))) {
        ScanOnDelivery = true;
    } else {
        ScanOnDelivery = false;
    }
    
    // Get Button Handles
    btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
    btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
    btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);
    btnSettings = (Button) findViewById(R.id.btnSettings);
    
    Drawable imgNC = getResources().getDrawable(R.drawable.ic_box_unaccepted);
    btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(imgNC, null, null, null);
    btnUnAcceptedCount_h.setEnabled(true);
    btnUnAcceptedCount_h.setClickable(true);
    Drawable imgA = getResources().getDrawable(R.drawable.ic_box_accepted_grey);
    btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(imgA, null, null, null);
    btnAcceptedCount_h.setEnabled(false);
    btnAcceptedCount_h.setClickable(false);
    Drawable imgPU = getResources().getDrawable(R.drawable.ic_box_pickedup);
    btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(imgPU, null, null, null);
    btnPickedUpCount_h.setEnabled(true);
    btnPickedUpCount_h.setClickable(true);
    btnReturn = (Button) findViewById(R.id.btnReturn);
    btnPickUpSelected = (Button) findViewById(R.id.btnPickUpSelected);
    
    // Initialize buttons
    btnUnAcceptedCount_h.setText("0");
    btnAcceptedCount_h.setText("0");
    btnPickedUpCount_h.setText("0");
    
    // Counts are filled before the list is built. initCounts finishes the activity when there are
    // no accepted orders.
    initCounts();
    initializeEvents();
    initializeList();
    
    // Pick up the selected orders
	  View.OnClickListener pickedUpSelectedClick = new View.OnClickListener() {
		public void onClick(View v) {

      // Get Current Geo Location Info
      float[] orderloc = GetGeoLocation();
      			
			String[] Orders = null;
			List<String> orders = new ArrayList<String>();

			String orderno;
			int cnt = 0;
			int pickedup = 0;
			
      Cursor cn = notes.getCursor();
      
      // The progress dialog and the rotation lock cover only this collection loop. Both are
      // released before any dialog or activity is started.
      pd = ProgressDialog.show(ccMobileAcceptedOrders.this, "", 
          "Processing. Please wait...", true);
      // Lock Screen Rotation
      mLockScreenRotation();
			// Collect the order numbers of the selected rows
			for (int i = 0; i < isChecked.length; i++) {
                if (isChecked[i] == true) {
                	cn.moveToPosition(i);
                  	orderno = cn.getString(cn.getColumnIndex("OrderNo"));
                  	orders.add(orderno);
                  	cnt += 1;
                }	
            }
			// Dismiss the Progress Dialog
			pd.dismiss();
	         // Unlock Screen Rotation
			mUnLockScreenRotation();
			if (cnt < 1) {
				String res = String.valueOf("Need to select at least 1 order.");
        ad.setTitle("Results");
        ad.setMessage(res);
        ad.setButton("OK", new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int which) { 
             ad.dismiss();                      
          } 
        });
        ad.show();
			} else {
				Orders = orders.toArray(new String[orders.size()]);

        // When scanning applies, the package list activity does the pickup. It gets every selected
        // order in "Orders", with placeholder OrderNo "x", OrderType 2 and Mode "Multi". Both
        // scanning branches send identical extras.
        if (ScanPackages && (!disablescanning)){
        	// Start package list activity in multi mode
        	Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobilePackageList.class);
        	// Pass in the OrderNo, Order Type and the selected orders
        	myIntent.putExtra("OrderNo", "x");
        	myIntent.putExtra("OrderType", 2);
        	myIntent.putExtra("Mode", "Multi");
        	myIntent.putExtra("Orders", Orders);
        	startActivity(myIntent);
        } else if (ScanOnPickup && (!disablescanning)){
        	// Start package list activity in multi mode
        	Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobilePackageList.class);
        	// Pass in the OrderNo, Order Type and the selected orders
        	myIntent.putExtra("OrderNo", "x");
        	myIntent.putExtra("OrderType", 2);
        	myIntent.putExtra("Mode", "Multi");
        	myIntent.putExtra("Orders", Orders);
        	startActivity(myIntent);
        } else {
    			// Set each selected order to Picked Up status
    			for (int i = 0; i < isChecked.length; i++) {
            if (isChecked[i] == true) {
            	cn.moveToPosition(i);
              	orderno = cn.getString(cn.getColumnIndex("OrderNo"));
              	orders.add(orderno);
              	db = mOpenHelper.getWritableDatabase();
                pickedup = pickedup + mOpenHelper.PickUpOrderSingle(db, orderno, orderloc);
            }	
        }
			}
		}

		// In the scanning branches pickedup stays 0, so this dialog appears only after direct
		// pickups.
		if (pickedup > 0) {
			String res = String.valueOf(pickedup) + " Orders Picked Up";
	        ad.setTitle("Results");
	        ad.setMessage(res);
	        ad.setButton("OK", new DialogInterface.OnClickListener() { 
	             public void onClick(DialogInterface dialog, int which) { 
	                 ad.dismiss();                      
	              } 
	        });
	        ad.show();
		}
		// refresh the lists
		initializeList();
		initCounts();
		}
	};
	  
    btnPickUpSelected.setOnClickListener(pickedUpSelectedClick);
	    
	  // Add Unaccepted List
	  View.OnClickListener unAcceptedCountClick = new View.OnClickListener() {
  		  public void onClick(View v) {
  			  Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobileUnacceptedOrders.class);
  			  startActivity(myIntent);
  			  // Finishing here keeps switching between status lists from stacking activities.
  			  ccMobileAcceptedOrders.this.finish();
  		  }
	  };
	    
    btnUnAcceptedCount_h.setOnClickListener(unAcceptedCountClick);    
    
    // Accepted List is already shown, so nothing to do
    View.OnClickListener acceptedCountClick = new View.OnClickListener() {
  	  // This is the list already shown, so the button is disabled and does nothing.
  	  public void onClick(View v) {
  	  }
    };
    
    btnAcceptedCount_h.setOnClickListener(acceptedCountClick);
    // Add Picked Up List
    View.OnClickListener pickedupCountClick = new View.OnClickListener() {
  	  public void onClick(View v) {
  		  Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobilePickedUpOrders.class);
  		  startActivity(myIntent);
  		  ccMobileAcceptedOrders.this.finish();
  	  }
    };
    
    btnPickedUpCount_h.setOnClickListener(pickedupCountClick);
	    
	    // Add Return Button Event
  	View.OnClickListener returnClick = new View.OnClickListener() {
  		public void onClick(View v) {
  			ccMobileAcceptedOrders.this.finish();
  		}
  	};
  	
    btnReturn.setOnClickListener(returnClick);
		    
    View.OnClickListener settingsClick = new View.OnClickListener() {
      public void onClick(View v) {
  			Intent myIntent = new Intent(ccMobileAcceptedOrders.this, UserPrefs.class);
  			startActivity(myIntent);
      }
    };
    
    btnSettings.setOnClickListener(settingsClick);
}
	
	public void onDestroy() {
	  super.onDestroy();
	  // db is reassigned from getWritableDatabase in several places. Only the last handle is
	  // closed here.
	  db.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// onResume also follows onCreate, so the list is built twice on start. Every rebuild
		// clears all checkbox selections.
		initializeList();

    initCounts();
    
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// Only results parsed as a scan are shown.
		if(res != null)
		{
			Toast.makeText(this, "Scan Result: " + res.getContents(), Toast.LENGTH_LONG).show();
		}
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      return true;
  }
  
  /**
   * Counts come from GetOrderCounts rows keyed by OrderStatus: "1" unaccepted, "2" accepted, "4"
   * picked up. Other statuses are ignored. Buttons are reset to "0" first, so a status with no row
   * reads 0.
   */
  public void initCounts() {
    // Initialize buttons
    btnUnAcceptedCount_h.setText("0");
    btnAcceptedCount_h.setText("0");
    btnPickedUpCount_h.setText("0");
    
    // Get an instance of the database
    db = mOpenHelper.getWritableDatabase();
    Cursor c = mOpenHelper.GetOrderCounts(db);
    startManagingCursor(c);
    
    String[] fullCountFromColumns = new String[] {"Count", "OrderStatus"};
    c.moveToFirst();
    while (c.isAfterLast() == false) {
        if (c.getString(c.getColumnIndex("OrderStatus")).equals("1")) {
            btnUnAcceptedCount_h.setText(c.getString(c.getColumnIndex("Count")));
        } else if (c.getString(c.getColumnIndex("OrderStatus")).equals("2")) {
            btnAcceptedCount_h.setText(c.getString(c.getColumnIndex("Count")));
        } else if (c.getString(c.getColumnIndex("OrderStatus")).equals("4")) {
            btnPickedUpCount_h.setText(c.getString(c.getColumnIndex("Count")));
        }  
        c.moveToNext();
    }    
    stopManagingCursor(c);
    c.close();


    // A count of "0" or empty disables the button that opens that list.
    if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals("")) {
            btnUnAcceptedCount_h.setEnabled(false);
    } else {
            btnUnAcceptedCount_h.setEnabled(true);
    }
    
    // With no accepted orders left there is nothing to show, so this activity closes.
    if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals("")) {            
            finish();
    }
    
    if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals("")) {
            btnPickedUpCount_h.setEnabled(false);
    } else {
            btnPickedUpCount_h.setEnabled(true);
    }
  }
  
  /**
   * This rebuilds the adapter from orders in status 2, using the sort field and direction
   * preferences. They are stored as strings and default to "1". A non-numeric value makes parseInt
   * throw. isChecked is resized to the new row count, all false.
   */
  public void initializeList() {
	    
	  // Create Dataset Fields
      String[] fromColumns = new String[] {"OrderNo", "Service", "PickupCompanyName", 
      	"PickupStreet", "PackageCount","SortBy"};
  	  	
      int[] toControlIDs = new int[] {R.id.OrderNo, R.id.ServiceType, R.id.PickupCo, R.id.Street, R.id.PackageCount, R.id.SortBy};
        
      // Get sort preferences

      SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", 
                     MODE_PRIVATE);
      
      // Sort Order
      sort = Integer.parseInt(appPrefs.getString("listPref_a", "1"));
      // Ascending/Descending
      int ord = Integer.parseInt(appPrefs.getString("listord_a", "1")); 
      // Get the accepted orders
      db = mOpenHelper.getWritableDatabase();
      Cursor c = mOpenHelper.cursorSelectOrders(db, 2, sort, ord);
      startManagingCursor(c);
      // used to determine the checkbox behavior
      isChecked = new boolean[c.getCount()];
      for (int i = 0; i < isChecked.length; i++) {
          isChecked[i] = false;
      }
      notes = new OrderAdapter(this, R.layout.activity_ccmobileorderrow, c, fromColumns, toControlIDs);
        
      // Update the display
      setListAdapter(notes);

      
  }
  
  public void initializeEvents() {
	//Setup Events
	  unaccepted_list = getListView();
	  // Rows do not take focus, so item clicks reach the list even though rows contain checkboxes.
	  unaccepted_list.setItemsCanFocus(false);
    // Allow selecting multiple rows
    unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // Handle single click event
    unaccepted_list.setOnItemClickListener(this);
    
    // Handle long click event
    OnItemLongClickListener listener = new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Log.i("ccMobile", "Long Click - pos " + position);
				
				// Returning true consumes the long press, so it does not also count as a click.
				return true;
			}
	};
	unaccepted_list.setOnItemLongClickListener(listener);

  }
  
  /**************************************************************************
   * onListItemClick
   * 
   * Purpose: Handles what happens when the user clics on a row.  The user
   * is launched into the details activity.  The Order No and Order Type
   * are passed to the details activity so that the correct information
   * is displayed.
   * 
   * Passed In: l - ListView
   * 			v - The clicked row view
   * 			position - The position of the click
   * 			id - The id of the clicked row
   *************************************************************************/
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Set up intent
		Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobileOrderDetail.class);
		// Pass in the OrderNo and Order Type (2 = Accepted)
		myIntent.putExtra("OrderNo", String.valueOf(id));
		// The id is the adapter's _id for the row, passed as the OrderNo string.
		myIntent.putExtra("Type", 2);
    startActivity(myIntent);
  }
  
  /**************************************************************************
   * onItemClick
   * 
   * Purpose: Handles what happens when the user clicks on a row.  The user
   * is launched into the details activity.  The Order No and Order Type
   * are passed to the details activity so that the correct information
   * is displayed.
   * 
   * Passed In: parent - The Adapter View
   * 			view - The View
   * 			position - The position of the click
   * 			id - The id of the clicked row
   *************************************************************************/
public void onItemClick(AdapterView<?> parent, View view, 
                            int position, long id) {
    // Set up intent
	  
		Intent myIntent = new Intent(ccMobileAcceptedOrders.this, ccMobileOrderDetail.class);
		// Pass in the OrderNo and Order Type (2 = Accepted)
		myIntent.putExtra("OrderNo", String.valueOf(id));
		// This is the handler registered in initializeEvents; it does the same as onListItemClick.
		myIntent.putExtra("Type", 2);
        startActivity(myIntent);
	}
  
public class OrderAdapter extends SimpleCursorAdapter {
    	 ListActivity context;
    	 Cursor c;
    	  
    	 public OrderAdapter(ListActivity context, int textViewResourceId, Cursor cursor, String[] from, int[] to) {
    	   super(context, textViewResourceId, cursor, from, to);
    	   this.context = context;
    	   this.c = cursor;
    	 }
    	  
    	 public class ViewHolder {
    		 
    	  TextView OrderNo;
    	  CheckBox cb;
    	  TextView ServiceType;
    	  TextView PickupCo;
    	  TextView Street;
    	  TextView PackageCount;
    	  TextView SortBy;
    	 }
    	 
    	 public View getView(final int position, View convertView, ViewGroup parent) {
    	  ViewHolder holder = new ViewHolder();
    	  View row = context.getLayoutInflater().inflate(R.layout.activity_ccmobileorderrow, parent, false);
    	  holder.cb = (CheckBox) row.findViewById(R.id.chkSelected);
    	  holder.OrderNo = (TextView) row.findViewById(R.id.OrderNo);
    	  // Every call inflates a fresh row and ignores convertView, so a checkbox listener bound
    	  // to one position is never reused for another row.
    	  holder.ServiceType = (TextView) row.findViewById(R.id.ServiceType);
    	  holder.PickupCo = (TextView) row.findViewById(R.id.PickupCo);
    	  holder.Street = (TextView) row.findViewById(R.id.Street);
    	  holder.PackageCount = (TextView) row.findViewById(R.id.PackageCount);
    	  holder.SortBy = (TextView) row.findViewById(R.id.SortBy);
    	  row.setTag(holder);
    	  
    	   // Rows are recreated on scroll, so isChecked is the source of truth and is restored
    	   // here. It is set before the listener is attached, so restoring state does not fire the
    	   // callback.
    	   if (isChecked[position]){
    		   holder.cb.setChecked(true);
    	   }
    	   else {
    		   holder.cb.setChecked(false);
    	   }
    	   holder.cb.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {

    		   @Override
    		   public void onCheckedChanged(CompoundButton buttonView,
    		     boolean isChecked) {
    		     if (buttonView.isChecked()) {
    		       ccMobileAcceptedOrders.this.isChecked[position] = true;
    		     } else {
    		       ccMobileAcceptedOrders.this.isChecked[position] = false;
    		     }
    		   }

    		  });
    	  
    	  // This moves the cursor shared with the adapter and with the pickup handler, which
    	  // repositions it itself before each read.
    	  c.moveToPosition(position);
    	  holder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
    	  holder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
    	  holder.PickupCo.setText(c.getString(c.getColumnIndex("PickupCompanyName")));
    	  holder.Street.setText(c.getString(c.getColumnIndex("PickupStreet")));
    	  holder.PackageCount.setText(c.getString(c.getColumnIndex("PackageCount")));
    	  // Get sort field data
    	  if ((sort == 1) || (sort == 4)) {
    	    // Sort field not chosen so just show blank
    	      holder.SortBy.setText("");
    	  } else {
    	    // Get sort field date
    	    Date d = ConvertToDate(c.getString(c.getColumnIndex("SortBy")));
            StringBuilder sb = new StringBuilder();
            if (sort == 2) {
                // Sort is by ready by date
                sb.append("Ready: ");
            } else if (sort == 3) {
                // Sort by del date
                sb.append("Del: ");
            }
            // Append date time to string builder; a date that does not parse is left out
            if (d != null) sb.append(GetShortDate(d)).append(" - ").append(GetTimeAsString(d));
            // Convert string builder to string and set text
            holder.SortBy.setText(sb.toString());
    	  }

    	  // Column widths are applied only when the display measurement in onCreate succeeded.
    	  // Otherwise the layout's own widths stay.
    	  if (widthpx > 0){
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
      
  	// Lock the screen in portrait or landscape orientation
	 private void mLockScreenRotation() {
	      Log.i(LogTAG, "Locking Screen Rotation");
	      // Stop the screen orientation changing during an event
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
	  
	  // Unlock screen in portrait or landscape orientation
	  private void mUnLockScreenRotation() {
              Log.i(LogTAG, "Unlocking Screen Rotation");
	      // Allow the screen to rotate
	      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	  }
	  
		/**************************************************************************
		 * ConvertToDate
		 * Purpose: Converts the incoming string to datetime format
		 * Passed In: dt - Date String (e.g. 2011-01-01 08:00:00) 
		 * Returns: Date - The parsed date/time, or null if it can't be parsed
		 *************************************************************************/
		  private Date ConvertToDate(String dt) {
			// convert date string to time in milliseconds
		    String ds1 = "yyyy-MM-dd HH:mm:ss";
		    // The date is parsed in the default time zone and locale. On failure the error is
		    // logged and null is returned.
		    SimpleDateFormat sdf = new SimpleDateFormat(ds1);
		    Date d = null;
		    try {
		        d = sdf.parse(dt);
		    } catch (ParseException e) {
		        Log.e(LogTAG, String.valueOf(e.getMessage()));
		    }
			return d;
		  }
	      /**************************************************************************
	       * GetShortDate
	       * Purpose: Returns the Month and Day of the incoming date (e.g. 10/30)
	       * Passed In: d - Date
	       *************************************************************************/
	       private String GetShortDate (Date d){
	            // Example: October 30 gives "10/30".
	            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
	            StringBuilder sb = new StringBuilder(dateFormat.format(d));
	            return sb.toString();
	       }
		
	       /**************************************************************************
		* GetTimeAsString
		* Purpose: Takes in a date object and returns
		*          the time as a string
		* Passed In: d			date
		*************************************************************************/
		private String GetTimeAsString(Date d) {
			// Hours run 0 to 23 in local time. 0 gives "12 AM", 12 gives "12 PM", 13 gives "1 PM".
			// Minutes are zero-padded, so 9:05 gives "9:05 AM".
			int hr = d.getHours();
			int min = d.getMinutes();
			String ampm = "AM";
			String strhr = "";
	
			if (hr > 12) {
				ampm = "PM";
				strhr = String.valueOf(hr - 12);
			} else if ((hr == 12) | (hr == 0)) {
				// noon or midnight
			    strhr = "12";
				ampm = (hr == 12) ? "PM" : "AM";
			} else {
				strhr = String.valueOf(hr);
			}
			StringBuilder strtime = new StringBuilder(strhr);
			strtime.append(":");
			if (min < 10) {
				strtime.append("0").append(String.valueOf(min));
			} else {
				strtime.append(String.valueOf(min));
			}
			strtime.append(" ").append(ampm);
			return strtime.toString();
		}
	    
	    /**
	     * Returns {latitude, longitude} as floats. Both are 0 when permission is missing, there is
	     * no last known fix, or any exception occurs.
	     */
	    public float[] GetGeoLocation() {
	        float orderlat = 0;
	        float orderlong = 0;
	        Location location = null;
	        try {
	                // Get location manager instance
	                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	                // Employ criteria for determining provider (gps or network)
	                Criteria criteria = new Criteria();
	                // Passing false may select a provider that is currently disabled. Its last
	                // known fix can then be null or stale.
	                provider = locationManager.getBestProvider(criteria, false);
	                if (checkLocationPermission()) {
	                    location = locationManager.getLastKnownLocation(provider);
	                }
	                // Parse the location
	                if (location != null) {
	        	        Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
	                        orderlat = (float) location.getLatitude();
	                        orderlong = (float) location.getLongitude();
	                } else {
	            	        Log.i(LogTAG, "Location Not Found");
		                System.out.println("Location Not found.");
	                }
	        } catch (Exception e) {
	                // Fall back to no location
	                orderlat = 0;
	                orderlong = 0;
	        }
	        float[] result = new float[2];
			result[0] = orderlat;
			result[1] = orderlong;
	        return result;
	}

    /**
     * Only fine location is checked, so a coarse-only grant returns false and no location is read.
     */
    private boolean checkLocationPermission() {
        String fine_location = "android.permission.ACCESS_FINE_LOCATION";
        int res = this.checkCallingOrSelfPermission(fine_location);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
