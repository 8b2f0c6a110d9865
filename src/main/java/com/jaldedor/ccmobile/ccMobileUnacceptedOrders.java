/*
 * Shows the orders that the database helper selects with status code 1 as a checkable list, and
 * lets the user accept all of them or only the checked ones. onCreate measures the screen to work
 * out column widths, opens the database and wires the header, navigation and accept buttons.
 * onResume rebuilds the list, the selection flags and the status counts. When the status-1 count
 * reaches zero, the activity finishes itself. The isChecked array links the row checkboxes in
 * OrderAdapter to the accept-selected handler. Each accept call passes the device's last known
 * latitude and longitude to the helper.
 */
package com.jaldedor.ccmobile;

import android.Manifest;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ccMobileUnacceptedOrders extends ListActivity implements AdapterView.OnItemClickListener
{
	private NotificationManager nm;
	/**
	 * Id of the notification that is cancelled as soon as this screen opens.
	 */
	private static final int UA_NOTIFICATION_ID = 2;
	private CCMobileDBHelper mOpenHelper;
	private SQLiteDatabase db;
	TextView txtPkgs;
	ListView unaccepted_list;
	Button btnUnAcceptedCount_h;
	Button btnAcceptedCount_h;
	Button btnPickedUpCount_h;
	Button btnAcceptAll;
	Button btnReturn;
	Button btnSettings;
	Button btnAcceptSelected;
	SimpleCursorAdapter notes;
	private LocationManager locationManager;
	private String provider;
	private int widthpx = 0;
	private int heightpx = 0;
	
	/**
	 * Column widths in pixels, computed once in onCreate and applied to each row by OrderAdapter,
	 * but only when widthpx is positive.
	 */
	private int orderid_w=0;
	private int street_w=0;
	private int pickupco_w=0;
	private int servicetype_w=0;
	private int piece_w=0;
	private int sort_w=0;
	
	private final static String LogTAG = "ccMobile";
	private ProgressDialog pd = null;
	/**
	 * Sort mode read from preferences in initializeList; getView also reads it to decide how the
	 * SortBy column is labelled.
	 */
	private int sort=1;
	
	TextView headerTitle;
	
	/**
	 * One selection flag per row of the current list cursor, indexed by list position;
	 * initializeList replaces it whenever the list is rebuilt.
	 */
	boolean[] isChecked ;

	//Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ccmobileunacceptedorderslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the list clears the pending notification with id 2.
		nm.cancel(UA_NOTIFICATION_ID);
		
		// One dialog is shared by both accept buttons; each call to setButton replaces the
		// previous OK listener before the dialog is shown.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		
		final Context appctx = this.getApplicationContext();
		
		Display display = this.getWindowManager().getDefaultDisplay(); 
		// initialize layout widths
		try
		{
			widthpx = display.getWidth();  // deprecated
			heightpx = display.getHeight();  // deprecated
			
			// The side margin takes 20% of the width, and the rest is split by percentages; for
			// example, a width of 480 gives sidewidth 96 and 384 remaining, so orderid 115,
			// servicetype 76, pickupco 384, street 307, piece 76 and sort 153.
			int sidewidth = (int)(widthpx*.20);
			orderid_w = (int)((widthpx-sidewidth)*.30);
			servicetype_w = (int)((widthpx-sidewidth)*.20);
			pickupco_w = widthpx-sidewidth;
			street_w = (int)((widthpx-sidewidth)*.80);
			piece_w = (int)((widthpx-sidewidth)*.20);
			sort_w = (int)((widthpx-sidewidth)*.40);
		}
		catch(Exception ex)
		{
			Log.e(LogTAG, ex.toString());
			// On failure every width is zeroed; because widthpx is 0, getView leaves the layout's
			// own widths untouched.
			widthpx = 0;
			heightpx = 0;
			orderid_w = 0;
			servicetype_w = 0;
			pickupco_w = 0;
			street_w = 0;
			piece_w = 0;
			sort_w = 0;
		}
		
		mOpenHelper = new CCMobileDBHelper(appctx);
		db = mOpenHelper.getWritableDatabase();
		
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("UnAccepted");
			
		btnUnAcceptedCount_h = (Button)findViewById(R.id.btnUnAcceptedCount_h);
		btnAcceptedCount_h = (Button)findViewById(R.id.btnAcceptedCount_h);
		btnPickedUpCount_h = (Button)findViewById(R.id.btnPickedUpCount_h);
		btnSettings = (Button)findViewById(R.id.btnSettings);
		Drawable img1 = getResources().getDrawable(R.drawable.ic_box_unaccepted_grey);
		btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img1, null, null, null);
		btnUnAcceptedCount_h.setEnabled(false);
		btnUnAcceptedCount_h.setClickable(false);
		
		Drawable img2 = getResources().getDrawable(R.drawable.ic_box_accepted);
		btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
		btnAcceptedCount_h.setEnabled(true);
		btnAcceptedCount_h.setClickable(true);
		
		Drawable img3 = getResources().getDrawable(R.drawable.ic_box_pickedup);
		btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(img3, null, null, null);
		btnPickedUpCount_h.setEnabled(true);
		btnPickedUpCount_h.setClickable(true);

		btnAcceptAll = (Button)findViewById(R.id.btnAcceptAll_uo);
		btnReturn = (Button)findViewById(R.id.btnReturn);
		btnAcceptSelected = (Button)findViewById(R.id.btnAcceptSelected);
		
		// Placeholder counts; initCounts, run from onResume, fills in the real values.
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");
		
		// Only the listeners are set here; the adapter and isChecked are first built by
		// initializeList in onResume.
		initializeEvents();

		Log.i(LogTAG, "done");
		
		btnAcceptAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				float[] gps = GetGeoLocation();
				db = mOpenHelper.getWritableDatabase();
				// This query uses fixed sort arguments rather than the user's preferences and
				// accepts every returned row, whatever the checkboxes show.
				Cursor cur = mOpenHelper.cursorSelectOrders(db, 1, 1,1);
				startManagingCursor(cur);
				cur.moveToFirst();
				int t_cnt = 0;
				while(cur.isAfterLast() == false)
				{
					String orderid = cur.getString(cur.getColumnIndex("OrderNo"));
					
					// accept
					db = mOpenHelper.getWritableDatabase();
					// t_cnt adds up the helper's return values, so the message reports what the
					// helper counted, not how many rows were looped over.
					int u = mOpenHelper.AcceptPendingOrderSingle(db, orderid, gps);
					t_cnt = t_cnt + u;
					
					cur.moveToNext();
				}
				stopManagingCursor(cur);
				cur.close();
				

				String msg = String.valueOf(t_cnt)+" Orders Accepted";
				ad.setTitle("Results");
				ad.setMessage(msg);

				// After a bulk accept, OK refreshes the views and then closes this screen.
				ad.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initializeList();
						initCounts();
						ad.dismiss();
						finish();
					}
				});
				
				ad.show();
			}
		});
		
		// Intentionally empty: this screen is the unaccepted view, and onCreate disables the
		// button.
		btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

			}
		});
		
		btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent myIntent = new Intent(ccMobileUnacceptedOrders.this, ccMobileAcceptedOrders.class);
				ccMobileUnacceptedOrders.this.startActivity(myIntent);
				// finish keeps this screen from staying behind the screen it opens.
				finish();
			}
		});
		
		btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent myIntent = new Intent(ccMobileUnacceptedOrders.this, ccMobilePickedUpOrders.class);
				ccMobileUnacceptedOrders.this.startActivity(myIntent);
				finish();
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				finish();
			}
		});
		
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent(ccMobileUnacceptedOrders.this, UserPrefs.class);
				ccMobileUnacceptedOrders.this.startActivity(myIntent);
			}
		});
		

		btnAcceptSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				float[] gps = GetGeoLocation();

				// The adapter's cursor and isChecked were built together in initializeList, so
				// index j refers to the same row in both.
				Cursor c = notes.getCursor();

				// Rotation is locked while the progress dialog is up so that an orientation change
				// does not recreate the activity in the middle of the loop.
				pd = ProgressDialog.show(ccMobileUnacceptedOrders.this, "", "Processing. Please wait...", true);
				mLockScreenRotation();

				int t_cnt = 0;
				int u = 0;
				
				// t_cnt counts checked rows and u adds up the helper's results; for example, three
				// checked rows that each return 1 give t_cnt 3 and u 3.
				for(int j = 0; j < isChecked.length; j++){
					if(isChecked[j]) {
						// selected
						c.moveToPosition(j);
						String orderid = c.getString(c.getColumnIndex("OrderNo"));
						
						// accept
						db = mOpenHelper.getWritableDatabase();
						u = u + mOpenHelper.AcceptPendingOrderSingle(db, orderid, gps);
						t_cnt++;
					}
				}
				
				pd.dismiss();
				mUnLockScreenRotation();
				
				//Printout results of the processes:
				if(t_cnt < 1){
					String msg = String.valueOf("Need to select at least 1 order.");
					ad.setTitle("Results");
					ad.setMessage(msg);
	
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initializeList();
							initCounts();
							ad.dismiss();
						}
					});
					
					ad.show();
				}

				// Unlike accept-all, OK here only refreshes; initCounts still finishes the screen
				// if no status-1 orders remain.
				if(u > 0) {
					String msg = String.valueOf(u)+" Orders Accepted";
					ad.setTitle("Results");
					ad.setMessage(msg);
	
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initializeList();
							initCounts();
							ad.dismiss();
						}
					});
					
					ad.show();
				}
				
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// close db
		db.close();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The list is rebuilt before the counts because initCounts may call finish when the
		// status-1 count is zero.
		initializeList();
		initCounts();
	}

	public void initCounts()
	{
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");

		db = mOpenHelper.getWritableDatabase();
		Cursor cur = mOpenHelper.GetOrderCounts(db);
		startManagingCursor(cur);

		String[] uradioFrom = new String[] { "Count", "OrderStatus" };

		// move to first
		cur.moveToFirst();

		// loop
		while (cur.isAfterLast() == false) {

			// Status codes "1", "2" and "4" are shown on the three header buttons; rows with any
			// other status are ignored, and a status that has no row keeps its "0".
			if (cur.getString(cur.getColumnIndex("OrderStatus")).equals("1")) {
				btnUnAcceptedCount_h.setText(cur.getString(cur.getColumnIndex("Count")));
			}
			else if (cur.getString(cur.getColumnIndex("OrderStatus")).equals("2")) {
				btnAcceptedCount_h.setText(cur.getString(cur.getColumnIndex("Count")));
			}
			else if (cur.getString(cur.getColumnIndex("OrderStatus")).equals("4")) {
				btnPickedUpCount_h.setText(cur.getString(cur.getColumnIndex("Count")));
			}

			// move next
			cur.moveToNext();
		}
		stopManagingCursor(cur);
		cur.close();

		// With no status-1 orders left there is nothing to show, so the screen closes; the
		// non-short-circuit | still evaluates both tests.
		if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals("")) {
			finish();
		}
		
		// The navigation buttons are enabled only when their lists have orders.
		if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals("")) {
			btnAcceptedCount_h.setEnabled(false);
		} else {
			btnAcceptedCount_h.setEnabled(true);
		}
		
		if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals("")) {
			btnPickedUpCount_h.setEnabled(false);
		} else {
			btnPickedUpCount_h.setEnabled(true);
		}
	
	}

	
	//Requeries the unaccepted orders from the database, resets the selection
	//flags and sets the list adapter to reflect these changes
	public void initializeList()
	{
		String[] uradioFrom = new String[] {"OrderNo", "Service", "PickupCompanyName", "PickupStreet", "PackageCount", "SortBy"};
		int[] uradioTo = new int[] { R.id.OrderNo, R.id.ServiceType, R.id.PickupCo, R.id.Street, R.id.PackageCount, R.id.SortBy };

		SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", Context.MODE_PRIVATE); 
		// The list preferences are stored as strings and parsed to ints, with "1" used for both
		// when a preference is unset.
		sort = Integer.parseInt(prefs.getString("listPref_u", "1"));		// default 1
		int sorto = Integer.parseInt(prefs.getString("listord_u", "1"));	// default 1
		
		db = mOpenHelper.getWritableDatabase();
		Cursor inotes = mOpenHelper.cursorSelectOrders(db,1,sort,sorto);
		startManagingCursor(inotes);
		
		// A new array sized to the new cursor clears every earlier selection, so checks do not
		// survive a refresh or an accept.
		isChecked = new boolean[inotes.getCount()];
		for(int i = 0; i < isChecked.length; i++) {
			isChecked[i] = false;
		}
		
		// The adapter shares inotes with isChecked's sizing, which keeps row positions and flag
		// indices aligned.
		notes = new OrderAdapter(this, R.layout.activity_ccmobileorderrow,
				inotes, uradioFrom, uradioTo);

		setListAdapter(notes);
		
	}

	//Sets up the ListView and its click listeners
	public void initializeEvents()
	{
		unaccepted_list = getListView();
		unaccepted_list.setItemsCanFocus(false);
		// Multiple-choice mode lets several rows be marked at once; the actual selection used for
		// accepting comes from the row checkboxes and isChecked.
		unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		unaccepted_list.setOnItemClickListener(this);
		
		// Returning true consumes the long click so it is only logged and does not also go on as a
		// normal item click.
		unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(LogTAG, "Long Click - pos "+position);
				
				return true;
			}
		});
	}

	// Called when item in list is selected
	@Override
	protected void onListItemClick(ListView uaccepted_list, View view, int position, long id)
	{

		Intent myIntent = new Intent(ccMobileUnacceptedOrders.this, ccMobileOrderDetail.class);
		// id is the row id the cursor adapter reports for the clicked row, sent as a string under
		// OrderNo together with Type 1.
		myIntent.putExtra("OrderNo", String.valueOf(id));
		myIntent.putExtra("Type", 1);
		startActivity(myIntent);
	}
	
	/**
	 * Does the same as onListItemClick, so whichever of the two listeners receives the click, the
	 * same detail screen opens.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent myIntent = new Intent(ccMobileUnacceptedOrders.this, ccMobileOrderDetail.class);
		myIntent.putExtra("OrderNo", String.valueOf(id));
		myIntent.putExtra("Type", 1);
		startActivity(myIntent);
	}


	// GPS Provider: returns {latitude, longitude}, or zeros when unavailable
	public float[] GetGeoLocation()
	{
		Location location = null;

		try
		{
			// Get the location manager
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Define the criteria how to select the location provider -> use default
			Criteria criteria = new Criteria();
			// With enabledOnly false the chosen provider may be disabled, in which case
			// getLastKnownLocation can return null and zeros are returned.
			provider = locationManager.getBestProvider(criteria, false);

			// Without ACCESS_FINE_LOCATION, location stays null and the zero fallback applies.
			if(checkLocationPermission()){
                location = locationManager.getLastKnownLocation(provider);
            }

			// Initialize the location fields

			float[] geoLoc = {0.0f, 0.0f};

			if (location != null)
			{
				Log.i(LogTAG, "GPS Provider "+provider+" has been selected.");

				// set data
				geoLoc[0] = (float)location.getLatitude();
				geoLoc[1] = (float)location.getLongitude();
			}
			else
			{
				Log.i(LogTAG, "Location Not Found");
				System.out.println("Location Not found.");
			}

			return geoLoc;
		}
		catch(Exception ex)
		{
			float[] geoLoc = {0.0f, 0.0f};
			return geoLoc;
		}

	}

	
    private boolean checkLocationPermission() {

        // checkCallingOrSelfPermission checks this app's own grant as well as any calling process.
        if(checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

	
	//Locks the screen in its current orientation while orders are being processed
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event

		Log.i(LogTAG, "Locking Screen Rotation");
		
		// Pins the requested orientation to the current one; any other configuration value leaves
		// the requested orientation unchanged.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}        
	}
	
	private void mUnLockScreenRotation() {
		// Allow the screen orientation to change again
		
		Log.i(LogTAG, "Unlocking Screen Rotation");
		
		// UNSPECIFIED hands orientation control back to the system, undoing mLockScreenRotation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Builds each row by hand so that it can add a checkbox backed by isChecked and format the
	 * SortBy column according to the sort mode.
	 */
	public class OrderAdapter extends SimpleCursorAdapter {
		ListActivity context;
		Cursor cur;

		public OrderAdapter(ListActivity context, int layout, Cursor c, String[] from, int[] to){
			super(context, layout, c, from, to);
			this.context = context;
			this.cur = c;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			// A fresh row is inflated on every call instead of reusing convertView, so each row
			// starts with no leftover checkbox listener.
			ViewHolder holder = new ViewHolder();

			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);

			holder.checkBox = (CheckBox) row.findViewById(R.id.chkSelected);
			holder.OrderNo = (TextView) row.findViewById(R.id.OrderNo);
			holder.ServiceType = (TextView) row.findViewById(R.id.ServiceType);
			holder.PickupCo = (TextView) row.findViewById(R.id.PickupCo);
			holder.Street = (TextView) row.findViewById(R.id.Street);
			holder.PackageCount = (TextView) row.findViewById(R.id.PackageCount);
			holder.SortBy = (TextView) row.findViewById(R.id.SortBy);
			row.setTag(holder);

			// The checkbox state is restored before the listener is attached, so this setChecked
			// does not write back into isChecked.
			if(isChecked[position]){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}

			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// The listener writes to the outer activity's isChecked at the captured
					// position, which is what the accept-selected handler reads.
					if(buttonView.isChecked()){
						isChecked[position] = true;
					}else{
						isChecked[position] = false;
					}
				}
			});

			// The cursor is shared, so it must be moved to this row's position before any column
			// is read.
			cur.moveToPosition(position);

			holder.OrderNo.setText(cur.getString(cur.getColumnIndex("OrderNo")));
			holder.ServiceType.setText(cur.getString(cur.getColumnIndex("Service")));
			holder.PickupCo.setText(cur.getString(cur.getColumnIndex("PickupCompanyName")));
			holder.Street.setText(cur.getString(cur.getColumnIndex("PickupStreet")));
			holder.PackageCount.setText(cur.getString(cur.getColumnIndex("PackageCount")));
			// Sort modes 1 and 4 leave the column blank; mode 2 adds the prefix "Ready:", mode 3
			// adds "Del:", and any other mode gets no prefix. If the date cannot be parsed, only
			// the prefix is shown.
			if(sort==1 || sort==4)
			{
				holder.SortBy.setText("");
			}
			else
			{
				Date sorto = ConvertToDate(cur.getString(cur.getColumnIndex("SortBy")));
				StringBuilder tp = new StringBuilder();
				if(sort==2) {
					tp.append("Ready: ");
				} else if(sort==3) {
					tp.append("Del: ");
				}
				if (sorto != null) tp.append(GetShortDate(sorto)).append(" - ").append(GetTimeAsString(sorto));
				holder.SortBy.setText(tp.toString());
			}
			
			// Widths are applied only when measuring the display succeeded in onCreate.
			if(widthpx>0)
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

		public class ViewHolder{
			CheckBox checkBox;
			TextView OrderNo;
			TextView ServiceType;
			TextView PickupCo;
			TextView Street;
			TextView PackageCount;
			TextView SortBy;
		}
	}

	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" text and returns null when parsing fails, which getView treats
	 * as "no date".
	 */
	private Date ConvertToDate(String date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			Date dt = sdf.parse(date);
			return dt;
		}
		catch (ParseException e)
		{
			Log.e(LogTAG, String.valueOf(e.getMessage()));
			return null;
		}
	}

	private String GetShortDate(Date dt)
	{
		// Formats as month/day with two digits each.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		StringBuilder sb = new StringBuilder(sdf.format(dt));
		return sb.toString();
	}
	
	private String GetTimeAsString(Date dt)
	{
		// The deprecated Date getters give the hour (0 to 23) and minute in the default time zone.
		int hour = dt.getHours();
		int minute = dt.getMinutes();
		String ampm = "AM";
		String hour_24 = "";

		// Hours 13 to 23 become 1 to 11 PM, so 14:05 yields "2:05 PM". Hours 1 to 11 stay AM, so
		// 9:07 yields "9:07 AM"; 12 is "12 PM" and 0 is "12 AM".
		if (hour > 12)
		{
			ampm = "PM";
			hour_24 = String.valueOf(hour - 12);
		} 
		else if (hour == 12 | hour == 0)
		{
			ampm = (hour == 12) ? "PM" : "AM";
			hour_24 = "12";
		}
		else
		{
			ampm = "AM";
			hour_24 = String.valueOf(hour);
		}

		// parse minutes
		String m = "";
		// Minutes below 10 are padded, so 7 becomes "07" and the result is always two digits.
		if (minute < 10)
		{
			m = "0" + String.valueOf(minute);
		}
		else
		{
			m = String.valueOf(minute);
		}
		String thisTime = hour_24 + ":" + m + " " + ampm;

		return thisTime;
	}

}
