/*
 * A preference screen for six list settings, three order lists and their three sort orders, that
 * shows each list's chosen entry in white as its summary. onCreate loads the preference XML and
 * keeps a reference to each ListPreference. onResume fills all six summaries and registers the
 * activity as a change listener on the screen's shared preferences, and onPause unregisters it.
 * While registered, onSharedPreferenceChanged rebuilds only the summary for the key that changed.
 * onCreate must run first because the other methods use the references it sets.
 */
package com.jaldedor.ccmobile;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class UserPrefs extends PreferenceActivity
	 implements SharedPreferences.OnSharedPreferenceChangeListener {

 // UA list preference
 public static final String KEY_UAORDER_PREFERENCE = "listPref_u";
 
 // A list preference
 public static final String KEY_AORDER_PREFERENCE = "listPref_a";
 
 // PU list preference
 public static final String KEY_PUORDER_PREFERENCE = "listPref_p";
 
 // UA list sort order preference
 public static final String KEY_UAORDERSORT_PREFERENCE = "listord_u";
 
 // A list sort order preference
 public static final String KEY_AORDERSORT_PREFERENCE = "listord_a";
 
 // PU list sort order preference
 public static final String KEY_PUORDERSORT_PREFERENCE = "listord_p";

	 /**
	  * Each field is set in onCreate by key. findPreference returns null if the XML has no such
	  * key, and each cast assumes that key maps to a ListPreference.
	  */
	 private ListPreference mUAOrderPreference;
 private ListPreference mAOrderPreference;
 private ListPreference mPUOrderPreference;
 private ListPreference mUAOrderSortPreference;
 private ListPreference mAOrderSortPreference;
 private ListPreference mPUOrderSortPreference;

	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Must run before the findPreference lookups below, since the screen holds no preferences
		 // until this resource is added.
		 addPreferencesFromResource(R.xml.userprefs_menu);
		 
		 mUAOrderPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_UAORDER_PREFERENCE);
		 mAOrderPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_AORDER_PREFERENCE);
		 mPUOrderPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_PUORDER_PREFERENCE);
		 mUAOrderSortPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_UAORDERSORT_PREFERENCE);
		 mAOrderSortPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_AORDERSORT_PREFERENCE);
		 mPUOrderSortPreference = (ListPreference) getPreferenceScreen().findPreference(KEY_PUORDERSORT_PREFERENCE);

}

	 
	 @Override
	 protected void onResume() {
		 super.onResume();

         // Show the current entry of each list as its summary
         Spannable UACurrent = new SpannableString(mUAOrderPreference.getEntry().toString());
         // getEntry gives the display text that matches the stored value. If no value matches, it
         // returns null and the toString call above throws. The white span covers the whole
         // summary, from index 0 to its length.
         UACurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, UACurrent.length(), 0); 
         mUAOrderPreference.setSummary(UACurrent);
         
		 Spannable ACurrent = new SpannableString(mAOrderPreference.getEntry().toString());
		     ACurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ACurrent.length(), 0); 
         mAOrderPreference.setSummary(ACurrent);
         
		 Spannable PUCurrent = new SpannableString(mPUOrderPreference.getEntry().toString());		     
		     PUCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, PUCurrent.length(), 0); 
		 mPUOrderPreference.setSummary(PUCurrent);
		 
        Spannable UASortCurrent = new SpannableString(mUAOrderSortPreference.getEntry().toString());
         UASortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, UASortCurrent.length(), 0); 
         mUAOrderSortPreference.setSummary(UASortCurrent);
         
		 Spannable ASortCurrent = new SpannableString(mAOrderSortPreference.getEntry().toString());
		     ASortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ASortCurrent.length(), 0); 
         mAOrderSortPreference.setSummary(ASortCurrent);
         
		 Spannable PUOrderSortCurrent = new SpannableString(mPUOrderSortPreference.getEntry().toString());		     
		     PUOrderSortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, PUOrderSortCurrent.length(), 0); 
		 mPUOrderSortPreference.setSummary(PUOrderSortCurrent);

		 // Set up a listener whenever a key changes
		 PreferenceScreen ps = getPreferenceScreen();
		 SharedPreferences sp = ps.getSharedPreferences();
		 // Registering here rather than in onCreate pairs with the unregister call in onPause, so
		 // the listener is active only while the screen is in the foreground.
		 sp.registerOnSharedPreferenceChangeListener(this);
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();

		 // Unregister the key change listener
		 PreferenceScreen ps = getPreferenceScreen();
		 SharedPreferences sp = ps.getSharedPreferences();
		 // Balances the registration in onResume, so changes made while this screen is hidden do
		 // not call onSharedPreferenceChanged. onResume refreshes all six summaries on return, so
		 // no change is missed on screen.
		 sp.unregisterOnSharedPreferenceChangeListener(this);
	 }
	 
 	 /**
 	  * Runs for every key written to the shared preferences while the listener is registered. Keys
 	  * other than the six list keys match no branch and are ignored. Each branch repeats the
 	  * onResume formatting for one list, so any change to the white summary style has to be made
 	  * in both methods.
 	  */
 	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  
 		 if (key.equals(KEY_UAORDER_PREFERENCE)) {
 			 Spannable UACurrent = new SpannableString(mUAOrderPreference.getEntry().toString());
 			 UACurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, UACurrent.length(), 0); 
             mUAOrderPreference.setSummary(UACurrent);
 		 }
 		 
 		 if (key.equals(KEY_AORDER_PREFERENCE)) {
         	Spannable ACurrent = new SpannableString(mAOrderPreference.getEntry().toString());
         	ACurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ACurrent.length(), 0);
             mAOrderPreference.setSummary(ACurrent);
		 }
 		 
 		 if (key.equals(KEY_PUORDER_PREFERENCE)) {
 			 Spannable PUCurrent = new SpannableString(mPUOrderPreference.getEntry().toString());
 			 PUCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, PUCurrent.length(), 0);
             mPUOrderPreference.setSummary(PUCurrent);
 		 }
 		 
 		 if (key.equals(KEY_UAORDERSORT_PREFERENCE)) {
 			 Spannable UASortCurrent = new SpannableString(mUAOrderSortPreference.getEntry().toString());
 			 UASortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, UASortCurrent.length(), 0); 
              mUAOrderSortPreference.setSummary(UASortCurrent);
 		 } 
 		 
 		 if (key.equals(KEY_AORDERSORT_PREFERENCE)) {
 			 Spannable ASortCurrent= new SpannableString(mAOrderSortPreference.getEntry().toString());
 			 ASortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ASortCurrent.length(), 0);
              mAOrderSortPreference.setSummary(ASortCurrent);
 		 }
 		 
 		 if (key.equals(KEY_PUORDERSORT_PREFERENCE)) {
 			 Spannable PUOrderSortCurrent = new SpannableString(mPUOrderSortPreference.getEntry().toString());
 			 PUOrderSortCurrent.setSpan(new ForegroundColorSpan(Color.WHITE), 0, PUOrderSortCurrent.length(), 0);
              mPUOrderSortPreference.setSummary(PUOrderSortCurrent);
 		 }
 		 
	 }	 
}
