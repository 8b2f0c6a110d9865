/*
 * Runs as a bound Android service that logs GPS fixes into the application object and runs two
 * timed background loops. On creation it registers a GPS listener if fine-location permission is
 * granted, then reads transmit and GPS intervals from the first settings row. The data loop sleeps
 * one transmit interval and posts a message to handler, which calls DoSync. The GPS loop posts a
 * message to GPShandler and then sleeps. Both loops stop when onDestroy sets the volatile EndSync
 * flag, and clients reach the instance through LocalBinder.
 */
package com.jaldedor.ccmobile;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ccMobile_BackgroundServices extends Service {
    private static final String tag = "GPSLoggerService";

    private static boolean showingDebugToast = false;

    private LocationManager lm;

    /**
     * Static GPS thresholds are read only when startBackgroundServices registers for updates, so
     * the setters below affect only services started afterwards.
     */
    private static long minTimeMillis = 2 * 1000 ; // Default to 2 seconds

    private static long minDistanceMeters = 10; // Default to 10 meters

    private static float minAccuracyMeters = 35; // Default to 35 meters

    private LocationManager locationManager;

    private LocationListener locationListener;

    private String provider;

    public static final String DATABASE_NAME = "GPSLOGGERDB";

    public static final String POINTS_TABLE_NAME = "LOCATION_POINTS";
    public static final String TRIPS_TABLE_NAME = "TRIPS";

    private int lastStatus = 0;

    /**
     * Volatile so that the worker threads see the value written by shutdownBackgroundServices on
     * another thread.
     */
    private volatile boolean EndSync;

    private CCMobileDBHelper mOpenHelper;

    private SQLiteDatabase db;

    private boolean backgroundSync = true;

    private boolean GatherSnapshots = true;

    private int TransmitInterval;

    private int GPSInterval;

    private ProgressDialog pd;


    /**
     * Built with no looper argument, so it runs on the looper of the thread that constructs the
     * service, and DoSync runs there rather than on dataThread.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            String strDT = extras.getString("LastSync");
            int syncInterval = extras.getInt("TransmitInterval");
            int gpsInterval = extras.getInt("GPSInterval");

            //Send Data to server

           DoSync();
        }

    };

    /**
     * Receives the per-cycle message from GPSThread and unpacks its bundle.
     */
    Handler GPShandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            String strDT = extras.getString("LastSync");
            int syncInterval = extras.getInt("TransmitInterval");
            int gpsInterval = extras.getInt("GPSInterval");
        }

    };

    private final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######");

    private final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    private NotificationManager mNM;

    @Override
	public void onCreate() {
		super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        startBackgroundServices();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownBackgroundServices();
        // Cancel the persistent notification.
        mNM.cancel(R.string.local_service_started);
        // Tell the user we stopped.
        Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/**
	 * Returned to every binding client; getService hands back this same service instance.
	 */
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		ccMobile_BackgroundServices getService() {
			return ccMobile_BackgroundServices.this;
		}
	}

    private void startBackgroundServices() {

        // Connect the GPS Manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Without the permission no listener is registered, but the GPS loop still runs and reads
        // whatever fix the application already holds.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
        }

        Context context = getApplicationContext();

        mOpenHelper = new CCMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();

        // Expects the settings table to have at least one row; if it has none, moveToFirst returns
        // false and the getInt calls below fail.
        Cursor cSettings = mOpenHelper.getSettings(db);
        cSettings.moveToFirst();
        this.TransmitInterval = cSettings.getInt(cSettings.getColumnIndex("TransmitInterval"));
        this.GPSInterval = cSettings.getInt(cSettings.getColumnIndex("GPSInterval"));
        cSettings.close();
        // The database is closed here, and DoSync reopens it on each sync.
        db.close();

        EndSync = false;

        Thread dataThread = new Thread(new Runnable(){
           public void run() {
               // The default of 360000 ms is six minutes; a stored TransmitInterval of 60 seconds
               // gives 60 * 1000 = 60000 ms.
               int nInterval = 360000;

               if (TransmitInterval > 0)
                nInterval = TransmitInterval * 1000;

           while(!EndSync) {
               try {
                   // Sleeping before sending means the first sync comes one full interval after
                   // start. EndSync is checked only after a message is sent, so one more sync can
                   // follow a shutdown.
                   Thread.sleep(nInterval);

                   Message message = new Message();
                   Bundle extras = new Bundle();
                   extras.putInt("TransmitInterval", TransmitInterval);
                   extras.putInt("GPSInterval", GPSInterval);
                   message.setData(extras);
                   handler.sendMessage(message);


               }
               catch (Exception err)
               {

               }
              }
           }
        });

        Thread GPSThread = new Thread(new Runnable(){
            public void run() {
                // The default of 120000 ms is two minutes, and GPSInterval is likewise given in
                // seconds.
                int nInterval = 120000;

                if (GPSInterval > 0)
                    nInterval = GPSInterval * 1000;

                while(!EndSync) {
                    try {
                        // The cast requires the app's Application class to be ccMobileApp.
                        ccMobileApp sgp = (ccMobileApp)getApplicationContext();
                        float[] myLatLng = sgp.getLastGPS();
                        Message message = new Message();
                        Bundle extras = new Bundle();
                        extras.putInt("GPSInterval", GPSInterval);
                        message.setData(extras);
                        GPShandler.sendMessage(message);
                        // This loop sends before it sleeps, so its first message goes out at once.
                        Thread.sleep(nInterval);
                    }
                    catch (Exception err)
                    {

                    }
                }
            }
        });

       // Both flags are set true at declaration and never changed in this class, so both threads
       // always start.
       if (GatherSnapshots == true) {
            GPSThread.start();
       }

        if (backgroundSync == true)
            dataThread.start();

    }
    private void shutdownBackgroundServices() {
        // Stop the worker threads and location updates.
        EndSync = true;
        // Called even if no updates were registered; the threads end only on their next EndSync
        // check.
        locationManager.removeUpdates(locationListener);
    }

    public class MyLocationListener implements LocationListener {
        /**
         * Doubles are narrowed to float, which keeps about seven significant digits.
         */
        public void onLocationChanged(Location loc) {
            float [] fMyLocation = new float[2];
            fMyLocation[0] = (float) loc.getLatitude();
            fMyLocation[1] = (float) loc.getLongitude();

            ccMobileApp sgp = (ccMobileApp)getApplicationContext();
            // The current fix is moved to "previous" before the new one is stored, so the
            // application keeps the two most recent fixes.
            sgp.setPreviousGPS(sgp.getLastGPS());

            sgp.setLastGPS(fMyLocation);

        }
        @Override
        public void onProviderDisabled(String provider) {
            if (showingDebugToast) {
                Toast.makeText(getBaseContext(), "onProviderDisabled: " + provider,
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onProviderEnabled(String provider) {
            if (showingDebugToast) {
                Toast.makeText(getBaseContext(), "onProviderEnabled: " + provider,
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // showStatus stays null for any status code not listed below.
            String showStatus = null;
            if (status == LocationProvider.AVAILABLE) showStatus = "Available";
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
                showStatus = "Temporarily Unavailable";
            if (status == LocationProvider.OUT_OF_SERVICE)
                showStatus = "Out of Service";
            // lastStatus starts at 0, the value of OUT_OF_SERVICE, so a first report of Out of
            // Service shows no toast.
            if (status != lastStatus && showingDebugToast) {
                Toast.makeText(getBaseContext(),
                        "new status: " + showStatus, Toast.LENGTH_SHORT).show();
            }
            lastStatus = status;

        }
    }

    public void DoSync() {
        // SendorderStatusesToServer must return at least two elements, read below as the result
        // and the count.
        db = mOpenHelper.getWritableDatabase();
        String [] results =mOpenHelper.SendorderStatusesToServer(db);
         String strResult = results[0], strCount = results[1];

        // The driver number, server address, PIN and device id all come from the shared
        // application object.
        ccMobileApp sgp = (ccMobileApp)getApplicationContext();
        String strDriverNo = sgp.getDriverNo();
        String strServer = sgp.getServerAddress();
        String strPassword = sgp.getPIN();
        String strDeviceID = sgp.getDeviceID();

        Boolean bPull=false;

        WSSync sync = new WSSync();
    }

    /**
     * Static, so the value is shared by every instance of the service.
     */
    public static void setMinTimeMillis(long minTimeMillis) {
        ccMobile_BackgroundServices.minTimeMillis = minTimeMillis;
    }

    public static long getMinTimeMillis() {
        return minTimeMillis;
    }

    public static void setMinDistanceMeters(long minDistanceMeters) {
        ccMobile_BackgroundServices.minDistanceMeters = minDistanceMeters;
    }

    public static long getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public static float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }

    public static void setMinAccuracyMeters(float minAccuracyMeters) {
        ccMobile_BackgroundServices.minAccuracyMeters = minAccuracyMeters;
    }

    /**
     * Controls the provider and status toasts in MyLocationListener; the value is read when each
     * callback runs.
     */
    public static void setShowingDebugToast(boolean showingDebugToast) {
        ccMobile_BackgroundServices.showingDebugToast = showingDebugToast;
    }

    public static boolean isShowingDebugToast() {
        return showingDebugToast;
    }
}
