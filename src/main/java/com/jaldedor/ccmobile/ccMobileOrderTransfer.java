package com.jaldedor.ccmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ccMobileOrderTransfer extends Activity {
	//Variables
	private static final String LogTAG="ccMobile";
	private int OrderType;
	private String driver;
	private String pin;
	private String OrderNo;
	private String newdriver;
	private String address;
	private Boolean allowTransfer;
	private SQLiteDatabase db;
	private CCMobileDBHelper mOpenHelper;
	private boolean resp=false;
	private boolean EndTask=true;
	private int OrderResp=0;
	
	//UI Controls
	Button transferOrder;
	Button cancel;
	EditText driverNo;
	TextView txtTitle;
	
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_ccmobiletransferorder);
         //AlertDialog declaration
         final AlertDialog ad= new AlertDialog.Builder(this).create();
         //Initialize Controls
         final Context context=getApplicationContext();
         setTitle("Order Transfer");
         //Initialize database
         mOpenHelper=new CCMobileDBHelper(context);
         db=mOpenHelper.getWritableDatabase();
         //Get Order Number
         Bundle extras=getIntent().getExtras();
         // The launching intent must carry "OrderNo" and "Type" extras. With no extras at all,
         // getExtras() returns null and this line throws.
         OrderNo=extras.getString("OrderNo");
         OrderType=extras.getInt("Type");
         //Get Driver Number and allow transfer
         ccMobileApp ccApp=(ccMobileApp)getApplicationContext();
         allowTransfer=ccApp.getAllowTransfer();
         driver=ccApp.getDriverNo();
         pin=ccApp.getPIN();
         address=ccApp.getServerAddress();
         //Initialize UI Controls
         driverNo= (EditText)findViewById(R.id.edtDriverNo_t);
         transferOrder = (Button)findViewById(R.id.btnTransferOrder);
         txtTitle = (TextView)findViewById(R.id.txtTitle);
         cancel = (Button)findViewById(R.id.btnCancel_t);
         //Set Title with order number
         txtTitle.setText("Transfer Order #" + OrderNo);
         //Get Preferred Driver
		 CheckXferTask xfer = new CheckXferTask();
		 xfer.execute();
		 //Waiting for Thread to Finish
		 Log.i(LogTAG,"Checking Transfer Permissions");
		 // get() blocks the UI thread for up to 5 s, and onPostExecute cannot run until onCreate
		 // returns, so EndTask is still false here. On a timeout or error OrderResp keeps its last
		 // value, initially 0.
		 try {xfer.get(5000, TimeUnit.MILLISECONDS);}	
		 catch (InterruptedException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
		 catch (ExecutionException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
		 catch (TimeoutException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
		 //Get Results
		 if (OrderResp <= 0 & allowTransfer == false) {
				// Reached only when the server gave no driver number and manual entry is not
				// allowed. Setup below still runs, and the activity finishes only when OK is
				// tapped.
				Log.i(LogTAG,"Order cannot be transferred.  No transfer driver available.");	 
				 //Alert Some Issue
	 			 ad.setTitle("No Driver");
	 			 ad.setMessage("Order cannot be transferred.  No transfer driver available.");
	 			 ad.setButton("OK", new DialogInterface.OnClickListener() {
	 				 public void onClick(DialogInterface dialog, int which) {
	 					 ad.dismiss();
	 					 finish();
	 					 return;
	 				 }
	 			 });
	 			 ad.show();
		}
		Log.i(LogTAG,"Transfer Allowed");	 
		// A positive OrderResp is the suggested driver number and is prefilled. Otherwise the
		// field starts empty.
		if (OrderResp > 0) {driverNo.setText(String.valueOf(OrderResp));}
		else {driverNo.setText("");}
		// Only with transfer permission can the driver number be typed. Otherwise only the
		// prefilled suggestion can be sent. Unboxing a null allowTransfer here or above throws.
		if (allowTransfer==true) {
			driverNo.setEnabled(true);
			driverNo.setFocusable(true);
		}else {
			driverNo.setEnabled(false);
			driverNo.setFocusable(false);
		}
         //Transfer Order
		transferOrder.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	         	 newdriver = driverNo.getText().toString();
	         	 Log.i(LogTAG,"Transfering order to "+newdriver);
	         	 //Create & Execute Req Thread
	         	 TransferTask ot = new TransferTask();
	         	 ot.execute();
	        	//Waiting for Thread to Finish
	        	 try {ot.get(5000, TimeUnit.MILLISECONDS);}	
				 catch (InterruptedException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
				 catch (ExecutionException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
				 catch (TimeoutException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
	        	 //Get Transfer Resp
	        	 if (resp != true) {
	 				Log.i(LogTAG,"Transfer Error.  The order cannot be transferred to the driver specified at this Time.");	 
	 				//Alert Some Issue
	 				 ad.setTitle("Transfer Error");
	 				 ad.setMessage("The order cannot be transferred to the driver specified.");
	 				 ad.setButton("OK", new DialogInterface.OnClickListener() {
	 					 public void onClick(DialogInterface dialog, int which) {
	 						 ad.dismiss();
	 						return;
	 					 }
	 				 });
	 				 ad.show();
	        	 }else {
	        		 Log.i(LogTAG,"Order Transfered Successfully.  Running Sync");
	        		 //Create & Execute SyncTask Thread
	        		 SyncTask st = new SyncTask();
	        		 st.execute();
	        		//Waiting for Thread to Finish
	        		 try {st.get(5000, TimeUnit.MILLISECONDS);}	
					 catch (InterruptedException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
					 catch (ExecutionException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
					 catch (TimeoutException e) {Log.e(LogTAG,String.valueOf(e.getMessage()));}
	        		 Log.i(LogTAG,"Sync Complete. Cleaning up removed Orders");
	        		 // The local copy of the order is deleted even if the sync timed out or
	        		 // failed, because its errors are only logged.
	        		 mOpenHelper.DeleteTransferedOrder(db, OrderNo);
	        		 Log.i(LogTAG,"Order cleanup complete");
	        		 finish();
	        	 }
	         }
		});
		//Cancel and return to order detail
		cancel.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	     		db.close();
	      		Intent i=new Intent (ccMobileOrderTransfer.this, ccMobileOrderDetail.class);
 	    		i.putExtra("OrderNo", OrderNo);
 	    		i.putExtra("Type", OrderType);
 	    		startActivity(i);
 	    		finish();							
	 		   }
		});
    }
@Override
public void onDestroy(){
	super.onDestroy();
	db.close();
}
//Sync and DB updates
public void DoSync(){
	  //Get Status, Confirmation, and Snapshot Updates to be Sent
	  //Load order statuses, confirmed and snapshot records to be passed to server
	  String orderstatusesandconfirmations[] = mOpenHelper.SendorderStatusesToServer(db);
	  // Index 0 holds the statuses to send, 1 a comma-separated list of snapshot keys, and 2 the
	  // "OrderNo|StatusID" pairs DeleteOrderStatus2 removes once the server confirms.
	  String orderstatuses=orderstatusesandconfirmations[0];
	  String snapshots=orderstatusesandconfirmations[1];
	  //Get current status, and Sync Server Config
	  ccMobileApp ccApp=(ccMobileApp)getApplicationContext();
	  String drivernumber=ccApp.getDriverNo(); 
	  String server_address=ccApp.getServerAddress();
	  String pin=ccApp.getPIN();
	  String deviceID=ccApp.getDeviceID();
	  //Create Web Service Class
	  WSSync sync = new WSSync();
	  //Initialize and Execute Sync
	  Boolean manifestread=false;
	  String orderResponse[]=sync.OrdersFromMobileAndBack(drivernumber, deviceID, orderstatuses, server_address, pin, manifestread, this);
	  //Delete confirmed records and sent snapshots
	  if (orderResponse[0].equalsIgnoreCase("true")) {
		  //Delete Confirmed status updates that were sent;
		  mOpenHelper.DeleteOrderStatus2(db, orderstatusesandconfirmations[2]);
		  //Delete Snapshots that were sent.
		  if (snapshots.length() > 0) {
			  // The length check keeps an empty list from producing one blank key.
			  String ss[]=snapshots.split(",");
			  for (int k=0; k < ss.length; k++) {
				  mOpenHelper.DeleteSnapshot(db, ss[k]);
			  }
		  }
	  }
	  // A second response element shorter than five characters throws here. Under SyncTask that is
	  // caught and logged, so the received orders and the sync time are skipped.
	  if (!orderResponse[1].substring(0,5).equalsIgnoreCase("ERROR")) {
		  //Store orders received from server
		  String o=mOpenHelper.InsertOrdersFromServer(db, orderResponse[1], manifestread);
		  // A non-empty result lists the inserted orders, and these are confirmed back to the
		  // server.
		  if (o.length()>0) {sync.OrderConfirmation(drivernumber, o, server_address);}
		  //update last sync time
		  ((ccMobileApp)getApplicationContext()).setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
	  }
  }
/*
 * Thread Tasks
 */
//Check Order Transfer Thread
	private class CheckXferTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			EndTask=false;
		}
		protected String doInBackground(String... params) {
			try {
				WSSync ws=new WSSync();
				// Written on the worker thread and read by onCreate after get(). The read sees
				// this value only if the task finished within the timeout.
				OrderResp=ws.NextOrderDriver(driver, OrderNo, address);
				return "SUCCESS";
			} catch (Exception e) {
				Log.e(LogTAG,String.valueOf(e.getMessage()));
				return "ERROR";
			}
		}
		protected void onPostExecute(String result) {
			EndTask=true;
		}
	}
  //Transfer Order Thread
	private class TransferTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			EndTask=false;
		}

		protected String doInBackground(String... params) {
			try {
				WSSync ws=new WSSync();
				resp=ws.OrderTransfer(driver, pin, OrderNo, address, newdriver);
				return "SUCCESS";
			} catch (Exception e) {
				Log.e(LogTAG,String.valueOf(e.getMessage()));
				return "ERROR";
			}
		}
		protected void onPostExecute(String result) {
			EndTask=true;
			}
	}
  //SyncTask Thread
  	private class SyncTask extends AsyncTask<String, Void, String> {
  		protected void onPreExecute() {
  		}
  		protected String doInBackground(String... params) {
  			try {
				// Runs the whole sync off the UI thread. Any exception ends it early and is only
				// logged. The sync holds its own reference to the database, so a close in
				// onDestroy while it still runs takes effect only once it ends.
				db.acquireReference();
				try {
					DoSync();
				} finally {
					db.releaseReference();
				}
  				return "SUCCESS";
  			} catch (Exception e) {
  				Log.e(LogTAG,String.valueOf(e.getMessage()));
  				return "ERROR";
  			}
  		}
  		protected void onPostExecute(String result) {
  		}
  	}
 }
