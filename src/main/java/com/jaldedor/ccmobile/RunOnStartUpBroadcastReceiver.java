/*
 * Decides, when a broadcast arrives, whether to open the CCMobile activity automatically. Static
 * getters read a boot flag and three stored settings from the default shared preferences. The
 * activity starts in a new task only when the flag is true and the driver number, PIN and server
 * URL are all non-empty; otherwise the receiver only logs which case applied.
 */
package com.jaldedor.ccmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class RunOnStartUpBroadcastReceiver extends BroadcastReceiver {
	private static final boolean BOOTUP_TRUE=true;
	private static final boolean BOOTUP_FALSE=false;
	private static final String DRIVERID_KEY="DriverNumber";
	private static final String PIN_KEY="PIN";
	private static final String SERVERURL_KEY="ccserverurl";
	private static final String BOOTUP_KEY = "RunOnBoot";

	private static final String LogTAG = "ccMobile";
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// A boot flag that was never saved reads as false, so automatic start stays off until the
		// setting is stored as true.
		if (getBootup(context)==false) {
			Log.i(LogTAG, "broadcast received, flag false");
		}
		else {
			Log.i(LogTAG, "broadcast received, flag true"); 
			String ccdriverLn=getDriverID(context);
			String ccpin=getPIN(context);
			String webserviceurl=getServerUrl(context);
	
			//check driverID, pin, webserviceurl present then run automatically
			if (IsNotNullorEmpty(ccdriverLn) & IsNotNullorEmpty(ccpin) & IsNotNullorEmpty(webserviceurl)) {
				Log.i(LogTAG, "credentials present Start Service"); 
				Intent actIntent = new Intent(context, CCMobile.class);
		        // A receiver's Context has no activity task, so starting an activity from it needs
		        // FLAG_ACTIVITY_NEW_TASK.
		        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(actIntent);
			}
			else {
				Log.i(LogTAG, "credentials missing, Prevent Auto-Start"); 
			}
		}
		}
	
	public boolean IsNotNullorEmpty(String s){
		// Null and zero-length strings both count as missing. A string of only spaces counts as
		// present.
		if((s != null) && (s.length() != 0)) {
			return true;
		} else {
			return false;
		}
	}
	
		public static boolean getBootup(Context cntx) {
			return PreferenceManager.getDefaultSharedPreferences(cntx).getBoolean(BOOTUP_KEY, BOOTUP_FALSE);
		}
		public static String getServerUrl(Context cntx) {
			return PreferenceManager.getDefaultSharedPreferences(cntx).getString(SERVERURL_KEY, null);
		}
		public static String getDriverID(Context cntx) {
			return PreferenceManager.getDefaultSharedPreferences(cntx).getString(DRIVERID_KEY, null);
		}
		public static String getPIN(Context cntx) {
			return PreferenceManager.getDefaultSharedPreferences(cntx).getString(PIN_KEY, null);
		}

}
