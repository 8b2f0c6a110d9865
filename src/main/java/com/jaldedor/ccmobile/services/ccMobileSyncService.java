/*
 * Runs as a bound Android service that periodically exchanges order data with a remote server and
 * stores location snapshots in the local database. Two Timers drive the work. The sync timer posts
 * a SyncTask whose background step uploads pending order statuses and snapshots, downloads orders
 * and acknowledges them. The GPS timer hands capture requests to GPShandler, which reads the best
 * last-known location and inserts a snapshot row. Clients bind through a Messenger, register a
 * reply Messenger, can ask for an immediate sync or flag a logout, and receive sync-status
 * messages. Order numbers are read before and after each sync, so newly appearing orders raise one
 * notification per status group.
 */
package com.jaldedor.ccmobile.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import com.jaldedor.ccmobile.CCMobileDBHelper;
import com.jaldedor.ccmobile.R;
import com.jaldedor.ccmobile.WSSync;
import com.jaldedor.ccmobile.ccMobileApp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Settings come from the shared preferences file and the database settings row at creation. The
 * timers keep running until onDestroy cancels them, whether or not any client is bound.
 */
public class ccMobileSyncService extends Service {

    //***********************************************************************************************
    // SERVICE
    //**********************************************************************************************

    /**
     * Clients access the service through a Messenger instance
     */

    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * These codes are matched against msg.what in IncomingHandler. MSG_SET_SYNC_STATUS_VALUE flows
     * the other way, as the code of every status message sent to registered clients.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SYNC_NOW_VALUE = 3;
    public static final int MSG_SET_SYNC_STATUS_VALUE = 4;
    /**
     * Package-private, so only classes in this package can name it; it only sets Logout, which
     * suppresses new-order notifications after syncs.
     */
    static final int MSG_LOGOUT_SYNC = 5;
    /**
     * Reply Messengers of bound clients, added and removed by replyTo; the send loops also drop
     * any client whose send throws RemoteException. Duplicates are not checked, so a client that
     * registers twice gets each message twice.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * Its binder is what onBind returns, so every client message is dispatched to IncomingHandler
     * on the Looper of the thread that constructed the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Requests arrive as msg.what codes; any other code falls through to the default
            // Handler behaviour.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);

                    break;
                case MSG_UNREGISTER_CLIENT:
                    // remove(Object) drops the first entry equal to replyTo and does nothing when
                    // that entry is absent.
                    mClients.remove(msg.replyTo);

                    // When the last client leaves and no sync is running, a sync starts at once,
                    // provided a network is reported.
                    if (mClients.size() == 0) {
                        // UI is not Bound to Service. Last Thing Running
                        if (!SyncInProgress) {
                            //Triger a Sync if one isnt running
                            Log.i(LogTAG, "Last Process unBound Sync Initiated");
                            // ManualSync makes DoSync request a full sync; onPostExecute clears it
                            // again.
                            ManualSync = true;
                            if(ccMobileSyncService.this.isNetworkAvailable()){
                                // This task is not stored in the sync field, which runOrderSync
                                // consults before it starts a timer sync; execute is called on
                                // this handler's thread, so onPreExecute runs here directly.
                                new SyncTask().execute();
                            }else {
                                Log.i(LogTAG, "NETWORK IS NOT AVAILABLE");
                            }

                        }
                    }

                    break;
                case MSG_SYNC_NOW_VALUE:
                    // While a sync is in progress the request is a no-op; nothing is queued and
                    // nothing is reported back to the client.
                    if (!SyncInProgress) {
                        Log.i(LogTAG, "Manual Sync Initiated");
                        ManualSync = true;
                        if(ccMobileSyncService.this.isNetworkAvailable()){
                            new SyncTask().execute();
                        }else {
                            Log.i(LogTAG, "NETWORK IS NOT AVAILABLE");
                        }
                    }
                    break;
                case MSG_LOGOUT_SYNC:
                    // Logout is only read in onPostExecute. Setting it skips CheckForNewOrders for
                    // every later sync of this service instance, since only onCreate sets it back
                    // to false.
                    Logout = true;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
       // Every bind returns the same Messenger binder, so all clients share the one
       // IncomingHandler.
       return mMessenger.getBinder();
    }

    //***********************************************************************************************
    // GLOBALS
    //**********************************************************************************************
    private static final String LogTAG = "ccMobile";
    /**
     * Notification ids: 1 is the fallback for an unknown order type, and 2, 3 and 4 belong to
     * unaccepted, accepted and picked-up orders. Foreground use takes the separate id 111.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    private static final int UA_NOTIFICATION_ID = 2;
    private static final int AC_NOTIFICATION_ID = 3;
    private static final int PU_NOTIFICATION_ID = 4;
    /**
     * Static, so isRunning() can report without a binding whether an instance has been created and
     * not yet destroyed.
     */
    private static boolean isRunning = false;
    Notification notification;
    /**
     * Set true in onPreExecute and false in onPostExecute of SyncTask; the client handler reads it
     * to refuse overlapping requested syncs.
     */
    boolean SyncInProgress;
    boolean Logout;
    boolean ManualSync;
    CCMobileDBHelper mOpenHelper;
    SQLiteDatabase db;
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * Order numbers read just before and just after a sync. CheckForNewOrders treats every post
     * entry missing from prev as new.
     */
    List<String> prevOrders;
    List<String> postOrders;
    private int[] prevcnts;
    private int[] postcnts;
    private int prevcount;
    private int count;
    private String provider;
    private LocationManager locationManager;
    /**
     * Public static, read by CaptureSnapshot as the satellite count of each valid snapshot.
     */
    public static int Satellites;
    private NotificationManager nm;
    /**
     * The Timer threads run runOrderSync and captureSnapshotGPS. Both timers are created with the
     * service and cancelled in onDestroy.
     */
    private Timer syncTimer = new Timer();
    private Timer gpsTimer = new Timer();
    /**
     * Counts timer-started syncs. runOrderSync raises it by incrementby and onDestroy resets it;
     * it only appears in log lines.
     */
    private int counter = 0;
    private int incrementby = 1;
    /**
     * Last SyncTask started by runOrderSync, kept so the next tick can cancel it if it has not
     * finished.
     */
    SyncTask sync = null;
    private boolean backgroundSync = false;
    private boolean AlwaysFullSync = false;
    private boolean GatherSnapshots = false;
    /**
     * Seconds between timer syncs and between snapshot captures, read from the database settings
     * row; zero or a negative value means 360 seconds.
     */
    int TransmitInterval;
    int GPSInterval;

    /**
     * This handler is created on the service's construction thread. The messages
     * captureSnapshotGPS sends and the Runnables runOrderSync posts therefore run on that thread's
     * Looper, not on the Timer threads.
     */
    Handler GPShandler = new Handler() {
        public void handleMessage(Message msg) {

            // Provider state is checked again because it can change between the timer tick and
            // this message; with both the GPS and network providers disabled no snapshot is taken.
            // The message contents are not read, and either branch calls CaptureSnapshot.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                //GPS ENABLED CAPTURE SNAPSHOT
                CaptureSnapshot();

            }else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                //Network Only capture
                CaptureSnapshot();

            }


        }
    };

    //***********************************************************************************************
    // VARIABLES AND HANDLERS
    //**********************************************************************************************

    LocationListener onLocationChange=new LocationListener() {
        // Keeps the two most recent fixes in the application object. The old last fix becomes the
        // previous one before the new latitude and longitude, narrowed to float, are stored.
        public void onLocationChanged(Location loc) {
            float[] temp = new float[2];
            temp[0] = (float) loc.getLatitude();
            temp[1] = (float) loc.getLongitude();
            ccMobileApp  app = (ccMobileApp) ccMobileSyncService.this.getApplicationContext();
            app.setPreviousGPS(app.getLastGPS());
            app.setLastGPS(temp);
        }

        // The provider and status callbacks do nothing; provider availability is rechecked on each
        // capture instead.
        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };
    private final GpsStatus.Listener onGpsStatusChange =new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
        }
    };

    //***********************************************************************************************
    // CLASS FUNCTIONS
    //**********************************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LogTAG, "Service Started.");

        // The preference file name matches the one GetDevicePrefs reads. All three switches
        // default to true when unset.
        SharedPreferences prefs = getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE);
        //get sync settings from preferences
        backgroundSync = prefs.getBoolean("chkBackgroundSync", true);
        GatherSnapshots = prefs.getBoolean("chkGatherSnapshots", true);
        AlwaysFullSync = prefs.getBoolean("chkBackgroundSyncFull", true);

        //Get database
        Context context = getApplicationContext();
        Cursor data;
        // The database opened here is fetched again through getWritableDatabase before each later
        // query.
        mOpenHelper = new CCMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();
        // get settings for snapshot capture interval
        data = mOpenHelper.getSettings(db);
        // Only the first settings row supplies the two intervals.
        data.moveToFirst();

        //get power manager
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        locationManager =    (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        TransmitInterval = data.getInt(data.getColumnIndex("TransmitInterval"));
        GPSInterval = data.getInt(data.getColumnIndex("GPSInterval"));
        data.close();

        // Intervals are stored in seconds and converted to milliseconds. For example,
        // TransmitInterval 120 gives 120000 ms, while 0 or a negative value keeps the 360000 ms
        // (six minute) default.
        int transinterval = 360000;
        if(TransmitInterval > 0){
            transinterval = TransmitInterval * 1000;
        }else {
            transinterval = 360000;
        }
        int gpsinterval = 360000;
        if(GPSInterval > 0){
            gpsinterval = GPSInterval * 1000;
        }else {
            gpsinterval = 360000;
        }

        SyncInProgress=false;
        Logout = false;
        ManualSync = false;

        // The first timed sync runs one full interval after creation, then repeats at that fixed
        // rate.
        if (backgroundSync) {
            syncTimer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run() {
                    runOrderSync();

                }}, transinterval, transinterval);
        }
        if (GatherSnapshots) {
            //request GPS location updates every minute
            if(checkLocationPermission()) {
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60000, 0  , onLocationChange);
            }
        }

        // The snapshot timer is scheduled even when GatherSnapshots is false. Its first delay is
        // zero, so a capture request is made as soon as the service is created.
        gpsTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                captureSnapshotGPS();

            }}, 0, gpsinterval);

            isRunning = true;


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LogTAG, "Received start id " + startId + ": " + intent);

        // From API 26 (O) the service is put in the foreground with a notification on the
        // "M_CH_ID" channel, which must exist first. SendNotification calls stopForeground(false)
        // later.
        notification = new Notification();

        // Below API 26 the placeholder notification is kept and the service is not put in the
        // foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("M_CH_ID", "ccmobile", NotificationManager.IMPORTANCE_HIGH));
            notification = new NotificationCompat.Builder(this, "M_CH_ID")
                    .setSmallIcon(R.drawable.box_unaccepted_notify).build();
            startForeground(111, notification);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops future ticks. A tick already running, and messages already queued on
        // GPShandler, still complete.
        if(syncTimer!=null){
            syncTimer.cancel();
        }
        if(gpsTimer!=null){
            gpsTimer.cancel();
        }
        // Removing the listener stops onLocationChange from writing fixes after the service is
        // gone.
        locationManager.removeUpdates(onLocationChange);

        counter = 0;
        Log.i(LogTAG, "Service Stopped.");
        isRunning = false;
    }


    public static boolean isRunning() {
        return isRunning;
    }

    private void runOrderSync(){
        Log.i(LogTAG, "Sync Timer doing work." + counter);
        try {
            // A previous timer sync that has not reached FINISHED is cancelled with interruption
            // before a new one is created, so the sync field always refers to the newest
            // timer-started task.
            if (sync != null) {
                if (sync.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0) {
                    sync.cancel(true);
                }
            }
            // Without an active network nothing is started and counter stays unchanged.
            if (isNetworkAvailable()){
                final SyncTask task = new SyncTask();
                sync = task;
                // Started on GPShandler's thread, where onPreExecute and onPostExecute then run
                // beside the client list's other users.
                GPShandler.post(new Runnable() {
                    public void run() {
                        task.execute();
                    }
                });

                counter += incrementby;
            } else {
                Log.i(LogTAG, "NETWORK IS NOT AVAILABLE");
            }



        } catch (Throwable t) { //you should always ultimately catch all exceptions in timer tasks.
            Log.e(LogTAG, "Sync Timer Tick Failed.", t);
        }

    }


    private void captureSnapshotGPS(){
        Log.i(LogTAG, "GPS Timer doing work." + counter);
        try {

            // No capture happens on the Timer thread; both branches only queue a message. The GPS
            // branch attaches GPSInterval in a Bundle.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                //GPS ENABLED CAPTURE SNAPSHOT
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("GPSInterval",GPSInterval);
                msg.setData(b);
                GPShandler.sendMessage(msg);

            }else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The network case is handed to GPShandler too, so the capture runs on its thread
                // and this Timer thread is free for the next tick.
                GPShandler.sendMessage(new Message());

            }

        } catch (Throwable t) { //you should always ultimately catch all exceptions in timer tasks.
            Log.e(LogTAG, "GPS Timer Tick Failed.", t);
        }

    }

    /**
     * Wraps the number between fixed text; for example, 7 is sent as the string ab7cd under key
     * str1, using the same message code as sync status.
     */
    private void sendMessageToUI(int intvaluetosend) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                //Send data as a String
                Bundle b = new Bundle();
                b.putString("str1", "ab" + intvaluetosend + "cd");
                Message msg = Message.obtain(null, MSG_SET_SYNC_STATUS_VALUE);
                msg.setData(b);
                mClients.get(i).send(msg);

            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front so this is safe to do inside the loop.
                Log.e(LogTAG, String.valueOf(e.getMessage()));
                mClients.remove(i);
            }

        }
    }

    /**
     * Clients receive the flag under the key syncStaus, spelled as here, with code
     * MSG_SET_SYNC_STATUS_VALUE. SyncTask sends true before each sync and false after it.
     */
    private void sendSyncStatusToUI(boolean status) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                //Send data as a Boolean
                Bundle b = new Bundle();
                b.putBoolean("syncStaus", status);
                Message msg = Message.obtain(null, MSG_SET_SYNC_STATUS_VALUE);
                msg.setData(b);
                mClients.get(i).send(msg);

            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front so this is safe to do inside the loop.
                Log.e(LogTAG, String.valueOf(e.getMessage()));
                mClients.remove(i);
            }

        }
    }

    /**
     * Captures order state, runs DoSync off the calling thread and compares order state
     * afterwards. The SUCCESS or ERROR result is not read by onPostExecute.
     */
    private class SyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The before-sync state must be captured here, before doInBackground starts. Otherwise
            // orders downloaded by this sync would already be in prevOrders and would never be
            // reported as new.
            prevOrders = GetOrdersList();
            prevcnts = GetOrderCounts();
            prevcount = GetUnacceptedOrders();
            SyncInProgress=true;
            sendSyncStatusToUI(SyncInProgress);
        }

        @Override
        protected String doInBackground(String... params) {
            String res = "";
            try{
                DoSync();
                // DoSync catches its own exceptions, so ERROR is only reached if something escapes
                // its handler.
                res = "SUCCESS";

            }catch(Exception e){
                Log.e(LogTAG,String.valueOf(e.getMessage()));
                res = "ERROR";
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.i(LogTAG,"Check Order Counts");
            // count and postcnts hold the after-sync counts; only postOrders feeds the new-order
            // check.
            count = GetUnacceptedOrders();
            postcnts = GetOrderCounts();
            postOrders = GetOrdersList();

            //if logging out then dont check for new orders
            if(!ccMobileSyncService.this.Logout)
                CheckForNewOrders();

            // ManualSync is cleared whether or not the sync succeeded, so the next timer sync
            // requests a full sync only when AlwaysFullSync is set.
            if(ManualSync){

                ManualSync=false;
            }

            // The flag is cleared last, so a requested sync arriving during notification work is
            // still refused.
            SyncInProgress=false;
            Log.i(LogTAG,"Update UI Status");
            sendSyncStatusToUI(SyncInProgress);


        }
    }

    /**
     * Scans the per-status count rows and returns Count for status 1. With no such row the result
     * is 0, and with several the last one wins.
     */
    private int GetUnacceptedOrders(){
        int count = 0;

        db = mOpenHelper.getWritableDatabase();
        Cursor data = mOpenHelper.GetOrderCounts(db);
        data.moveToFirst();
        // get current unaccepted order count
        while (data.isAfterLast() == false) {
            String orderstat = data.getString(data.getColumnIndex("OrderStatus"));
            if(orderstat.equals("1")){

                count = data.getInt(data.getColumnIndex("Count"));
            }

            data.moveToNext();
        }
        data.close();

        return count;


    }

    private int[] GetOrderCounts(){
        // The slots are fixed: index 0 holds status 1, index 1 holds status 2 and index 2 holds
        // status 4. For example, rows (1,3) and (4,2) give {3,0,2}; other statuses are ignored.
        int[] retOrderCounts = {0,0,0};

        db = mOpenHelper.getWritableDatabase();
        Cursor data = mOpenHelper.GetOrderCounts(db);
        data.moveToFirst();
        // get current unaccepted, accepted and picked up order counts
        while (data.isAfterLast() == false) {
            String orderstat = data.getString(data.getColumnIndex("OrderStatus"));
            if(orderstat.equals("1")){

                retOrderCounts[0] = data.getInt(data.getColumnIndex("Count"));
            }

            if(orderstat.equals("2")){

                retOrderCounts[1] = data.getInt(data.getColumnIndex("Count"));
            }

            if(orderstat.equals("4")){

                retOrderCounts[2] = data.getInt(data.getColumnIndex("Count"));
            }

            data.moveToNext();
        }
        data.close();

        return retOrderCounts;


    }

    private List<String> GetOrdersList(){
        List<String> retOrders= new ArrayList<>();

        db = mOpenHelper.getWritableDatabase();
        // A null cursor yields an empty list. A null OrderNo becomes the text null through the
        // string concatenation.
        Cursor data = mOpenHelper.GetCurrentOrders(db);
        // get current order numbers
        if(data != null){
            while (data.moveToNext()) {
                retOrders.add(data.getString(data.getColumnIndex("OrderNo"))+"");
            }
            data.close();
        }


        return retOrders;


    }

    /**
     * Requires prevOrders and postOrders to be set, which SyncTask does in onPreExecute and
     * onPostExecute.
     */
    private void CheckForNewOrders(){
            List<String> unaccepted = new ArrayList<String>();
            List<String> accepted = new ArrayList<String>();
            List<String> pickedup = new ArrayList<String>();

            // contains on a list makes this comparison quadratic; for example, 200 orders before
            // and 200 after mean up to 40000 string comparisons. Entries equal to START are never
            // reported.
            for (String order : postOrders) {
                Log.e("Order_Loop",order);
                        if(!prevOrders.contains(order)) {
                            if(!order.equals("START")) {
                                db = mOpenHelper.getWritableDatabase();
                                // The status is read after the sync, so an order that first
                                // appears already accepted is grouped as accepted. Statuses other
                                // than 1, 2 and 4 are dropped.
                                int status = mOpenHelper.GetOrderStatus(db, order);
                                switch (status) {
                                    case 1:

                                        unaccepted.add(order);
                                        break;
                                    case 2:

                                        accepted.add(order);
                                        break;
                                    case 4:

                                        pickedup.add(order);
                                        break;
                                }
                            }

                        }
            }

        // Each non-empty group sends its own notification, passing its size and its status code as
        // the type.
        if (unaccepted.size() > 0) {
            //send notification
            Log.i(LogTAG,"new unaccepted orders: " + unaccepted.size());
            SendNotification(unaccepted.size(), 1,unaccepted);
        }
        if (accepted.size() > 0) {
            //send notification
            Log.i(LogTAG,"new accepted orders: " + accepted.size());
            SendNotification(accepted.size(), 2,accepted);
        }
        if (pickedup.size() > 0) {
            //send notification
            Log.i(LogTAG,"new picked up orders: " + pickedup.size());
            SendNotification(pickedup.size(), 4,pickedup);
        }

    }

    /**
     * Builds the order list text, picks wording, action, icon and id from type, wakes the screen
     * and posts the notification. Any exception is logged and that notification is not shown.
     */
    private void SendNotification(int num,int type, List<String> orders){
        try {
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            StringBuilder spacedOrders = new StringBuilder();

            // Order numbers are joined with a comma and a space; for example, A1 and B2 give A1,
            // B2.
            for (String str : orders) {
                if (spacedOrders.length() > 0) {
                    spacedOrders.append(", ");
                }
                spacedOrders.append(str);
            }

            // values[0] holds the message wording and values[1] the intent action of the activity
            // opened on tap.
            String[] values = new String[]{"", "", ""};
            //unaccepted
            int resource = R.drawable.box_unaccepted_notify;
            int id = MY_NOTIFICATION_ID;

            if(type ==1){
                //unaccepted
                values[0] =  "New UnAccepted Orders pending.";
                values[1] = "com.jaldedor.ccMobileUnacceptedOrders";
                resource = R.drawable.box_unaccepted_notify;
                id = UA_NOTIFICATION_ID;
                notification = new Notification(R.drawable.box_unaccepted_notify, "Unaccepted Orders ", System.currentTimeMillis());
            }else if(type == 2) {
                //accepted
                values[0] =  "New Accepted Orders pending.";
                values[1] = "com.jaldedor.ccMobileAcceptedOrders";
                resource = R.drawable.box_accepted_notify;
                id = AC_NOTIFICATION_ID;
                notification = new Notification(R.drawable.box_accepted_notify, "Accepted Orders ", System.currentTimeMillis());
            }else if(type == 4) {
                //pickedup
                values[0] =  "New Picked Up Orders pending.";
                values[1] = "com.jaldedor.ccMobilePickedUpOrders";
                resource = R.drawable.box_pickedup_notify;
                id = PU_NOTIFICATION_ID;
                notification = new Notification(R.drawable.box_pickedup_notify, "Picked Up Orders ", System.currentTimeMillis());
            }else {
                values[0] =  "New Orders pending.";
                values[1] = "com.jaldedor.ccMobileMainScreen";
            }

            Context context = getApplicationContext();
            String title = "ccMobile - New Orders Received";

            Log.i(LogTAG, "start notification");
            // For example, num 2, type 1 and orders A1 and B2 give: There are 2 New UnAccepted
            // Orders pending.(A1, B2)
            String message = "There are " + String.valueOf(num) + " " + values[0] + "(" + spacedOrders.toString() + ")";

            Intent notificationIntent = new Intent(values[1]);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 and no flags are used. The PendingIntents differ by action, so each
            // order type opens its own screen.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            PowerManager.WakeLock wakelock;
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
            // ON_AFTER_RELEASE keeps it on briefly after release; the lock is released after
            // posting.
            wakelock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "My Tag");
            wakelock.acquire();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Oreo and above need a notification channel


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "M_CH_ID");
                notificationBuilder
                        /* Set icons and style of notification */
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(resource)
                        .setChannelId("M_CH_ID")
                        .setPriority(5)
                        .setContentTitle(title)
                        .setContentIntent(contentIntent)
                        .setContentText(message);

                int importance = NotificationManager.IMPORTANCE_HIGH;

                // Creating a channel whose id already exists does not add a second channel, so
                // repeating this on every call leaves one M_CH_ID channel.
                NotificationChannel notificationChannel = new NotificationChannel("M_CH_ID", "ccmobile", importance);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(notificationChannel);

                // Each status has its own id, which its list cancels when opened.
                mNotificationManager.notify(id, notificationBuilder.build());


            } else {
                // Before API 26 the channel settings are ignored, and the service briefly enters
                // the foreground with this notification under id 111.
                notification = new NotificationCompat.Builder(context, "M_CH_ID")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setSmallIcon(resource)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(5)
                        .setChannelId("M_CH_ID")
                        .setContentIntent(contentIntent)
                        .build();

                startForeground(111, notification);
            }

            // stopForeground(false) takes the service out of the foreground but keeps the
            // notification shown. On API 26 and above it ends the foreground state entered in
            // onStartCommand.
            stopForeground(false);

            Log.i(LogTAG, "notification sent");
            wakelock.release();
        } catch (Exception e) {

            Log.e(LogTAG,"Notification Fail - " + e.getMessage());
        }
    }

    /**
     * Only tests that some active network exists. Its connected state is not checked, so a network
     * that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ccMobileSyncService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Runs CaptureSnapshot on a background thread and maps the outcome to SUCCESS or ERROR;
     * onPostExecute ignores the result.
     */
    private class GPSTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String res = "";
            try {
                    CaptureSnapshot();

                    res = "SUCCESS";

            } catch (Exception e) {
                Log.e(LogTAG, String.valueOf(e.getMessage()));
                res = "ERROR";
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {


        }
    }


    /**
     * Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant returns false and disables
     * capture.
     */
    private boolean checkLocationPermission(){

        int fine_location = checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (fine_location == PackageManager.PERMISSION_GRANTED)
        {
            return  true;
        }

        return false;
    }

    // Capture the current location and store it as a snapshot
    public void CaptureSnapshot(){
        if(checkLocationPermission()){
            Criteria criteria = new Criteria();
            Location location=null;
            ccMobileApp  app = (ccMobileApp) this.getApplicationContext();
            // lasttime is the previous snapshot's time from the application object and may be null
            // before the first capture. nTime is now, in UTC.
            Time lasttime = app.getLastSnapshotTime();
            Time nTime = new Time ("UTC");
            nTime.setToNow();

            // The best enabled provider for fine accuracy is asked for first; passing true means a
            // disabled provider is never chosen.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            //get best provider
            provider = locationManager.getBestProvider(criteria, true);

            //fall back to GPS when no provider is returned
            if (((provider == null) || (provider.length()<= 0))) {
                Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
                provider = LocationManager.GPS_PROVIDER;
            }

            //get last known location
            if(checkLocationPermission()){
                location = locationManager.getLastKnownLocation(provider);
            }


            // locationAge ends up as the seconds between now and the fix time.
            long locationAge = 0;

            //if provider == gps, check timestamp if olderthan 30min use network provider
            if (location == null ) {

                // When the first provider has no last fix, the best coarse provider is tried once.
                Log.i(LogTAG, "Unable to Get Location from GPS Provider, Trying Network");
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                provider = locationManager.getBestProvider(criteria, true);


                location = locationManager.getLastKnownLocation(provider);

                // If the coarse provider also has no fix, the age falls back to now minus 0, a
                // very large number of seconds, and location stays null.
                try {
                    locationAge = location.getTime();
                }catch (NullPointerException ex){
                    locationAge = 0;
                }

                locationAge = nTime.toMillis(true) - locationAge;

                locationAge = TimeUnit.MILLISECONDS.toSeconds(locationAge);

            }else {
                try {
                    locationAge = location.getTime();
                }catch (NullPointerException ex){
                    locationAge = 0;
                }

                locationAge = nTime.toMillis(true) - locationAge;

                locationAge = TimeUnit.MILLISECONDS.toSeconds(locationAge);

                // A fix older than 1800 s (30 minutes) triggers a switch to the best coarse
                // provider. The age is then recomputed for the new fix.
                if (locationAge > 1800) {
                    Log.i(LogTAG, "GPS Provider Location age = " + String.valueOf(locationAge) + " seconds.  Using Network");
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    provider = locationManager.getBestProvider(criteria, true);

                    location = locationManager.getLastKnownLocation(provider);
                    // If the coarse provider has no fix, location becomes null and the old age is
                    // kept, which ends in the not-found branch below.
                    try {
                        locationAge = TimeUnit.MILLISECONDS.toSeconds(nTime.toMillis(true) - location.getTime());
                    }catch (NullPointerException ex){
                    }

                }

            }

            // These zero defaults are what gets stored when no usable fix is found.
            double lat = 0;
            double lon = 0;
            float[] averageGPS = {0,0,0};
            int speed= 0;
            int bearing=0;
            float accuracy=0;
            int satellites=0;
            float distance=0;

            try{
                if (location != null) {
                    Log.i(LogTAG, "GPS Provider " + provider
                            + " has been selected.");

                    // A fix is valid only when strictly younger than 1800 s. An age of exactly
                    // 1800 s did not trigger the provider switch above, yet it is rejected here,
                    // zeroing every field.
                    if ((locationAge < 1800)) {
                        Log.i(LogTAG, "GPS age = " + String.valueOf(locationAge) + " seconds. Valid GPS");
                        // The coordinates pass through float, so stored values carry float
                        // precision.
                        lat = (float) location.getLatitude();
                        lon = (float) location.getLongitude();
                        bearing =(int) location.getBearing();
                        speed =(int) location.getSpeed();
                        // The stored accuracy is the reported accuracy in metres divided by 6.
                        accuracy = location.getAccuracy()/6;
                        satellites = Satellites;

                        //retrieve previous GPS
                        db = mOpenHelper.getWritableDatabase();
                        // The previous position comes from the database, not from the application
                        // object. A zero latitude or longitude there counts as no previous point
                        // and leaves distance at 0.
                        float[] previousGPS = mOpenHelper.getPreviousGPS(db);
                        if ((previousGPS[0] != 0) && (previousGPS[1] != 0)) {
                            // distanceBetween writes the distance in metres into averageGPS[0].
                            Location.distanceBetween(previousGPS[0], previousGPS[1], lat, lon, averageGPS);
                            distance = averageGPS[0];
                        }

                        // Speed is derived only when the fix reports none, as distance over whole
                        // seconds since the last snapshot, truncated to int. For example, 600 m
                        // over 300 s gives 2.
                        if (speed == 0 ){
                            //compute speed based on time between previous and current GPS

                            if (lasttime != null) {
                                long millisec = nTime.toMillis(true) - lasttime.toMillis(true);
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisec);
                                speed = (int) (distance / seconds);

                                Log.i(LogTAG, "Distance:"+ String.valueOf(distance));
                                Log.i(LogTAG, "Seconds:"+ String.valueOf(seconds));
                            }
                        }
                    }else{
                        Log.i(LogTAG, "GPS age = " + String.valueOf(locationAge) + " seconds. Invalid - Setting All to 0");

                        lat = 0;
                        lon = 0;
                        bearing = 0;
                        speed = 0;
                        accuracy = 0;
                        satellites = 0;

                    }


                }else {

                    Log.i(LogTAG, "Location Not found.");

                }
            }catch (Exception ex){
                Log.e(LogTAG, String.valueOf(ex.getMessage()));
            }


            // The snapshot is written even when nothing valid was found, with zero values.
            float[] GPS = {(float) lat, (float) lon};

            // Recording the time here means the next derived speed is measured from this capture.
            app.setPreviousGPS(GPS);
            app.setLastSnapshotTime(nTime);

            //inserting snapshot
            db = mOpenHelper.getWritableDatabase();
            mOpenHelper.InsertIntoSnapshots(db, GPS, speed, bearing, satellites, distance,accuracy);
        }

    }

    /**
     * Shortcut that uses the service itself as the context.
     */
    public String[] GetDevicePrefs() {
        return GetDevicePrefs(this);
    }

    /**
     * Returns the server address and the device id, in that order. Missing values give empty
     * strings, so an unset address comes back as the scheme alone.
     */
    public static String[] GetDevicePrefs(Context context) {
        //GPS prefs
        SharedPreferences app_data = context.getSharedPreferences("com.jaldedor.ccmobile_preferences", MODE_PRIVATE);
        String ccserverurl = app_data.getString("ccserverurl", "");
        String ccserverid = app_data.getString("CCDeviceID", "");
        boolean usessl = app_data.getBoolean("useSSL", false);
        //remove http and https if it exists
        ccserverurl = ccserverurl.replace("http:", "").replace("https:","").replaceAll("^/+|/+$","");

        //Append ServerUrl either SSL, non-SSL
        ccserverurl = ((usessl) ? "https://" + ccserverurl : "http://" + ccserverurl);

        return  new String[]{ccserverurl, ccserverid};
    }


    public void DoSync() {
        try {
            // The network is checked again because it may have dropped since the task was started.
            if(!isNetworkAvailable()){
                return;
            }
            Log.i(LogTAG, "Start Sync");
            db = mOpenHelper.getWritableDatabase();
            // The helper returns three strings: the order-status XML, a comma-separated list of
            // snapshot entries included in the upload, and the order statuses to clear once the
            // server confirms.
            String[] orderstatusesandconfirmations = mOpenHelper.SendorderStatusesToServer(db);
            //get order changes as xml or blank
            String xml = orderstatusesandconfirmations[0];
            String snapshotstring = orderstatusesandconfirmations[1];
            String orderstoclear= orderstatusesandconfirmations[2];

            //return  instance data from app
            ccMobileApp  app = (ccMobileApp) this.getApplicationContext();



            //get driver number and PIN
            String[] driverinfo = mOpenHelper.GetDriverInfo(db);
            // The server address and device id come from preferences; the driver number and PIN
            // come from the database.
            String[] ccconninfo = GetDevicePrefs();
            String driverno = driverinfo[0];
            String driverpin = driverinfo[1];
            String ccserverurl = ccconninfo[0];
            String ccserverid = ccconninfo[1];

            WSSync wsmain = new WSSync();

            Log.i(LogTAG, "Driver: " + driverno + ", DeviceID: " + ccserverid);
            Log.i(LogTAG, "Sending XML: " + xml);
            //upload orders and download new ones


            Boolean fullSync = ManualSync;
            if (AlwaysFullSync) {

                fullSync = true;
            }

            // Index 0 of the response says whether the upload was accepted, and index 1 carries
            // order data or an error text.
            String[] syncresponse = wsmain.OrdersFromMobileAndBack(driverno, ccserverid, xml, ccserverurl, driverpin, fullSync, this.getApplicationContext());

            // Local statuses and snapshots are deleted only after the server answers true, so a
            // rejected upload leaves them in place for the next sync.
            if (syncresponse[0].equalsIgnoreCase("true")) {
                db = mOpenHelper.getWritableDatabase();
                int ordersremove = mOpenHelper.DeleteOrderStatus2(db, orderstoclear);
                Log.i(LogTAG, "Clearing " + String.valueOf(ordersremove) + " Confirmed Order Statuses from DB");
                if (snapshotstring.length()> 0) {
                    Log.i(LogTAG,"Snapshots Sent");
                    //clear snapshot values after successful upload
                    String[] snapshotlist = snapshotstring.split(",");
                    Log.i(LogTAG,"Clear Sent Snapshots from DB");
                    for ( int a = 0; a < snapshotlist.length; a++) {
                        db = mOpenHelper.getWritableDatabase();
                        mOpenHelper.DeleteSnapshot(db, snapshotlist[a]);
                    }
                    Log.i(LogTAG,"Snapshots Cleared");
                }

            }

            // A reply starting with ERROR in any letter case counts as failure. A reply shorter
            // than five characters makes substring throw, and the outer catch records a failed
            // sync.
            if (!syncresponse[1].substring(0, 5).equalsIgnoreCase("ERROR")) {
                Log.i(LogTAG,"Insert Orders");
                db = mOpenHelper.getWritableDatabase();
                // Inserted orders are confirmed to the server only when the helper returns some
                // text to acknowledge.
                String orderconfirm = mOpenHelper.InsertOrdersFromServer(db, syncresponse[1], fullSync);


                //confirm upload to server
                Log.i(LogTAG,"Acknowledge Orders: " + orderconfirm);
                if (orderconfirm.length() > 0) {
                    wsmain.OrderConfirmation(driverno, orderconfirm, ccserverurl);
                }

                ccMobileApp  appdata = (ccMobileApp) this.getApplicationContext();
                // The last sync time and status are kept in the application object, not in the
                // database.
                appdata.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
                appdata.setLastSyncStatus(true);

            } else {
                Log.i(LogTAG, "Sync ERROR: " + syncresponse[1]);
                ccMobileApp appdata = (ccMobileApp) this.getApplicationContext();
                appdata.setLastSyncStatus(false);
                // Host errors are logged from the matching phrase onward, dropping whatever text
                // precedes it.
                if (syncresponse[1].contains("HOSTERROR")) {
                    if(syncresponse[1].contains("Unable to resolve host")){

                        String currentMsg = syncresponse[1].substring(syncresponse[1].indexOf("Unable to resolve host"));
                        Log.e(LogTAG, currentMsg);
                    } else if (syncresponse[1].contains("Host is unresolved")) {
                        String currentMsg = syncresponse[1].substring(syncresponse[1].indexOf("Host is unresolved"));
                        Log.e(LogTAG, currentMsg);
                    }else if (syncresponse[1].contains("Server Unavailable")) {
                        String currentMsg = syncresponse[1].substring(syncresponse[1].indexOf("Server Unavailable"));
                        Log.e(LogTAG, currentMsg);
                    }else {
                        Log.e(LogTAG, syncresponse[1]);
                    }

                }
            }
        }catch (Exception e){
            // Any exception, including one from the server call, marks the last sync as failed
            // without changing the last sync time.
            ccMobileApp appdata = (ccMobileApp) this.getApplicationContext();
            appdata.setLastSyncStatus(false);
            Log.e(LogTAG, e.getMessage() +"::::connection errror");
        }
    }


}
