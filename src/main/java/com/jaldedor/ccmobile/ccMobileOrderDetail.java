/*
 * Shows one order's details from the local database and lets the driver act on it according to its
 * status code. onCreate takes the order number and status from saved state or the launching
 * intent, and reads scanning flags from the settings table and shared preferences. It then picks
 * one of three layouts, fills the views from the order row and the package counts, and wires the
 * buttons. The Accept and Reject handlers branch on the same status code: they either write to the
 * database through the helper or open the package list, transfer or signature screen, and then
 * finish this activity. GetGeoLocation supplies the latitude/longitude pair stored with each
 * action, and ConvertToDate with GetTimeAsString turns stored timestamps into clock text.
 */
package com.jaldedor.ccmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Status codes handled here are 1, 2 and 4; any other value falls back to the status-1 layout, and
 * its Accept and Reject buttons only close the activity.
 */
public class ccMobileOrderDetail extends Activity {


	/**
	 * The helper and the writable handle are obtained in onCreate; the handle is fetched again
	 * before each write and closed in onDestroy.
	 */
	private CCMobileDBHelper mOpenHelper;
	private SQLiteDatabase db;
	/**
	 * Order key passed to every helper query and forwarded to the next screen; it survives
	 * recreation through onSaveInstanceState.
	 */
	private String OrderNo;
	/**
	 * Status code that chooses the layout and the button behaviour: 1 uses the unaccepted-detail
	 * layout, 2 the accepted-detail one and 4 the picked-up one. Zero is replaced by the stored
	 * status during onCreate.
	 */
	private int OrderType;
	private Boolean allowTransfer;
	/**
	 * When this application flag is not true, the Reject button is disabled, but only in the
	 * status-1 layout.
	 */
	private Boolean allowReject;

	Display display;

	private int widthpx = 0;
	private int heightpx = 0;

	private static final String LogTAG = "ccMobile";
	

	//Top Header Layout Elements
	TextView headerTitle; //sub header title
	TextView txtAccountNumber;
	ImageView syncImg;

	//Content layout Elements
	TextView txtOrderNo;
	TextView txtService;
	TextView txtReadyBy;
	TextView txtDeliverBy;
	Button btnPieces;

	TextView txtPickup;
	TextView txtPUAddr;
	TextView txtPUClose;
	TextView txtPUContact;
	TextView txtPUCity;

	TextView txtDeliver;
	TextView txtDelAddr;
	TextView txtDelClose;
	TextView txtDelContact;
	TextView txtDelCity;

	TextView txtWaybill;
	TextView txtReference;
	
	TextView txtPieces;
	
	EditText edtInstructions;

	//footer Layout Elements
	Button btnAccept;
	Button btnReject;
	Button btnBack;

	private LocationManager locationManager;
	private String provider;

	private boolean gps_enabled=false;
	private boolean network_enabled=false;

	/**
	 * The first three flags come from the settings row; disablescanning comes from the user
	 * preference and, when true, overrides all three.
	 */
	private boolean ScanPackages = false;
	private boolean ScanOnPickup = false;
	private boolean ScanOnDelivery = false;
	private boolean disablescanning = false;

	/**
	 * Sum of the leading number of each package-count row, passed to the signature screen as
	 * "Pieces".
	 */
	private int pieces;

	/**
	 * Request code passed with the signature-capture intent.
	 */
	public static final int SIGNATURE_ACTIVITY = 1;
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i(LogTAG, "OD - Saving Instance State Global Varriables");
		// Saved under "OrderNo" and "OrderType". onCreate reads the same keys back instead of the
		// intent extras, which carry the status under "Type".
		outState.putString("OrderNo", OrderNo);
		outState.putInt("OrderType", OrderType);
		Log.i(LogTAG,"Global Varriables Saved");
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(LogTAG, "OD-Restoring Instance State Global Varriables");
		
		Log.i(LogTAG,"OD-current: " + OrderNo + ", " + OrderType);
		// Overwrites values that onCreate already restored from the same bundle, so both paths
		// give the same result.
		OrderType = savedInstanceState.getInt("OrderType");
    	OrderNo = savedInstanceState.getString("OrderNo");
    	
    	Log.i(LogTAG,"OD-Instance State Global Varriables Restored");
    	Log.i(LogTAG,"OD-restored: " + OrderNo + ", " + OrderType);
    		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(ccMobileOrderDetail.this).create();
		
		

		
		Context context = getApplicationContext();
		mOpenHelper = new CCMobileDBHelper(context);
		db = mOpenHelper.getWritableDatabase();
		
		// A non-null bundle means the activity is being recreated, so saved values take precedence
		// over the intent; a fresh launch relies on both extras being present.
		if(savedInstanceState!=null){
			OrderType = savedInstanceState.getInt("OrderType");
	    	OrderNo = savedInstanceState.getString("OrderNo");
		}else{
			OrderNo = getIntent().getExtras().getString("OrderNo");
			OrderType = getIntent().getExtras().getInt("Type");
	    }
		
		

		// Checking Shared preferences
		SharedPreferences settings = getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE);
		// When this preference is on, Accept never opens the package list for scanning, whatever
		// the settings row says.
		disablescanning = settings.getBoolean("chkDisableScanning", false);
		//End Shared Preferences


		//Find if ScanPackages is needed
		Cursor settingsCursor = mOpenHelper.getSettings(db);
		this.startManagingCursor(settingsCursor);
		// Only the first settings row is read. Each flag is true when its column holds "true" or
		// "1" in any letter case, so "TRUE" counts and "yes" does not.
		settingsCursor.moveToFirst();
		
		String sScanPackages = settingsCursor.getString(settingsCursor.getColumnIndex("ScanPackages"));
				
		if(sScanPackages.equalsIgnoreCase("true") || sScanPackages.equalsIgnoreCase("1"))
			ScanPackages = true;
		else
			ScanPackages = false;


		//end find if ScanPackages needed

		//Get OrderType
		if(OrderType == 0)
			OrderType = mOpenHelper.GetOrderStatus(db, OrderNo);


		//get Pickup Scanning Settings
		sScanPackages = settingsCursor.getString(settingsCursor.getColumnIndex("ScanOnPickup"));
		
		if(sScanPackages.equalsIgnoreCase("true") || sScanPackages.equalsIgnoreCase("1"))
			ScanOnPickup = true;
		else
			ScanOnPickup = false;
		//end get pickup scanning settings

		//get Delivery Scanning Settings
		sScanPackages = settingsCursor.getString(settingsCursor.getColumnIndex("ScanOnDelivery"));
		
		if(sScanPackages.equalsIgnoreCase("true") || sScanPackages.equalsIgnoreCase("1"))
			ScanOnDelivery = true;
		else
			ScanOnDelivery = false;
		//end get Delivery scanning settings
		
		ccMobileApp app = (ccMobileApp)getApplicationContext();
		allowTransfer = app.getAllowTransfer();
		allowReject = app.getAllowReject();

		// Setup our Header Title Bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// By this point a status of 0 has been replaced by the stored status, so a caller may
		// launch with only the order number. requestWindowFeature above must run before
		// setContentView, and setFeatureInt below only after it.
		if (OrderType == 1)
		{
			setContentView(R.layout.activity_ccmobileunaccepteddetail);

			btnAccept = (Button)findViewById(R.id.btnAccept_uo);
			btnReject = (Button)findViewById(R.id.btnReject_uo);
			// Reject stays usable unless the application flag is false, and this is the only
			// layout where the flag is applied.
			if (allowReject != true){
				btnReject.setEnabled(false);
			}
			btnBack = (Button)findViewById(R.id.btnBack_uo);

		}
		else if (OrderType == 2)
		{
			setContentView(R.layout.activity_ccmobileaccepteddetail);

			btnAccept = (Button)findViewById(R.id.btnPickUp_ao);
			btnReject = (Button)findViewById(R.id.btnReject_ao);
			btnBack = (Button)findViewById(R.id.btnBack_ao);

		}
		else if (OrderType == 4)
		{
			setContentView(R.layout.activity_ccmobilepickedupdetail);

			btnAccept = (Button)findViewById(R.id.btnDeliver_pu);
			btnReject = (Button)findViewById(R.id.btnReject_pu);
			btnBack = (Button)findViewById(R.id.btnBack_pu);
		}
		else
		{
			setContentView(R.layout.activity_ccmobileunaccepteddetail);

			btnAccept = (Button)findViewById(R.id.btnAccept_uo);
			btnReject = (Button)findViewById(R.id.btnReject_uo);
			btnBack = (Button)findViewById(R.id.btnBack_uo);
		}

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);

		headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText("#" + OrderNo); 

		txtAccountNumber = (TextView)findViewById(R.id.txtLastSync_m);

		syncImg = (ImageView)findViewById(R.id.syncImg);
		// The sync icon of the shared title bar is hidden on this screen, and that bar's last-sync
		// text view is reused for the account line.
		syncImg.setVisibility(View.INVISIBLE);

		txtOrderNo = (TextView)findViewById(R.id.txtOrderNo);
		txtService = (TextView)findViewById(R.id.txtService);
		txtReadyBy = (TextView)findViewById(R.id.txtReadyBy);
		txtDeliverBy = (TextView)findViewById(R.id.txtDeliverBy);
		btnPieces = (Button)findViewById(R.id.btnPieces);

		txtPickup = (TextView)findViewById(R.id.txtPickup);
		txtPUAddr = (TextView)findViewById(R.id.txtPUAddr);
		txtPUClose = (TextView)findViewById(R.id.txtPUClose);

		txtDeliver = (TextView)findViewById(R.id.txtDeliver);
		txtDelAddr = (TextView)findViewById(R.id.txtDelAddr);
		txtDelClose = (TextView)findViewById(R.id.txtDelClose);

		txtWaybill = (TextView)findViewById(R.id.txtWaybill);
		txtReference = (TextView)findViewById(R.id.txtReference);

		txtDelContact = (TextView)findViewById(R.id.txtDelContact);
		txtPUContact = (TextView)findViewById(R.id.txtPUContact);
		txtDelCity = (TextView)findViewById(R.id.txtDelCity);
		txtPUCity = (TextView)findViewById(R.id.txtPUCity);

		edtInstructions = (EditText)findViewById(R.id.edtInstructions);

		display = getWindowManager().getDefaultDisplay();

		try
		{
			// If reading the size throws, both values are reset to zero so that the size check
			// below skips OptimizeDisplay.
			widthpx = display.getWidth();
			heightpx = display.getHeight();
		}
		catch(Exception ex)
		{
			Log.e(LogTAG, ex.toString());
			widthpx = 0;
			heightpx = 0;			
		}

		if (widthpx > 0 & heightpx > 0)
		{
			OptimizeDisplay();
		}


		db = mOpenHelper.getWritableDatabase();


		// Only the first row of the order query is used, and every column is looked up by name.
		Cursor res = mOpenHelper.GetOrderDetails(db, OrderNo);
		this.startManagingCursor(res);
		res.moveToFirst();
		
		String accountName = "";
		String acctNum = res.getString(res.getColumnIndex("AccountNumber"));		
		accountName = res.getString(res.getColumnIndex("AccountName"));
		
		// With an account number present, the line reads, for example, "Account: Main Office
		// (1001)"; an empty number is shown as an empty line.
		if (acctNum.length() > 0)
		{
			acctNum = "Account: " + accountName + " (" + acctNum + ")";
		}
		
		String service = "Service: " + res.getString(res.getColumnIndex("Service"));
		
		String orderNo = "Order #: " + res.getString(res.getColumnIndex("OrderNo"));
		String pickup = "Pickup: " + res.getString(res.getColumnIndex("PickupCompanyName"));
		String deliverTo = "Deliver To: " + res.getString(res.getColumnIndex("DeliveryCompanyName"));
		
		String puContact = "Contact: " + res.getString(res.getColumnIndex("PickupContact"));
		String delContact = "Contact: " + res.getString(res.getColumnIndex("DeliveryContact"));


		//Get Pickup Time and convert to Date
		Date puTime = ConvertToDate(res.getString(res.getColumnIndex("PickupTime")));
		// Both timestamps go through ConvertToDate, so a value not in "yyyy-MM-dd HH:mm:ss" form
		// becomes null and shows as a bare "Ready: " or "Del By: ".
		Date delTime = ConvertToDate(res.getString(res.getColumnIndex("DeliveryTime")));
		
		String readyBy = "Ready: " + GetTimeAsString(puTime);
		String deliverBy = "Del By: " + GetTimeAsString(delTime);
		
		String puClose = "Close: " + res.getString(res.getColumnIndex("PickupClose"));
		String delClose = "Close: " + res.getString(res.getColumnIndex("DeliveryClose"));

		
		String waybill = res.getString(res.getColumnIndex("WaybillNumber"));
		// Waybill and reference get their caption only when non-empty, so blank values leave their
		// views empty instead of showing a lone caption.
		if (waybill.length() > 0)
			waybill = "Waybill: " + waybill;

		String reference = res.getString(res.getColumnIndex("Reference"));
		if (reference.length() > 0)
		      reference = "Reference: " + reference;
		
		// set Values
		txtAccountNumber.setText(acctNum);
		
		txtOrderNo.setText(orderNo);
		txtService.setText(service);
		txtReadyBy.setText(readyBy);
		txtDeliverBy.setText(deliverBy);
		
		txtPickup.setText(pickup);
		txtPUContact.setText(puContact);
		txtPUCity.setText(res.getString(res.getColumnIndex("PickupCity")));
		txtPUAddr.setText(res.getString(res.getColumnIndex("PickupStreet")));
		txtPUClose.setText(puClose);
		
		txtDeliver.setText(deliverTo);
		txtDelAddr.setText(res.getString(res.getColumnIndex("DeliveryStreet")));
		txtDelClose.setText(delClose);
		txtDelContact.setText(delContact);
		txtDelCity.setText(res.getString(res.getColumnIndex("DeliveryCity")));
		
		edtInstructions.setText(res.getString(res.getColumnIndex("Instructions")));

		txtWaybill.setText(waybill);
		txtReference.setText(reference);
		
		
		// The order cursor is released as soon as the views are filled; nothing reads res after
		// this.
		this.stopManagingCursor(res);
		res.close();
		
		
		db = mOpenHelper.getWritableDatabase();
		Cursor packageCountsCursor = mOpenHelper.GetPackageCountsExt(db, OrderNo);

		StringBuilder builder = new StringBuilder();
		String desp;
		
		//Get Package Counts
		this.startManagingCursor(packageCountsCursor);
		
		// Builds one line per package-type row, for example "Envelo... :  3 pcs". With no rows the
		// label is "0 pcs" and pieces stays 0.
		if (packageCountsCursor.getCount() > 0)
		{
			packageCountsCursor.moveToFirst();

			while (packageCountsCursor.isAfterLast() == false)
			{
				if (builder.length() > 0)
					builder.append("\n");

				try{
					desp = packageCountsCursor.getString(packageCountsCursor.getColumnIndex("Description"));
					 // Descriptions longer than eight characters are cut to six plus "... ", so
					 // "Envelopes" (9) becomes "Envelo... " while "Envelope" (8) is kept. A failed
					 // read leaves the row without a description prefix.
					 if (desp.length() > 8)
					     desp = desp.substring(0, 6) + "... ";
				}catch(Exception ex){
					desp = "";}

				builder.append(desp);

				if (desp.length() > 0)
					builder.append(":  ");

				builder.append(packageCountsCursor.getString(packageCountsCursor.getColumnIndex("PackageCount")));
				// Only the first space-separated token of the count is added, so "3 pcs"
				// contributes 3; the text must begin with an integer.
				pieces += Integer.parseInt(packageCountsCursor.getString(packageCountsCursor.getColumnIndex("PackageCount")).split(" ")[0]);
				packageCountsCursor.moveToNext();
			}

		}
		else
		{
			builder.append("0 pcs");
		}

		this.stopManagingCursor(packageCountsCursor);
		packageCountsCursor.close();
		
		if (builder.length() > 0){
			String text = builder.toString();
			// Removes any literal "null:" text from the label before it is displayed.
			text = text.replace("null:", "");
			btnPieces.setText( text);
		}
		else
			btnPieces.setText("");

		btnPieces.setOnClickListener(new View.OnClickListener(){


			// Copies the order number when the listener is created; the listener opens the package
			// list in "list" mode.
			String OrderID = OrderNo;

			@Override
			public void onClick(View v) {

				Intent myIntent = new Intent(ccMobileOrderDetail.this, 
						ccMobilePackageList.class);

				myIntent.putExtra("OrderNo", OrderID);
				myIntent.putExtra("OrderType", OrderType);
				myIntent.putExtra("Mode","list");
				startActivity(myIntent);  
				// This screen finishes after every navigation, so Back on the next screen does not
				// return here.
				finish();
			}

		});


		//Button Events
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});

		btnReject.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				String orderNo = OrderNo;
				// The location is read on each press, before the status branch, and passed with
				// the rejection.
				float[] loc = GetGeoLocation();

				// Status 1 asks for confirmation before RejectPendingOrderSingle. Statuses 2 and 4
				// hand the order to the transfer screen, with its status under "Type". Any other
				// status just closes the screen.
				if (OrderType == 1)
				{
					new AlertDialog.Builder(ccMobileOrderDetail.this)
					.setTitle("Confirm Order Rejection")
					.setMessage(R.string.reject_confirmation)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The handle is fetched again before the write, and the activity
							// finishes only after the helper call returns.
							db = mOpenHelper.getWritableDatabase();
							mOpenHelper.RejectPendingOrderSingle(db, orderNo, loc);
							finish(); 

							Log.d("AlertDialog", "Positive");
						}})
						.setNegativeButton(android.R.string.no, 
								new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 

								Log.d("AlertDialog", "Negative");

							}})
							.show();
				}
				else if (OrderType == 2)
				{
					Intent myIntent = new Intent(ccMobileOrderDetail.this, 
							ccMobileOrderTransfer.class);

					myIntent.putExtra("OrderNo", orderNo);
					myIntent.putExtra("Type", OrderType);
					startActivity(myIntent);  
					finish();
				}
				else if (OrderType == 4)
				{
					Intent myIntent = new Intent(ccMobileOrderDetail.this, 
							ccMobileOrderTransfer.class);

					myIntent.putExtra("OrderNo", orderNo);
					myIntent.putExtra("Type", OrderType);
					startActivity(myIntent);  
					finish();
				}
				else
					finish();

			}});

		btnAccept.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				String orderNo = OrderNo;
				// The location is captured on each press and stored with whichever action the
				// branch records.
				float[] loc = GetGeoLocation();

				// Status 1 accepts the order at once; no scanning setting applies to it.
				if (OrderType == 1)
				{
					//Unaccepted Confirm order Handling
					db = mOpenHelper.getWritableDatabase();
					mOpenHelper.AcceptPendingOrderSingle(db, orderNo, loc);
					finish(); 
				}
				else if (OrderType == 2)
				{
					//Schedule pickup order Handling

					if (ScanPackages && !disablescanning)
					{
						//if user has rights to scan then scan


						Intent myIntent = new Intent(ccMobileOrderDetail.this, 
								ccMobilePackageList.class);

						// Either scanning flag, unless scanning is disabled by preference, sends
						// the order to the package list in "Edit" mode instead of recording the
						// pickup here. ScanPackages is checked first, but both branches open the
						// same screen with the same extras.
						myIntent.putExtra("OrderNo", orderNo);
						myIntent.putExtra("OrderType", OrderType);
						myIntent.putExtra("Mode","Edit");
						startActivity(myIntent); 

						finish();
					}
					else if (ScanOnPickup  && !disablescanning)
					{
						Intent myIntent = new Intent(ccMobileOrderDetail.this, 
								ccMobilePackageList.class);

						myIntent.putExtra("OrderNo", orderNo);
						myIntent.putExtra("OrderType", OrderType);
						myIntent.putExtra("Mode","Edit");
						startActivity(myIntent); 

						finish();
					}
					else
					{
						db = mOpenHelper.getWritableDatabase();
						// With no scanning, the pickup is written at once together with the
						// captured coordinates.
						mOpenHelper.PickUpOrderSingle(db, orderNo, loc);

						finish(); 
					}
				}
				else if (OrderType == 4)
				{
					// Pickedup Confirm Order handling
					// ask for signature before confirming

					if (ScanPackages && !disablescanning)
					{
						//if user has rights to scan then scan


						Intent myIntent = new Intent(ccMobileOrderDetail.this, 
								ccMobilePackageList.class);

						// Delivery mirrors pickup: ScanPackages or ScanOnDelivery, when scanning
						// is not disabled, opens the package list in "Edit" mode.
						myIntent.putExtra("OrderNo", orderNo);
						myIntent.putExtra("OrderType", OrderType);
						myIntent.putExtra("Mode","Edit");
						startActivity(myIntent); 

						finish();
					}
					else if (ScanOnDelivery && !disablescanning)
					{
						Intent myIntent = new Intent(ccMobileOrderDetail.this, 
								ccMobilePackageList.class);

						myIntent.putExtra("OrderNo", orderNo);
						myIntent.putExtra("OrderType", OrderType);
						myIntent.putExtra("Mode","Edit");
						startActivity(myIntent); 

						finish();
					}
					else
					{
						// Without scanning, delivery goes through the signature screen, which
						// receives the order number, the float[] location and the summed piece
						// count.
						Intent myIntent = new Intent(ccMobileOrderDetail.this, 
								CaptureSignature.class);
						myIntent.putExtra("OrderNo", orderNo);
						myIntent.putExtra("loc", loc);
						myIntent.putExtra("Pieces", pieces);
						startActivityForResult(myIntent, SIGNATURE_ACTIVITY);

						finish();
					}
				}
				else
					finish();

			}});


	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the database handle opened in onCreate; the cursors were already released there.
		db.close();
	}

	/**
	 * Returns {latitude, longitude} as floats from the last known fix of the best enabled
	 * fine-accuracy provider. With no permission or no fix, the pair is {0, 0}.
	 */
	public float[] GetGeoLocation()
	{

		float lat = 0;
		float lng = 0;

		try{

			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			try
			{
				// The provider-enabled results are kept in fields; a failed check leaves the
				// previous value in place.
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {

			}
			try
			{
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {

			}

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Passing true limits the choice to enabled providers; when none qualifies, the GPS
			// provider is used by name.
			provider = locationManager.getBestProvider(criteria, true);

			if (provider == null || provider.length()<=0)
			{
				Log.i(LogTAG,"Unable to Get Best Provider, Setting to GPS");
				provider = LocationManager.GPS_PROVIDER;
			}

			Location location = null;
			// Only fine-location permission is checked; without it, location stays null and the
			// zero pair is returned.
			if (checkLocationPermission()) {
				location = locationManager.getLastKnownLocation(provider);
			}

			try{
				if(location!=null)
				{
					System.out.println("Provider " + provider + " has been selected.");

					// Coordinates are narrowed from double to float, which keeps roughly seven
					// significant digits; for example, 45.1234567 becomes about 45.12346.
					lat = (float)location.getLatitude();
					lng = (float)location.getLongitude();
				}
				else
					Log.i(LogTAG,"Location Not found.");
			}
			catch(Exception ex)
			{
				Log.e(LogTAG, String.valueOf(ex.getMessage()));
				lng = 0;
			}

		}
		catch(Exception ex)
		{
			lat = 0;
			lng = 0;
		}


		return new float[]{lat,lng};
	}
	
	private boolean checkLocationPermission(){
		return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void OptimizeDisplay()
	{
	}

	//Get a Date object from the Pickup / delivery Times
	private Date ConvertToDate(String datefield)
	{
		// The pattern expects 24-hour time with seconds. Parse failures are logged and return
		// null, which GetTimeAsString renders as an empty string.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
		          "yyyy-MM-dd HH:mm:ss");

		Date puTime = null;
		try {
			puTime = dateFormat.parse(datefield);
		} catch (ParseException e) {
			
			Log.e(LogTAG,String.valueOf(e.getMessage()));
		}

		return puTime;
	}

	/**
	 * Formats as a 12-hour clock with zero-padded minutes: 14:07 gives "2:07 PM", 9:30 gives "9:30
	 * AM", 12:15 gives "12:15 PM" and 0:15 gives "12:15 AM". A null date gives an empty string.
	 */
	private String GetTimeAsString(Date dateTime)
	{
		if (dateTime == null) return "";
		// getHours and getMinutes read the default time zone, the same zone the formatter parsed
		// in, so the digits match the stored text.
		int houreod = dateTime.getHours();
		int minutes = dateTime.getMinutes();	
		
		
		String eod = "AM";
		// Only hours 13 to 23 have 12 subtracted; 1 to 11 pass through unchanged as AM.
		if(houreod > 12)
		{
			eod = "PM";
			houreod = houreod - 12;
		}
		else if(houreod == 12 | houreod == 0)
		{
			eod = (houreod == 12) ? "PM" : "AM";
			houreod = 12;
		}
		
		String strTime = "";
		// Minutes under ten get a leading zero while hours are never padded, so 9:05 reads "9:05
		// AM".
		if (minutes <10)
			strTime = String.valueOf(houreod) + ":0" + String.valueOf(minutes) + " " + eod;
		else
			strTime = String.valueOf(houreod) + ":" + String.valueOf(minutes) + " " + eod;
		
		return strTime;

	}
}
