/*
 * Main screen of a driver order app: it shows how many orders are unaccepted, accepted and picked
 * up, opens the list screens, accepts all pending orders at once, and starts manual syncs through
 * a bound sync service. onCreate reads preferences and the settings row, then starts two worker
 * threads that stop when EndSync turns true: one ticks `handler` every transmit interval, the
 * other makes `GPShandler` record a location snapshot into the database every GPS interval.
 * onStart schedules a periodic network job, starts and binds the sync service, and refreshes the
 * header. The service reports sync state back through `mMessenger`, and that report refreshes the
 * counts. The application object `ccMobileApp` holds the state shared with other screens: driver
 * identity, last sync status and time, and the last and previous GPS fixes.
 */
package com.jaldedor.ccmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaldedor.ccmobile.common.CollectLogs;
import com.jaldedor.ccmobile.services.NetworkSchedulerService;
import com.jaldedor.ccmobile.services.ccMobileSyncService;

import java.util.concurrent.TimeUnit;

public class ccMobileMainScreen extends Activity {
	/**
	 * Set on the main thread and read by both worker loops, so it is volatile. A loop only sees
	 * the change after its current sleep ends, so a thread can run for up to one more interval
	 * after exit or logout.
	 */
	private volatile boolean EndSync;
	/**
	 * Both intervals are in seconds, read from the settings table in onCreate. The worker threads
	 * multiply them by 1000 and use their own default when a value is 0 or less.
	 */
	private int TransmitInterval;
	private int GPSInterval;
	private String DriverName;
	private LocationManager locationManager;
	private String provider;
    private CCMobileDBHelper mOpenHelper;
    private SQLiteDatabase db;
	private CollectLogs mLogCollector;
	/**
	 * Set and cleared only by setSyncStatus from service reports. While it is true, the sync
	 * button does not send another request.
	 */
	private boolean SyncInProgress = false;
	Thread background;
	Thread Snapshots;
	boolean Logout;
	PowerManager pm;
	/**
	 * Partial wake lock that keeps the CPU running for the worker threads. It is acquired in
	 * onCreate only when either thread is enabled and released in onDestroy only when UseWakeLock
	 * says it was taken.
	 */
	PowerManager.WakeLock wl;
	Notification myNotification;
	NotificationManager notificationManager;
	Button btnUnAccepted;
	Button btnAcceptAll; 
	Button btnPickedUp;
	Button btnAccepted;
	Button btnLogout;
	Button btnAdmin;
	Button btnSync;
	Button btnExit;
	TextView txtAcceptedCount;
	TextView txtUnAcceptedCount;
	TextView txtPickedUpCount;
	TextView txtLastSync;
	TextView txtDriverName;
	TextView headerTitle;
	ImageView syncImg;
	
	private static final String LogTAG = "ccMobile";
	private static final int MY_NOTIFICATION_ID=1;
	/**
	 * These defaults are replaced by the preference values in onCreate, which use the same
	 * defaults except AlwaysFullSync, which reads true.
	 */
	private boolean backgroundSync = true;
	private boolean GatherSnapshots = true;
	private boolean ManualSync = false;
	private boolean AlwaysFullSync = false;
	private boolean HideExit = false;
	private boolean ShowLog = false;
	
	/**
	 * Becomes true as soon as bindService is called, before onServiceConnected runs. Code that
	 * sends to the service must therefore also check that mService is not null.
	 */
	private boolean mIsBound = false;

	
    @Override
    protected void onStart() {

        super.onStart();
        
		// Schedule the periodic network job and start the sync service
		if(Build.VERSION.SDK_INT>=21 && !ccMobileSyncService.isRunning()) {
			JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
			ComponentName componentName = new ComponentName(this, NetworkSchedulerService.class);
			JobInfo.Builder builder = new JobInfo.Builder(1, componentName)
					.setPeriodic(1000*60*5)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPersisted(true);
			JobInfo jobInfo = builder.build();
			jobScheduler.schedule(jobInfo);
		}

		// API 26 and later need startForegroundService for a service started from here, and the
		// service is then expected to call startForeground promptly. If the service is already
		// running, no bind happens here; the sync button binds on demand.
		if(!ccMobileSyncService.isRunning()) {
			if(Build.VERSION.SDK_INT>=26) {
				startForegroundService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class));
				if(!mIsBound) {
					doBindService();
				}
			} else {
				startService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class));
				if(!mIsBound) {
					doBindService();
				}
			}
		}

	    // Runs on every start, so the counts and the last-sync line reflect any changes made on
	    // the list screens.
	    initialize();
    }
    
	// Messenger to communication from main interface to the service, not the other way around
    Messenger mService = null;
    
    // Used to receive from service
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    // Get Status Updates From Service
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ccMobileSyncService.MSG_SET_SYNC_STATUS_VALUE:
            	boolean status = msg.getData().getBoolean("syncStaus", false);
            	setSyncStatus(status);
                Log.i(LogTAG, "UI Status Updated");
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
   
   
   /**
    * Once connected, it wraps the binder in a Messenger and registers mMessenger as replyTo, so
    * the service has somewhere to send status updates. A RemoteException during registration is
    * ignored, which leaves mService set even though no updates will arrive.
    */
   private ServiceConnection mConnection = new ServiceConnection() {
       public void onServiceConnected(ComponentName className, IBinder service) {
           mService = new Messenger(service);
           Log.i(LogTAG, "ccMobile Sync Service Bound");
           
           try {
               // Register this client with the service
               Message msg = Message.obtain(null, ccMobileSyncService.MSG_REGISTER_CLIENT);
               msg.replyTo = mMessenger;
               mService.send(msg);
           } catch (RemoteException e) {
           }
       }

       public void onServiceDisconnected(ComponentName className) {
           // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
           mService = null;
           Log.i(LogTAG, "ccMobile Sync Service Unbound");
       }
   };

   /**
    * BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right away rather
    * than in the connection callback.
    */
   void doBindService() {
       // Establish a connection with the service.
       bindService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
       mIsBound = true;
   }

   /**
    * Clears mIsBound at the end, so repeated calls from exit, logout and onDestroy become no-ops
    * after the first. An exception from unbindService is logged rather than thrown.
    */
   void doUnbindService() {
       if (mIsBound) {
           // If we have received the service, and hence registered with it, then now is the time to unregister.
           if (mService != null) {
               try {
                   // Unregisters before unbinding, so the service drops this replyTo.
                   Message msg = Message.obtain(null, ccMobileSyncService.MSG_UNREGISTER_CLIENT);
                   msg.replyTo = mMessenger;
                   mService.send(msg);
               } catch (RemoteException e) {
                   // There is nothing special we need to do if the service has crashed.
               }
           }
           
           // Detach our existing connection.
           try {
        	   unbindService(mConnection);
           } catch(Exception ex) {
        	   Log.e(LogTAG, "Error Unbinding Service:\r\n"+ex.toString());
           }

           mIsBound = false;
       }
   }

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The custom title feature has to be requested before setContentView, and its layout can
        // only be set after the content view exists.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ccmobilemainscreen);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);

        headerTitle = (TextView)findViewById(R.id.header_title);
        headerTitle.setText("CCMobile");

        mLogCollector = new CollectLogs(this);

        final AlertDialog ad = new AlertDialog.Builder(this).create();

        Context mContext = getApplicationContext();
        
	    // Reads the app's default-named preference file. Each flag below controls a worker thread
	    // or a button's visibility for the life of this activity.
	    SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE);
	    
	    backgroundSync = prefs.getBoolean("chkBackgroundSync", true);
	    GatherSnapshots  = prefs.getBoolean("chkGatherSnapshots", true);
	    AlwaysFullSync = prefs.getBoolean("chkBackgroundSyncFull", true);
	    HideExit = prefs.getBoolean("chkHideExit", false);
	    ShowLog = prefs.getBoolean("chkShowLog", false);

	    ccMobileApp appState = ((ccMobileApp)getApplicationContext());
	    DriverName = appState.getDriverName();
	    // Starting with a successful status means the header shows no "(!)" marker until a sync
	    // actually fails.
	    appState.setLastSyncStatus(true);
	    
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        mOpenHelper = new CCMobileDBHelper(mContext);
        db = mOpenHelper.getWritableDatabase();

        // Get Settings
        final Cursor c = mOpenHelper.getSettings(db);
        startManagingCursor(c);
        c.moveToFirst();
        	Logout = false;
        	pm = (PowerManager)getSystemService(POWER_SERVICE);
        	
        	// Disable Sleep Mode
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ccMobile");

            TransmitInterval = c.getInt(c.getColumnIndex("TransmitInterval"));
            GPSInterval = c.getInt(c.getColumnIndex("GPSInterval"));
 	    stopManagingCursor(c);
 	    c.close();
        
        
        EndSync = false;

        btnPickedUp = (Button) findViewById(R.id.btnPickedUp_m);
        btnAccepted = (Button) findViewById(R.id.btnAccepted_m);
        btnAcceptAll = (Button) findViewById(R.id.btnAcceptAll_m);
        btnUnAccepted = (Button) findViewById(R.id.btnUnAccepted_m);
        btnSync = (Button) findViewById(R.id.btnSync_m);
        btnLogout = (Button) findViewById(R.id.btnLogout_m);
        btnAdmin = (Button) findViewById(R.id.btnAdmin_m);
        btnExit = (Button) findViewById(R.id.btnExit_m);

        txtUnAcceptedCount = (TextView) findViewById(R.id.txtUnAcceptedCount_m);
        txtAcceptedCount = (TextView) findViewById(R.id.txtAcceptedCount_m);
        txtPickedUpCount = (TextView) findViewById(R.id.txtPickedUpCount_m);
        txtLastSync = (TextView) findViewById(R.id.txtLastSync_m);
        txtDriverName = (TextView) findViewById(R.id.txtDriverName);
        txtDriverName.setText(DriverName);
        syncImg = (ImageView) findViewById(R.id.syncImg);
        syncImg.setVisibility(android.view.View.INVISIBLE);

        btnAdmin.setText(R.string.EmailLog);
        if(!ShowLog) {
    		btnAdmin.setVisibility(android.view.View.INVISIBLE);
          	btnAdmin.setEnabled(false);
          	btnAdmin.setFocusableInTouchMode(false);
          	btnAdmin.setFocusable(false);
        } 

        if(HideExit) {
    		btnExit.setVisibility(android.view.View.INVISIBLE);
          	btnExit.setEnabled(false);
          	btnExit.setFocusableInTouchMode(false);
          	btnExit.setFocusable(false);
        } 

    	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
	// Sleeps first and then posts, so the first tick comes one interval after start. For example,
	// TransmitInterval 30 gives 30000 ms, and 0 gives the default 360000 ms (6 minutes).
	background = new Thread(new Runnable() 
	{
    		public void run() 
    		{
	   			int interval = 360000;
    			if(TransmitInterval>0)
    				interval = TransmitInterval * 1000;
    			// Any exception, including an interrupt during sleep, is logged and the loop
    			// continues until EndSync is true.
    			while(!EndSync)
    			{
    				try
    				{
    					Thread.sleep(interval);

    					Message msg = new Message();
    					
    					Bundle data = new Bundle();
    					data.putInt("TransmitInterval", TransmitInterval);
    					data.putInt("GPSInterval", GPSInterval);
    					
					msg.setData(data);

					handler.sendMessage(msg);
    				}
    				catch(Exception e)
    				{
    					Log.e(LogTAG, e.toString());
    				}
    			}
    		}
    	});

	// Posts first and then sleeps, so a snapshot is taken right after start. It then repeats every
	// GPSInterval seconds, or every 120000 ms (2 minutes) by default.
	Snapshots = new Thread(new Runnable() 
	{
    		public void run() 
    		{
	   			int interval = 120000;
    			if(GPSInterval>0)
    				interval = GPSInterval *1000;
    			while(!EndSync)
    			{
    				try
    				{
    					Message msg = new Message();
    					
    					Bundle data = new Bundle();
    					data.putInt("GPSInterval", GPSInterval);

					msg.setData(data);

					GPShandler.sendMessage(msg);
    					
    						Thread.sleep(interval);
    				}
    				catch(Exception e)
    				{
    					Log.e(LogTAG, e.toString());
    				}
    			}
    		}
    	});
        

        // With booleans, the non-short-circuit `|` gives the same result as `||`. The lock is
        // taken once, whether one or both threads run.
        if(GatherSnapshots | backgroundSync)
        {
        	wl.acquire();
        	UseWakeLock = true;    		
        }
        
        if(GatherSnapshots)
        	Snapshots.start();
        
        if(backgroundSync)
        	background.start();
        
        
		btnUnAccepted.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				Intent i = new Intent(ccMobileMainScreen.this, ccMobileUnacceptedOrders.class);
				startActivity(i);
			}
	    });

		// Reads one location first and stamps that same position on every accepted order. count
		// adds up the rows each single accept reports. For example, three orders each returning 1
		// show "3 Orders Accepted".
		btnAcceptAll.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		float[] GPS = GetGeoLocation();
    			int count = 0;
	    		db = mOpenHelper.getWritableDatabase();
		        Cursor c = mOpenHelper.cursorSelectOrders(db, 1, 1, 1);
		        startManagingCursor(c);
		        c.moveToFirst();
		        while (!c.isAfterLast()) { 
	    			String orderno = c.getString(c.getColumnIndex("OrderNo"));

	    			int records = mOpenHelper.AcceptPendingOrderSingle(db, orderno, GPS);
	        		count += records;
	    			
	        		// Move to the next row
	        		c.moveToNext();
		        }
	        	stopManagingCursor(c);
	        	c.close();
	        	
	        	String message = String.valueOf(count) + " Orders Accepted";
	        	
	        	ad.setTitle("Results");
	        	ad.setMessage(message);
	        	// `ad` is one dialog shared by all the button handlers, and setButton replaces the
	        	// button it had before.
	        	ad.setButton("OK", new DialogInterface.OnClickListener() { 
	        	    public void onClick(DialogInterface dialog, int which) { 
	        	    // Close dialog
	        	      ad.dismiss();
	        	    } 
	        	});
	        	ad.show();
	    		// Refreshes the counts so the unaccepted buttons disable once no pending orders
	    		// are left.
	    		initialize();
			}
	    });

		btnAccepted.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				Intent i = new Intent(ccMobileMainScreen.this, ccMobileAcceptedOrders.class);
				startActivity(i);
			}
	    });

		btnPickedUp.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				Intent i = new Intent(ccMobileMainScreen.this, ccMobilePickedUpOrders.class);
				startActivity(i);
			}
	    });
    
		btnAdmin.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// The progress dialog is shown on the main thread, the logs are gathered on a
	    		// background thread, and the outcome is handled back on the main thread. On
	    		// success, the logs are passed to the collector's send call; on failure, the error
	    		// dialog is shown. Both dialogs are created through onCreateDialog.
	    		new AsyncTask<Void, Void, Boolean>() {

	    			@Override
	    			protected void onPreExecute() {
	    				// Show a waiting dialog
	    				showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
	    			}

					@Override
	    			protected Boolean doInBackground(Void... params) {
						return mLogCollector.collect();
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);

						if(result) {
							mLogCollector.sendLog("support@vendor.example", "ccMobile Error Log", "Attached is the ccMobile Log for Debugging Purposes.");

						} else {
							showDialog(ccMobileMainScreen.DIALOG_FAILED_TO_COLLECT_LOGS);
						}
					}

	    		}.execute();
	    	}
	    });

		// Unbinds first and then stops the service only if it still reports running. It then sets
		// EndSync so both worker loops stop, shows the home screen, finishes, and ends the process
		// with System.exit(0).
		btnExit.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

	  	  // Exit the Application
	  	 	if(ccMobileSyncService.isRunning()) {
	  	       // If we're bound to the service unbind, and then stop the service
	  	       if (mIsBound) {
	  	           doUnbindService();
	  	       }

	  	       // Double Check ccMobileSyncService is not running
	  	       if(ccMobileSyncService.isRunning()) {
	  	    	   // Check Service status, then stop
	  	    	   stopService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class));
	  	       }
	    		}
	    		Logout = true;
	    		EndSync = true;
	      	Intent startMain = new Intent(Intent.ACTION_MAIN);
	      	startMain.addCategory(Intent.CATEGORY_HOME);
	      	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      		startActivity(startMain);
	      		finish();	                
	      		System.exit(0);
	    	}
	    });

		// Does the same shutdown as exit, but instead returns to the CCMobile screen. CLEAR_TOP
		// with SINGLE_TOP reuses an existing instance of that screen and removes the activities
		// above it, and the ManualLogout extra tells that screen the logout was requested by the
		// user.
		btnLogout.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

	    	 // Exit the Application, then redirect to Login Screen 
	  	 	if(ccMobileSyncService.isRunning()) {
	  	       // If we're bound to the service unbind, and then stop the service
	  	       if (mIsBound) {
	  	           doUnbindService();
	  	       }

	  	       // Double Check ccMobileSyncService is not running
	  	       if(ccMobileSyncService.isRunning()) {
	  	    	   // Check Service status, then stop
	  	    	   stopService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class));
	  	       }
	    		}
	    		Logout = true;
	    		EndSync = true;
	        	
	      		Intent i = new Intent(ccMobileMainScreen.this, CCMobile.class);
	      		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	      		i.putExtra("ManualLogout", true);
	      		startActivity(i);
	      		finish();	                
	    	}
	    });
	    
		// When this press is the one that binds, mService is still null because the connection
		// callback has not run yet, so nothing is sent. A later press then goes through.
		btnSync.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

    		// Check Network
    		if (!isNetworkAvailable()) {
		    		ad.setTitle("Network Unavailable");
		    		ad.setMessage("No Internet Connection");
		    		ad.setButton("OK", new DialogInterface.OnClickListener() { 
		    		    public void onClick(DialogInterface dialog, int which) { 
		    		    // Close dialog
		    		      ad.dismiss();
		    		    } 
		    		});
		    		ad.show();    			
    		} else {
		    		if(!SyncInProgress) {
		                // Check Service status, then bind if not bound.
		    			if(!mIsBound) {
		    				doBindService();
		    			}
		
		                sendManualSyncToService();
		    		}
    			}
	    	} 
	    });
    }
    
    private void sendManualSyncToService() {
        // The request for a manual sync is sent only once the service is connected;
        // otherwise the request is silently dropped.
        if (mIsBound) {
            if (mService != null) {
                try {
                    // Request a manual sync from the service
                    Message msg = Message.obtain(null, ccMobileSyncService.MSG_SYNC_NOW_VALUE);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                	
                }
            }
        }
	}

	/**
	 * Parses a barcode-scan result and shows its contents in a toast when the result is non-null.
	 * Screen rotation is unlocked for any result, whatever the request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(res!=null) {
            Toast.makeText(this, "Scan Result: " + res.getContents(), Toast.LENGTH_LONG).show();
        }
        mUnLockScreenRotation();    
    }    

    /**
     * On a normal launch, both onStart and onResume call initialize, so the header is filled
     * twice.
     */
    @Override
    public void onResume() {
    	super.onResume();
        db = mOpenHelper.getWritableDatabase();
        
        initialize();
    }

    /**
     * Runs on every destroy, including a configuration change, so the sync service is unbound and
     * stopped then too. EndSync is set after db.close, so a worker tick that arrives in between
     * can still reach the database.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(ccMobileSyncService.isRunning()) {
	       // If we're bound to the service unbind, and then stop the service
	       if (mIsBound) {
	           doUnbindService();
	       }
	
	       // Double Check ccMobileSyncService is not running
	       if(ccMobileSyncService.isRunning()) {
	    	   // Check Service status, then stop
	    	   stopService(new Intent(ccMobileMainScreen.this, ccMobileSyncService.class));
	       }
    	}
        db.close();
        Logout = true;
        EndSync = true;
        locationManager.removeUpdates(onLocationChange);
        if(checkLocationPermission()) {
            locationManager.removeGpsStatusListener(onGpsStatusChange);
        }
    	if(UseWakeLock) {
    		wl.release();
    		UseWakeLock = false;
    	}
    }
    

    /**
     * Resets all three counts to "0" first, because GetOrderCounts only returns rows for statuses
     * that have orders. Status "1" fills unaccepted, "2" fills accepted and "4" fills picked up,
     * and rows with any other status are ignored. For example, rows (1,3) and (4,0) enable the
     * unaccepted and accept-all buttons, but leave the accepted and picked-up buttons disabled.
     */
    public void initialize() {
        /*****
         * Populate the Main Screen (Header)
         ****/
    	
        final Cursor c;
        ccMobileApp globalVars = ((ccMobileApp)getApplicationContext());
        // The GPS status listener feeds the static Satellites count that snapshots record. It is
        // added on every refresh.
        if(checkLocationPermission()) {
		    locationManager.addGpsStatusListener(onGpsStatusChange);
		}

        String msg = "Last Sync: ";
        // If Last Sync Was unsuccessful, highlight and Mark
        if(!globalVars.getLastSyncStatus()) {
        	txtLastSync.setTextColor(Color.RED);
        	msg = "(!) " + msg;
        	Log.i(LogTAG, "Last Sync Uncsuccessful");
        } else {
        	txtLastSync.setTextColor(Color.parseColor("#CCCCCC"));
        }
        
        txtLastSync.setText(msg + globalVars.getLastSyncTime());
        txtUnAcceptedCount.setText("0");
        txtAcceptedCount.setText("0");
        txtPickedUpCount.setText("0");

        db = mOpenHelper.getWritableDatabase();
        c = mOpenHelper.GetOrderCounts(db);
        startManagingCursor(c);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            if(c.getString(c.getColumnIndex("OrderStatus")).equals("1")) {
            	txtUnAcceptedCount.setText(c.getString(c.getColumnIndex("Count")));
            } else if(c.getString(c.getColumnIndex("OrderStatus")).equals("2")) {
            	txtAcceptedCount.setText(c.getString(c.getColumnIndex("Count")));
            } else if(c.getString(c.getColumnIndex("OrderStatus")).equals("4")) {
            	txtPickedUpCount.setText(c.getString(c.getColumnIndex("Count")));
            }
            c.moveToNext();
        }
		stopManagingCursor(c);
		c.close();
		
		// Disable Unaccpted Button if no Orders Unaccepted
		if((txtUnAcceptedCount.getText().equals("0") | txtUnAcceptedCount.getText().equals(""))) {
			btnUnAccepted.setEnabled(false);
			btnAcceptAll.setEnabled(false);
		} else {
			btnUnAccepted.setEnabled(true);
			btnAcceptAll.setEnabled(true);
		}

		if((txtAcceptedCount.getText().equals("0") | txtAcceptedCount.getText().equals(""))) {
			btnAccepted.setEnabled(false);
		} else {
			btnAccepted.setEnabled(true);
		}

		if((txtPickedUpCount.getText().equals("0") | txtPickedUpCount.getText().equals(""))) {
			btnPickedUp.setEnabled(false);
		} else {
			btnPickedUp.setEnabled(true);
		}
    }
    
    // Check Location permission before calling this function
	private boolean checkLocationPermission() {
		return(checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED);
	}

    /**
     * Uses only the last known location of the best enabled fine-accuracy provider, falling back
     * to GPS, and does not wait for a new fix. It returns {lat, lng}, with 0 in place of any value
     * it cannot get, such as when permission is missing or no fix exists.
     */
    public float[] GetGeoLocation()
    {
		try
		{
    		Location location = null;
    		Criteria criteria = new Criteria();
    	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	    provider = locationManager.getBestProvider(criteria, true);
    	    if(provider == null || provider.length() <= 0) {
    	    	Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
    	    	provider = LocationManager.GPS_PROVIDER;
    	    }
    	  	if(checkLocationPermission()) {
    	    	location = locationManager.getLastKnownLocation(provider);	
    	    }
    		float fLat = 0;
    		float fLng = 0;
				try
				{
				    // If the current location could not be found
				    if(location != null)
				    {
				        System.out.println("Provider " + provider + " has been selected.");
	
				        fLat = (float)location.getLatitude();
				        fLng = (float)location.getLongitude();
				    }
				    else
				    {
				    	Log.i(LogTAG, "Location Not found.");
				    	fLat = 0;
				    	fLng = 0;
				    }
				}
				catch (Exception e)
				{
				    Log.e(LogTAG, String.valueOf(e.getMessage()));
				    fLng = 0;
				}
		
				float[] gps = new float[2];
				gps[0] = fLat;
				gps[1] = fLng;
		
				return gps;
			}
			catch (Exception e) 
			{
				float[] gps = new float[2];
				gps[0] = 0;
				gps[1] = 0;
		
				return gps;
			}
	}

	boolean UseWakeLock;
	
	/**
	 * Each call renews a one-minute GPS update request, which keeps onLocationChange updating the
	 * app's last and previous fixes. It then picks a last known fix, judges its age, records
	 * speed, bearing, accuracy, satellite count and distance from the previous snapshot, and
	 * inserts one snapshot row. Nothing happens without location permission.
	 */
	public void CaptureSnapshot()
	{
	    if(checkLocationPermission()) {
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000*60*1 /* 1 min x 1000 (ms) */, 0, onLocationChange); 			
    		Location location = null;
    		Criteria criteria = new Criteria();
    		ccMobileApp appState = ((ccMobileApp)getApplicationContext());
    	
    		float[] prevLocFix = appState.getPreviousGPS();
    		Time lastSnapshot = appState.getLastSnapshotTime();
    		Time now = new Time("UTC");
    		now.setToNow();
    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
    		provider = locationManager.getBestProvider(criteria, true);
    		if(provider == null || provider.length() <= 0) {
    			Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
    			provider = LocationManager.GPS_PROVIDER;
    		}
    		location = locationManager.getLastKnownLocation(provider);
    		// If there is no location, the age stays based on 0, so the computed age is the whole
    		// epoch time in seconds and can never pass as fresh.
    		long locationAge = 0;
    		try {
    			locationAge = location.getTime();
    		} catch (NullPointerException e) {
    		}
    		long nowInMillis = now.toMillis(true);
    		long durationInMillis = nowInMillis - locationAge;
    		long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
    		
    		// When the fine provider has no fix, the best coarse provider's last fix is used
    		// instead, and its age is recomputed.
    		if(location == null) {
    			Log.i(LogTAG, "Unable to Get Location from GPS Provider, Trying Network");
    			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    			provider = locationManager.getBestProvider(criteria, true);
    			location = locationManager.getLastKnownLocation(provider);
        		try {
        			locationAge = location.getTime();
        		} catch (NullPointerException e) {
        		}
        		nowInMillis = now.toMillis(true);
        		durationInMillis = nowInMillis - locationAge;
        		seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
    		} else {
        		// A GPS fix older than 30 minutes (1800 s) is swapped for the best coarse
        		// provider's last fix, and the age is recomputed from that fix.
        		if(seconds>(30*60)) {
        			Log.i(LogTAG, "GPS Provider Location age = " + String.valueOf(seconds) + " seconds.  Using Network");
    				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    				provider = locationManager.getBestProvider(criteria, true);
        			location = locationManager.getLastKnownLocation(provider);
        			try {
        				seconds = TimeUnit.MILLISECONDS.toSeconds(nowInMillis - location.getTime());
        			} catch (NullPointerException e) {
        			}
        		}
    		}
    		
    		float fLat = 0;
    		float fLng = 0;
    		int speed = 0;
    		int bearing = 0;
    		float quality = 0;
    		int sats = 0;
    		float distance = 0;
    		float[] distResults = new float[3];
    		
			try
    		{
			    if(location != null)
			    {
			    	Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
			    	// Valid Location Fix 30 Minutes or Less
			    	if(seconds >= (30*60))
			    	{
			    		Log.i(LogTAG, "GPS age = " + String.valueOf(seconds) + " seconds. Invalid - Setting All to 0");
			    		fLat = 0;
			    		fLng = 0;
			    		speed = 0;
			    		bearing = 0;
			    		sats = 0;
			    		quality = 0;
			    		distance = 0;
			    		distResults[0] = 0;
			    		distResults[1] = 0;
			    		distResults[2] = 0;
			    	}
			    	else
			    	{
			    		Log.i(LogTAG, "GPS age = " + String.valueOf(seconds) + " seconds. Valid GPS");
        				fLat = (float)location.getLatitude();
        				fLng = (float)location.getLongitude();
        				bearing = (int)location.getBearing();
        				speed = (int)location.getSpeed();
        				// For example, a reported accuracy of 30 m gives a quality of 5.0.
        				quality = location.getAccuracy()/6; // Accuracy/Horizontal DOP
        				// The satellite count comes from the last GPS status event, not from this
        				// fix.
        				sats = Satellites;
        				
        				// Calculate Distance if there's previous data
                		if((prevLocFix[0]!=0) && (prevLocFix[1]!=0))
                		{
                 			Location.distanceBetween(prevLocFix[0], prevLocFix[1], fLat, fLng, distResults);
                 			distance = distResults[0];
                		}
                		// When the provider reports no speed, it is estimated from the distance
                		// and the time since the last snapshot. For example, 300 m over 60 s gives
                		// a speed of 5. The result is truncated to an int.
                		if((speed==0) && (lastSnapshot!=null)) {
                			long lastsnapshotInMillis = lastSnapshot.toMillis(true);
                            durationInMillis = nowInMillis - lastsnapshotInMillis;
                            seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
                			speed = (int)(distance/seconds);
                			Log.i(LogTAG, "Distance:" + String.valueOf(distance));
                			Log.i(LogTAG, "Seconds:" + String.valueOf(seconds));
                		}
			    	}
			    }
			    else
			    {
			    	Log.i(LogTAG, "Location Not found.");
			    	fLat = 0;
			    	fLng = 0;
			    	speed = 0;
			    	bearing = 0;
			    	sats = 0;
			    	quality = 0;
		    		distance = 0;
		    		distResults[0] = 0;
		    		distResults[1] = 0;
		    		distResults[2] = 0;
			    }
			}
			catch (Exception e)
			{
			    // Values read before the failure are kept
			    Log.e(LogTAG, String.valueOf(e.getMessage()));
			}
			
			// The position is stored as the previous fix even when it was zeroed, so the next
			// snapshot then skips the distance step.
			float[] gps = new float[2];
			gps[0] = fLat;
			gps[1] = fLng;
			
			appState.setPreviousGPS(gps);	    			
	
			appState.setLastSnapshotTime(now);

        	// Gets the writable database again before inserting, in case it was closed and
        	// reopened since onCreate.
        	db = mOpenHelper.getWritableDatabase();
	    	mOpenHelper.InsertIntoSnapshots(db, gps, speed, bearing,sats,distance,quality);
	    }
	}
    
    /**
     * Static, so every instance shares it. It is rewritten by onGpsStatusChange and read by
     * CaptureSnapshot.
     */
    public static int Satellites = 0;
    
    /**
     * Counts the satellites in the latest GPS status whenever a satellite-status or first-fix
     * event arrives. Any failure while reading the status is printed, and the previous count is
     * kept.
     */
    private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
    	@SuppressLint("MissingPermission")
		public void onGpsStatusChanged(int event) {
    		Iterable<GpsSatellite> satellites = null;
       		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS 
       		     || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
       		    try {
       		        GpsStatus status = null;
       		        if(checkLocationPermission()) {
       			        status = locationManager.getGpsStatus(null);
       		        }
       		        satellites = status.getSatellites();
       		        Satellites = 0;
       		        for(@SuppressWarnings("unused") GpsSatellite sat : satellites) {
       		        	Satellites++;
       		        }
       		    } catch (Exception e) {
       		        e.printStackTrace();
       		    }
       		  }
    	}
    };    
    
	/**
	 * Created on the main thread, so each tick from the transmit loop is handled there. The bundle
	 * values are only read into locals.
	 */
	Handler handler = new Handler() {
   		@Override
   		public void handleMessage(Message msg) {
   			Bundle bundle = msg.getData();
           	@SuppressWarnings("unused")
   			String lastSync = bundle.getString("LastSync");
           	@SuppressWarnings("unused")
   			int TransmitInterval = bundle.getInt("TransmitInterval");
           	@SuppressWarnings("unused")	
   			int GPSInterval = bundle.getInt("GPSInterval");
   		}
   	};

   	/**
   	 * Runs the snapshot on the main thread, whose looper requestLocationUpdates needs for its
   	 * callbacks. A snapshot is only taken when the GPS or network provider is enabled; both
   	 * branches make the same call.
   	 */
   	Handler GPShandler = new Handler() {
   		@Override
   		public void handleMessage(Message msg) {
   			Bundle bundle = msg.getData();
   			@SuppressWarnings("unused")
   			String lastSync = bundle.getString("LastSync");
           	@SuppressWarnings("unused")
   			int TransmitInterval = bundle.getInt("TransmitInterval");
           	@SuppressWarnings("unused")	
   			int GPSInterval = bundle.getInt("GPSInterval");
    		

			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				CaptureSnapshot();
			} else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				CaptureSnapshot();
			}
   		}
   	};
            
   	/**
   	 * Shifts the app's last fix into previous and then stores the new fix as last. CaptureSnapshot
   	 * also writes the previous fix, so that value holds whichever of the two wrote last.
   	 */
   	LocationListener onLocationChange = new LocationListener() 
   	{
		public void onLocationChanged(Location loc) 
		{
    		float fLat = (float)loc.getLatitude();
    		float fLng = (float)loc.getLongitude();
    	
    		float[] gps = new float[2];
    		gps[0] = fLat;
    		gps[1] = fLng;

    		final ccMobileApp appState = ((ccMobileApp)getApplicationContext());
    		appState.setPreviousGPS(appState.getLastGPS());
    		appState.setLastGPS(gps);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	
    /**
     * Treats any non-null active network as available, without checking whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
    
	/**
	 * IDs for the managed dialogs that showDialog passes to onCreateDialog.
	 */
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
	private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
	public static final int DIALOG_SEND_LOG = 345350;

	/**
	 * The managed-dialog system calls this once per id and reuses the result afterwards, and it
	 * returns null for any unknown id. The failed-to-collect case has no break and falls into the
	 * empty default, which does not change the result.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);    	
    	Dialog dialog = null;
    	
    	switch (id) {
    	case DIALOG_PROGRESS_COLLECTING_LOG:
    	{
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;

    		progress.setTitle("Progress");
    		progress.setMessage("Collecting logs...");
    		progress.setIndeterminate(true);
    	}
    	break;
    	case DIALOG_SEND_LOG:
    	case DIALOG_REPORT_FORCE_CLOSE:
    	{
    		String msg = "Do you want to send me your logs?";
    		if(id==DIALOG_REPORT_FORCE_CLOSE) {
    			msg = "It appears this app has been force-closed, do you want to report it to me?";
    		}
    		// Both buttons have null listeners, so pressing either one only dismisses the dialog.
    		builder.setTitle("Warning").setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setPositiveButton("Yes", null)
    		.setNegativeButton("No", null);
    		AlertDialog alert = builder.create(); 
    		dialog = alert;
    	}
    	break;
		case DIALOG_FAILED_TO_COLLECT_LOGS:
		{
    		builder.setTitle("Error").setMessage("Failed to collect logs.").setNegativeButton("OK", null);
    	    AlertDialog alert = builder.create();  
    		dialog = alert;
		}
    	default:
    	}  
    	  
        return dialog;  
    }

    /**
     * Copies the app-level session values into the bundle, so they can be put back if the process
     * is killed while this screen is in the background.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        ccMobileApp globalVars = ((ccMobileApp)getApplicationContext());
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
    	Log.i(LogTAG, "Saving Instance State Global Varriables");
        savedInstanceState.putString("DriverNo", globalVars.getDriverNo());
        savedInstanceState.putString("PIN", globalVars.getPIN());
        savedInstanceState.putString("address", globalVars.getServerAddress());
        savedInstanceState.putString("deviceID", globalVars.getDeviceID());
        savedInstanceState.putBoolean("allowTransfer", globalVars.getAllowTransfer());
        savedInstanceState.putBoolean("allowReject", globalVars.getAllowReject());
        savedInstanceState.putFloatArray("lastGPS", globalVars.getLastGPS());
        savedInstanceState.putFloatArray("previousGPS", globalVars.getPreviousGPS());
        savedInstanceState.putString("DriverName", globalVars.getDriverName());
        savedInstanceState.putString("LastSyncTime", globalVars.getLastSyncTime());
        Log.i(LogTAG, "Global Varriables Saved");
    }

    /**
     * A value is only restored when the app object has lost it, meaning it is null after a process
     * restart. The two boolean permissions have no null state, so they are always taken from the
     * bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      ccMobileApp globalVars = ((ccMobileApp)getApplicationContext());
      String lastSync = globalVars.getLastSyncTime();
      String driverNo = globalVars.getDriverNo();
      String PIN = globalVars.getPIN();
      String address = globalVars.getServerAddress();
      String deviceID = globalVars.getDeviceID();
      float[] lastGPS = globalVars.getLastGPS();
      float[] previousGPS = globalVars.getPreviousGPS();
      String driverName = globalVars.getDriverName();
 
    	Log.i(LogTAG, "Restoring Instance State Global Varriables");
    	Log.i(LogTAG, "current: " + lastSync + ", " + driverNo + ", " + address + ", " + deviceID + ", " + driverName);

    	
    	// Restore UI state from the savedInstanceState.
      // This bundle has also been passed to onCreate.
        if(driverNo == null)
        	globalVars.setDriverNo(savedInstanceState.getString("DriverNo")); 
        if(PIN == null)
        	globalVars.setPIN(savedInstanceState.getString("PIN"));
        if(address == null)
        	globalVars.setServerAddress(savedInstanceState.getString("address"));
        if(deviceID == null)
        	globalVars.setDeviceID(savedInstanceState.getString("deviceID"));
        globalVars.setAllowReject(savedInstanceState.getBoolean("allowReject"));
        globalVars.setAllowTransfer( savedInstanceState.getBoolean("allowTransfer"));
        if(lastGPS == null) 
        	globalVars.setLastGPS(savedInstanceState.getFloatArray("lastGPS"));
        if(previousGPS == null) 
        	globalVars.setPreviousGPS(savedInstanceState.getFloatArray("previousGPS"));
        if(driverName==null)
        	globalVars.setDriverName(savedInstanceState.getString("DriverName"));
        if(lastSync==null)
        	globalVars.setLastSyncTime(savedInstanceState.getString("LastSyncTime"));
        Log.i(LogTAG, "Instance State Global Varriables Restored");
        	
        Log.i(LogTAG, "restored: " + globalVars.getLastSyncTime() + ", " + globalVars.getDriverNo() + ", " + globalVars.getServerAddress() + ", " + globalVars.getDeviceID() + ", " + globalVars.getDriverName());
      }

	/**
	 * Pairs with any earlier orientation lock; SCREEN_ORIENTATION_UNSPECIFIED returns the choice
	 * to the system.
	 */
	private void mUnLockScreenRotation() {
		Log.i(LogTAG, "Unlocking Screen Rotation");
		// Let the system choose the orientation again
   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * A true status shows the sync icon and disables the sync button. A false status re-enables
	 * the button, hides the icon and calls initialize, so counts changed by the sync appear right
	 * away.
	 */
	private void setSyncStatus(boolean status) {
		if (status) {
			syncImg.setVisibility(android.view.View.VISIBLE);						
			btnSync.setFocusable(false);
			btnSync.setEnabled(false);
			SyncInProgress = true;
		} else {
			btnSync.setFocusable(true);
			btnSync.setEnabled(true);
			syncImg.setVisibility(android.view.View.INVISIBLE);
			if(ManualSync) {
				ManualSync = false;
			}
			SyncInProgress = false;
			initialize();
			Log.i(LogTAG, "Status Update complete");
		}
	}
}
