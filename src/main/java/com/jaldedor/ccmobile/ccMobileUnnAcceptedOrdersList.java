/*
 * Android list screen that shows the orders returned by the helper's status-1 query, each row with
 * a checkbox, and accepts either every such order or only the checked ones. Each acceptance is
 * recorded together with the device's last known coordinates. Header buttons show per-status
 * counts and switch to the accepted and picked-up screens. The isChecked array is shared by the
 * adapter and the accept-selected handler, and it is indexed by cursor position. It is rebuilt
 * with every check cleared each time initializeList runs, which happens in onCreate, in onResume
 * and after accepting.
 */
package com.jaldedor.ccmobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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

/**
 * Row clicks can arrive through both onListItemClick and the registered onItemClick, and both open
 * the same detail screen.
 */
public class ccMobileUnnAcceptedOrdersList extends ListActivity implements AdapterView.OnItemClickListener {
	
	private static final String LogTAG = "ccMobile";
	private SQLiteDatabase db;
	private CCMobileDBHelper mOpenHelper;
	
	/**
	 * Column widths in pixels are computed once in onCreate, and a zero here tells getView to
	 * leave the layout's own widths alone.
	 */
	private int widthpx = 0;
	private int heightpx = 0;
	private int orderid_w = 0;
	private int servicetype_w = 0;
	private int pickupco_w = 0;
	private int street_w = 0;
	private int piece_w = 0;
	private ProgressDialog pd;
	
	TextView headerTitle;
	Button btnReturn, btnAcceptedCount_h, btnPickedUpCount_h, btnAcceptAll, btnUnAcceptedCount_h, btnAcceptSelected;
	
	SimpleCursorAdapter notes;
	ListView unaccepted_list;
	TextView txtPkgs;
	
	/**
	 * Holds one flag per row of the current list cursor, indexed by cursor position, so its length
	 * always equals that cursor's row count.
	 */
	boolean[] isChecked;
	private LocationManager locationManager;
	private String provider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ccmobileunacceptedorderslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		
		Context mContext = this.getApplicationContext();
		Display display = getWindowManager().getDefaultDisplay();
		
		try {
			widthpx = display.getWidth();
			heightpx = display.getHeight();
			// The bottom 20% of the width is reserved, and the rest is split by fraction, e.g. 480
			// px wide gives pad 96 and 384 remaining, so order 115, service 76, company 153,
			// street 307 and pieces 76.
			int pad = (int) (widthpx * 0.20);
			orderid_w = (int) ((widthpx - pad) * 0.30);
			servicetype_w = (int) ((widthpx - pad) * 0.20);
			pickupco_w = (int) ((widthpx - pad) * 0.40);
			street_w = (int) ((widthpx - pad) * 0.80);
			piece_w = (int) ((widthpx - pad) * 0.20);
		} catch (Exception e) {
			// If anything fails, every width falls back to zero so rows keep their layout sizes.
			Log.e(LogTAG, e.toString());
			widthpx = 0;
			heightpx = 0;
			orderid_w = 0;
			servicetype_w = 0;
			pickupco_w = 0;
			street_w = 0;
			piece_w = 0;
			
		}
		
		// Built on the application context; the database obtained here is closed in onDestroy.
		mOpenHelper = new CCMobileDBHelper(mContext);
        db = mOpenHelper.getWritableDatabase();

		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("UnAccepted");
		
		btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
		btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
		btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);
		
		Resources res = getResources(); 
		Drawable drawable = res.getDrawable(R.drawable.ic_box_unaccepted_grey);
		btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );
		// This screen is the unaccepted view, so its own header button is greyed and inert, and
		// its click listener below does nothing.
		btnUnAcceptedCount_h.setEnabled(false);
		btnUnAcceptedCount_h.setClickable(false);
		drawable = res.getDrawable(R.drawable.ic_box_accepted);
		btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );
		drawable = res.getDrawable(R.drawable.ic_box_pickedup);
		btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );
		
		btnAcceptAll = (Button) findViewById(R.id.btnAcceptAll_uo);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnAcceptSelected = (Button) findViewById(R.id.btnAcceptSelected);
		
		// These are placeholders until initCounts replaces them from the database.
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");
		
		/* Load Order Counts */
		initCounts();
		
		/*	UI Defined Events */
		initializeEvents();
		
		/*	Show Available Orders */
		initializeList();
		
		// Fetches the location once and reuses it for every order in the loop. Each row's return
		// value from AcceptPendingOrderSingle is summed as the accepted count.
		btnAcceptAll.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				float[] geoCoords = GetGeoLocation();
				
				// Get All Unaccepted Orders
				db = mOpenHelper.getWritableDatabase();
				Cursor c = mOpenHelper.cursorSelectOrders(db, 1, 1, 1);
				startManagingCursor(c);
				c.moveToFirst();
				int pCount = 0;
				
				while (c.isAfterLast() == false)
				{
					String OrderNo = c.getString(c.getColumnIndex("OrderNo"));
					db = mOpenHelper.getWritableDatabase();
					int success = mOpenHelper.AcceptPendingOrderSingle(db, OrderNo, geoCoords);
					pCount += success;
					
					c.moveToNext();
				}
				
				stopManagingCursor(c);
				c.close();
				// E.g. three rows whose calls return 1, 1 and 0 give "2 Orders Accepted"; pressing
				// OK closes the screen, so no list refresh is needed here.
				String message = String.valueOf(pCount)+ " Orders Accepted";
				ad.setTitle("Results");
				ad.setMessage(message);
				ad.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						ad.dismiss();
						// Close Current Page once the results are seen
						finish();
					}
				});
				ad.show();
			}
		});
		
		btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
			}
		});

		btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Each header navigation starts the other screen and finishes this one, so back
				// does not return here.
				Intent intent = new Intent(ccMobileUnnAcceptedOrdersList.this, ccMobileAcceptedOrders.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(ccMobileUnnAcceptedOrdersList.this, ccMobilePickedUpOrders.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});


		btnAcceptSelected.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Uses the adapter's own cursor so index i lines up with the row positions stored
				// in isChecked.
				float[] geoCoords = GetGeoLocation();
				// Get All Selected Orders
				Cursor c = notes.getCursor();
				
				// The loop runs on the UI thread; rotation is locked while the progress dialog is
				// up and released once the loop ends.
				pd = ProgressDialog.show(ccMobileUnnAcceptedOrdersList.this, "", "Processing. Please wait...", true);
				mLockScreenRotation();
				
				int OrderProcessed = 0;
				int pCount = 0;
				
				for(int i=0; i<isChecked.length; i++) 
				{
					if(isChecked[i])
					{
						c.moveToPosition(i);
						String OrderNo = c.getString(c.getColumnIndex("OrderNo"));
						db = mOpenHelper.getWritableDatabase();
						int success = mOpenHelper.AcceptPendingOrderSingle(db, OrderNo, geoCoords);
						pCount += success;
						OrderProcessed++;
					}
				}	
				
				pd.dismiss();
				mUnLockScreenRotation();
				
				// OrderProcessed counts checked rows, while pCount sums the helper's results.
				// Because pCount > 0 needs at least one processed row, at most one of the two
				// dialogs below is shown.
				if (OrderProcessed < 1)
				{
					String message = String.valueOf("Need to select at least 1 order.");
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ad.dismiss();
						}
					});
					ad.show();
				}
				
				// Show Results
				if(pCount > 0)
				{
					String message = String.valueOf(pCount)+ " Orders Accepted";
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ad.dismiss();
						}
					});
					ad.show();
				}
				
				// REFRESH
				initializeList();
				initCounts();
			}
		});
		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		db.close();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on resume picks up changes made on the detail screen, but it also discards
		// any checks made before leaving.
		initializeList(); 
		initCounts(); 
	}
	
	/**
	 * Resets all three counts to zero and then overwrites them from rows whose OrderStatus is "1",
	 * "2" or "4". A status with no row keeps "0", and other statuses are ignored.
	 */
	public void initCounts() 
	{
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");
		db = mOpenHelper.getWritableDatabase();
		Cursor c = mOpenHelper.GetOrderCounts(db);
        startManagingCursor(c);
        String[] columns = new String[] {"Count", "OrderStatus"};
		c.moveToFirst();
		
		while (c.isAfterLast() == false) {
			if (c.getString(c.getColumnIndex("OrderStatus")).equals("1")){
				btnUnAcceptedCount_h.setText(c.getString(c.getColumnIndex("Count")));
			} else if (c.getString(c.getColumnIndex("OrderStatus")).equals("2")){
				btnAcceptedCount_h.setText(c.getString(c.getColumnIndex("Count")));
			} else if (c.getString(c.getColumnIndex("OrderStatus")).equals("4")){
				btnPickedUpCount_h.setText(c.getString(c.getColumnIndex("Count")));
			}
			
			c.moveToNext();
		}
        stopManagingCursor(c);
        c.close();
	}
	
	/**
	 * Runs the helper's status-1 query, sizes isChecked to its row count and installs a new
	 * OrderAdapter over it. The columns-to-ids mapping is handed to SimpleCursorAdapter, though
	 * OrderAdapter.getView fills the row views itself.
	 */
	public void initializeList()
	{
		String[] columns = new String[] {"OrderNo", "Service", "PickupCompanyName", "PickupStreet", "PackageCount", "selected"};
		int[] titles = new int[] {R.id.OrderNo, R.id.ServiceType, R.id.PickupCo, R.id.Street, R.id.PackageCount, R.id.chkSelected};
		db = mOpenHelper.getWritableDatabase();
		Cursor c = mOpenHelper.cursorSelectOrdersMulti(db, 1);
		startManagingCursor(c);
		// New Java boolean arrays start false; the loop sets the same values explicitly.
		isChecked = new boolean[c.getCount()];
		for(int i=0; i<isChecked.length; i++) 
		{
			isChecked[i] = false;
		}
		
		notes = new OrderAdapter(this, R.layout.activity_ccmobileorderrow, c, columns, titles);
		setListAdapter(notes);
	}
	
	public void initializeEvents() 
	{
		// Rows do not take focus, so a tap goes to the list rather than to the checkbox's parent
		// row. A long press is consumed by returning true and is only logged.
		unaccepted_list = getListView();
		unaccepted_list.setItemsCanFocus(false);
		unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		unaccepted_list.setOnItemClickListener(this);
		unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
						Log.i(LogTAG, "Long Click - pos " + position);
						return true;
					}
				});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the adapter's row id for this position. It is sent as the OrderNo string, and
		// Type 1 marks the caller as the unaccepted list.
		Intent intent = new Intent(ccMobileUnnAcceptedOrdersList.this, ccMobileOrderDetail.class);
		intent.putExtra("OrderNo", String.valueOf(id));
		intent.putExtra("Type", 1);
		startActivity(intent);
	}	
	
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(ccMobileUnnAcceptedOrdersList.this, ccMobileOrderDetail.class);
		intent.putExtra("OrderNo", String.valueOf(id));
		intent.putExtra("Type", 1);
		startActivity(intent);
	}
	
	/**
	 * Binds rows by hand from its own reference to the cursor, adding a checkbox whose state lives
	 * in the outer isChecked array.
	 */
	public class OrderAdapter extends SimpleCursorAdapter {

		ListActivity context;
		Cursor c;

		public OrderAdapter(ListActivity context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context = context;
			this.c = c;
		}
	
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View hView = convertView;
			LayoutInflater inflater = context.getLayoutInflater();
			// Each call inflates a new row view, and the holder is stored as its tag.
			hView = inflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);
			
			holder.cb = (CheckBox) hView.findViewById(R.id.chkSelected);
			holder.OrderNo = (TextView) hView.findViewById(R.id.OrderNo);
			holder.ServiceType = (TextView) hView.findViewById(R.id.ServiceType);
			holder.PickupCo= (TextView) hView.findViewById(R.id.PickupCo);
			holder.Street = (TextView) hView.findViewById(R.id.Street);
			holder.PackageCount = (TextView) hView.findViewById(R.id.PackageCount);
			
			hView.setTag(holder);
			
			// The checkbox is restored from isChecked before its listener is attached, so the
			// restore does not write back into the array.
			if(isChecked[position]) 
			{
				holder.cb.setChecked(true);
			} 
			else 
			{
				holder.cb.setChecked(false);
			}
			
			// The listener captures this row's position, so toggling the box updates only that
			// entry of isChecked.
			holder.cb.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					if(buttonView.isChecked()) {
						isChecked[position] = true;
					} else {
						isChecked[position] = false;
					}
				}
			});  
			
			// Move cursor to current position
			c.moveToPosition(position);
			
			holder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
			holder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
			holder.PickupCo.setText(c.getString(c.getColumnIndex("PickupCompanyName")));
			holder.Street.setText(c.getString(c.getColumnIndex("PickupStreet")));
			holder.PackageCount.setText(c.getString(c.getColumnIndex("PackageCount")));
			
			// Widths are applied only when the display was measured in onCreate.
			if (widthpx > 0) 
			{
				holder.OrderNo.setWidth(orderid_w);
				holder.ServiceType.setWidth(servicetype_w);
				holder.PickupCo.setWidth(pickupco_w);
				holder.Street.setWidth(street_w);
				holder.PackageCount.setWidth(piece_w);
			}
			
			return (hView);
			
		}
		
		public class ViewHolder {
			CheckBox cb;
			TextView OrderNo;
			TextView ServiceType;
			TextView PickupCo;
			TextView Street;
			TextView PackageCount;
		}
	}
	
	/**
	 * Returns {latitude, longitude} as floats from the last known fix. It gives {0, 0} when
	 * permission is missing, no fix exists, or any exception occurs.
	 */
	public float[] GetGeoLocation()
	{
		Location location = null;
		float latitude = 0;
		float longitude = 0;
		try
		{
			// Get the location manager
	        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        // Define the criteria how to select the location provider
	        Criteria criteria = new Criteria();
	        // With empty criteria and enabledOnly false, the chosen provider may be one that is
	        // currently disabled.
	        provider = locationManager.getBestProvider(criteria, false);
	        
	        if(checkLocationPermission()){
				location = locationManager.getLastKnownLocation(provider);
			}
	        
	        // Initialize the location fields
	        if (location != null) {
	        	Log.i(LogTAG,"GPS Provider " + provider + " has been selected.");
				latitude = (float) location.getLatitude();
	        	longitude = (float) location.getLongitude();
	        } else {
	        	Log.i(LogTAG,"Location Not Found");
	        	System.out.println("Location Not found.");
	        }
	        
			return new float[]{latitude,longitude};
		
		} catch (Exception e)
		{
			return new float[]{0,0};
		}
	}
	
	// Check whether fine location permission is granted
		private boolean checkLocationPermission()
		{
			final String LOCATION_PERMISSION = android.Manifest.permission.ACCESS_FINE_LOCATION;
			// Checks the permission for the calling process or this app itself, and returns true
			// only when it has been granted.
			int res = checkCallingOrSelfPermission(LOCATION_PERMISSION);
			return (res == PackageManager.PERMISSION_GRANTED);
		}
	
	/**
	 * Pins the activity to its current portrait or landscape orientation; any other configuration
	 * value leaves the requested orientation unchanged.
	 */
	private void mLockScreenRotation()
	{
		Log.i(LogTAG,"Locking Screen Rotation");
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
	
	
	private void mUnLockScreenRotation()
	{
		Log.i(LogTAG,"Unlocking Screen Rotation");
		// Unspecified returns orientation choice to the system, undoing mLockScreenRotation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
