/*
 * Keeps process-wide state for the app as one Application instance: the last sync outcome and
 * time, the snapshot time, the two most recent GPS readings, and driver and server settings. Each
 * is held by plain setters and getters with no validation or locking. It also offers fixed lookup
 * tables that turn condition, exception and package status names into integer ids and back, where
 * a list's array position equals the id the matching converter uses.
 */
package com.jaldedor.ccmobile;

import android.app.Application;
import android.text.format.Time;

public class ccMobileApp extends Application {

	private Boolean		LastSyncStatus;
	
	private String		LastSyncTime;
	private Time        LastSnapshotTime;
	/**
	 * The setters store the caller's array reference, not a copy, so later edits to that array
	 * show through here.
	 */
	private float[]     lastGPS;
	private float[]     previousGPS;
	
	private String DriverNo;
	private Boolean		allowReject;
	private Boolean		allowTransfer;
	private String      PIN;
	private String      address;
	private String      deviceID;
	private String      DriverName;
	
	public void setLastSyncStatus(Boolean value) {
		LastSyncStatus = value;
	}
	
	public Boolean getLastSyncStatus() {
		return LastSyncStatus;
	}
	
	
	public String getLastSyncTime() {
		return LastSyncTime;
	}
	
	public void setLastSyncTime(String value) {
		LastSyncTime = value;
	}
	
	public void setLastSnapshotTime(Time time) {
		LastSnapshotTime = time;
	}
	
	public Time getLastSnapshotTime() {
		return LastSnapshotTime;
	}
		
	public float[] getLastGPS() {
		return lastGPS;
	}
	
	public void setLastGPS(float[] gps) {
		lastGPS = gps;
	}
	
	public float[] getPreviousGPS() {
		return previousGPS;
	}
	
	public void setPreviousGPS(float[] gps) {
		previousGPS = gps;
	}
	//drivernumber
	public String getDriverNo() {
		return DriverNo;
	}
	public void setDriverNo(String value) {
		DriverNo = value;
	}
	
	//allowreject
	public Boolean getAllowReject() {
		return allowReject;
	}
	
	public void setAllowReject(Boolean value) {
		allowReject = value;
	}
	//allowtransfer
	public Boolean getAllowTransfer() {
		return allowTransfer;
	}
	
	public void setAllowTransfer(Boolean value) {
		allowTransfer = value;
	}
	//PIN
	public String getPIN() {
		return PIN;
	}
	
	public void setPIN(String value) {
		PIN = value;
	}
	//server address
	public String getServerAddress() {
		return address;
	}
	
	public void setServerAddress(String value) {
		address = value;
	}
	//deviceID
	public String getDeviceID() {
		return deviceID;
	}
	
	public void setDeviceID(String value) {
		deviceID = value;
	}
	
	//driver name
	public String getDriverName() {
		return DriverName;
	}
	
	public void setDriverName(String value) {
		DriverName = value;
	}
	
	//condition and exception data
	public String[] GetConditionList() {
		// A new array is built on each call, so callers may change it; index 1 is Damaged,
		// matching GetConditionID.
		return new String[] { 
			"Normal",
			"Damaged"
		};
	}
	
	public String[] GetExceptionList() {
		return new String[] {
			"None",
			"Overage",
			"Shortage",
			"Refused"
		};
	}
	
	public String[] GetPackageStatusList() {
		return new String[] {
			"Assigned",
			"Accepted",
			"PickedUp",
			"Delivered",
			"Exception"
		};
	}
	
	
	/**
	 * Matching ignores case, so "damaged" gives 1, while unknown text such as "Broken" falls back
	 * to 0; a null argument throws NullPointerException.
	 */
	public int GetConditionID(String condition) {
		if (condition.equalsIgnoreCase("Normal"))
			return 0;
		else if (condition.equalsIgnoreCase("Damaged"))
			return 1;
		
		return 0;
	}
	
	/**
	 * Same scheme as GetConditionID: "REFUSED" gives 3, and unmatched text gives 0, the id of
	 * None.
	 */
	public int GetExceptionID(String exception) {
		if (exception.equalsIgnoreCase("None"))
			return 0;
		else if (exception.equalsIgnoreCase("Overage"))
			return 1;
		else if (exception.equalsIgnoreCase("Shortage"))
			return 2;
		else if (exception.equalsIgnoreCase("Refused"))
			return 3;
		
		return 0;
	}
	
	/**
	 * Reverse of GetConditionID; ids outside 0..1, such as -1 or 7, return Normal.
	 */
	public String GetCondition(int id) {
		switch (id) {
		case 0:
			return "Normal";
		case 1:
			return "Damaged";
		default:
			return "Normal";
		}
	}
	public String GetException(int id) {
		switch (id) {
		case 0:
			return "None";
		case 1:
			return "Overage";
		case 2:
			return "Shortage";
		case 3:
			return "Refused";
		default:
			return "Normal";
		}
	}
	
	/**
	 * Ids 0 to 4 follow the GetPackageStatusList order, so 3 returns Delivered.
	 */
	public String GetPackageStatusDescriptions(int id) {
		switch (id) {
			case 0:
				return "Assigned";
			case 1:
				return "Accepted";
			case 2:
				return "PickedUp";
			case 3:
				return "Delivered";
			case 4:
				return "Exception";
			default:
				return "Normal";
		}
	}
}
