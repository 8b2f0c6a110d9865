/*
 * Shows the app's settings screen from a preference XML resource and keeps each summary in white
 * text, holding the stored value or a fixed description. onResume fills every summary and
 * registers the activity as a change listener, and onPause unregisters it, so
 * onSharedPreferenceChanged only refreshes summaries while the screen is in front. An email button
 * runs log collection on a background task, with a progress dialog before it and then either a
 * mail send or a failure dialog, all built by onCreateDialog from integer ids. Pressing back hands
 * the stored server URL to the caller with result code 100 and closes.
 */
package com.jaldedor.ccmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldedor.ccmobile.common.CollectLogs;

/**
 * Activity class for the preferences screen
 */
public class AppPreferenceActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {	
	
	/**
	 * Keys shared by the stored preference values and the preferences on the screen;
	 * findPreference in onCreate looks preferences up by the same strings.
	 */
	public static final String KEY_CHECKBOX_PREFERENCE = "checkbox_preference";
	public static final String KEY_CCSERVERURL_PREFERENCE = "ccserverurl"; 
	public static final String KEY_CCDEVICEID_PREFERENCE = "CCDeviceID";	
	public static final String KEY_CCDRIVERNUM_PREFERENCE = "DriverNumber";	
	public static final String KEY_CCPIN_PREFERENCE = "PIN";	
	public static final String KEY_LIST_PREFERENCE = "list_preference";
	/**
	 * Looked up once in onCreate and used by onResume and the change listener to set summaries, so
	 * each key must exist in the preference XML or setSummary is called on null.
	 */
	private EditTextPreference CCServerURL;
	private EditTextPreference CCDeviceID;
	private EditTextPreference CCDriverNum;	
	private EditTextPreference CCPIN;	
	private CheckBoxPreference chkHideExit;
	private CheckBoxPreference chkGatherSnapshots;
	private CheckBoxPreference chkBackgroundSync;
	private CheckBoxPreference useSSL;
	/**
	 * The named preferences file that every summary reads from, opened in private mode here and
	 * reopened in onBackPressed.
	 */
	private SharedPreferences appPrefs;
	private CollectLogs mLogCollector;	
	private Button btnEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Preferences load before setContentView, and the layout set there supplies the email
		// button found below.
		addPreferencesFromResource(R.xml.myapppreferences);	
		setContentView(R.layout.activity_prefs);
	
		mLogCollector = new CollectLogs(AppPreferenceActivity.this);
		
		appPrefs = getSharedPreferences("com.jaldedor.ccmobile_preferences",
		        MODE_PRIVATE);
		// The casts require these keys to be declared as checkbox or text preferences in the XML;
		// any other type throws ClassCastException.
		useSSL = (CheckBoxPreference) getPreferenceScreen().findPreference("useSSL");
		chkBackgroundSync = (CheckBoxPreference) getPreferenceScreen().findPreference("chkBackgroundSync");
		chkGatherSnapshots = (CheckBoxPreference) getPreferenceScreen().findPreference("chkGatherSnapshots");
		CCServerURL = (EditTextPreference) getPreferenceScreen().findPreference(KEY_CCSERVERURL_PREFERENCE);
		CCDeviceID= (EditTextPreference) getPreferenceScreen().findPreference(KEY_CCDEVICEID_PREFERENCE);
		CCDriverNum= (EditTextPreference) getPreferenceScreen().findPreference(KEY_CCDRIVERNUM_PREFERENCE);
		CCPIN= (EditTextPreference) getPreferenceScreen().findPreference(KEY_CCPIN_PREFERENCE);
		chkHideExit = (CheckBoxPreference) getPreferenceScreen().findPreference("chkHideExit");
		
		btnEmail = (Button)findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// collect runs off the main thread, while onPreExecute and onPostExecute run on
				// it, which is why the dialogs are shown and dismissed only in those two methods.
				new AsyncTask<Void,Void,Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {						
						return mLogCollector.collect();
					}
					
					protected void onPreExecute() {
						showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
					}
					protected void onPostExecute(Boolean finished) {
						// Dismissed before branching so the progress dialog closes whether
						// collection succeeded or not.
						dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
						if(finished) {
							
							
							mLogCollector.sendLog("support@mail.example", 
									"ccMobile Error Log", 
									"Attached is the ccMobile Log for Debugging Purposes.");
						} else
							showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
					}
				}.execute();
			}				
		});	
		
	}
	
	/**
	 * Every summary is rebuilt on return, because values may have changed while the listener was
	 * unregistered.
	 */
	protected void onResume() {
        super.onResume();

        //Set Summary Text Here
        Spannable spanStr;	
        // A missing key yields an empty string, so the span covers zero characters and the summary
        // is blank.
        spanStr = new SpannableString(appPrefs.getString(KEY_CCDEVICEID_PREFERENCE, ""));
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
        CCDeviceID.setSummary(spanStr);
        spanStr = new SpannableString(appPrefs.getString(KEY_CCSERVERURL_PREFERENCE, ""));
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
        CCServerURL.setSummary(spanStr);
        spanStr = new SpannableString(appPrefs.getString(KEY_CCDRIVERNUM_PREFERENCE, ""));
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
        CCDriverNum.setSummary(spanStr);
        
        String phash = "";
        String mpwd = appPrefs.getString(KEY_CCPIN_PREFERENCE, "");    
        
        // One asterisk per PIN character shows its length but not its digits: "1234" gives "****",
        // and an empty PIN gives a blank summary.
        for(int i = 0; i < mpwd.length();i++){
        	phash += "*";
        } 
        spanStr = new SpannableString(phash);
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
        CCPIN.setSummary(spanStr);        
        
		// The checkbox summaries are fixed descriptions, colored white like the value summaries.
		spanStr = new SpannableString("Removes the Exit Button From the Main Screen");
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
		chkHideExit.setSummary(spanStr);	
		
		spanStr = new SpannableString("Connect using SSL Authentication");
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
		useSSL.setSummary(spanStr);	     
		
		spanStr = new SpannableString("Automatically Sync Data with the Server");
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
		chkBackgroundSync.setSummary(spanStr);
		
		spanStr = new SpannableString("Send Location information to server");
        spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
		chkGatherSnapshots.setSummary(spanStr);
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);  
		
    }
	
    protected void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);    
    }
    /**
     * Runs for each changed key; only the four text keys refresh a summary, and checkbox keys
     * match no branch. The new value is read from appPrefs rather than from the sharedPreferences
     * argument.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {       
    	if(key.equals(KEY_CCDEVICEID_PREFERENCE)) {
    		Spannable spanStr;	
    		spanStr = new SpannableString(appPrefs.getString(KEY_CCDEVICEID_PREFERENCE, ""));
            spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
            CCDeviceID.setSummary(spanStr);
    	} else if (key.equals(KEY_CCSERVERURL_PREFERENCE)) { 
    		Spannable spanStr;	
    		spanStr = new SpannableString(appPrefs.getString(KEY_CCSERVERURL_PREFERENCE, ""));
            spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
            
            // Reads the URL again from the file by name and logs it at error level under the tag
            // "Address" before setting the summary.
            SharedPreferences prefs = this.getSharedPreferences("com.jaldedor.ccmobile_preferences", Context.MODE_PRIVATE);
	    	Log.e("Address",prefs.getString("ccserverurl",""));
	    	
	    	CCServerURL.setSummary(spanStr);       
	    	
	    } else if (key.equals(KEY_CCDRIVERNUM_PREFERENCE)) {
	    	Spannable spanStr;	
    		spanStr = new SpannableString(appPrefs.getString(KEY_CCDRIVERNUM_PREFERENCE, ""));
            spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
            CCDriverNum.setSummary(spanStr);               	    
        } else if (key.equals(KEY_CCPIN_PREFERENCE)) {
        	// Same masking as in onResume, so the PIN summary stays a row of asterisks after each
        	// edit.
        	String phash = "";
            String mpwd = appPrefs.getString(KEY_CCPIN_PREFERENCE, "");    
            
            for(int i = 0; i < mpwd.length();i++){
            	phash += "*";
            }  
            Spannable spanStr;	
    		spanStr = new SpannableString(phash);
            spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), 0);
            CCPIN.setSummary(spanStr);
        }
    }

    /**
     * Acts only on the server URL key: when that preference is a text preference with non-blank
     * text, the text is logged under "URL_VAL"; any other key does nothing.
     */
    private void updatePreference(String key) {
       if(key.equals(KEY_CCSERVERURL_PREFERENCE)) {
    	   Preference pref = findPreference(key);
           if (pref instanceof EditTextPreference) {
               EditTextPreference etp = (EditTextPreference) pref;
               if (etp.getText().trim().length() > 0) {
            	   Log.e("URL_VAL",etp.getText());
                  
               }
           }
       }
    }
    
    /**
     * super.onBackPressed is not called; finish closes the activity after the result is set, so
     * the caller receives the current URL in the "url" extra with code 100.
     */
    @Override
    public void onBackPressed() {
    	Intent resultIntent = new Intent();     	
     
    	appPrefs = getSharedPreferences("com.jaldedor.ccmobile_preferences",
		        MODE_PRIVATE);
    	resultIntent.putExtra("url", appPrefs.getString(KEY_CCSERVERURL_PREFERENCE, ""));
    	setResult(100, resultIntent);
    	finish();	
    }
    
    /**
     * showDialog calls this the first time it sees an id, and later calls with that id reuse the
     * returned dialog. An id that matches no case returns null.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch(id) {
		// Both ids share one warning dialog that differs only in its message; the Yes and No
		// buttons have null listeners, so either one just dismisses it.
		case DIALOG_SEND_LOG:
		case DIALOG_REPORT_FORCE_CLOSE:
			String message = (id == DIALOG_SEND_LOG ? MSG_SEND_LOG : MSG_SEND_FORCE_CLOSE);
			builder.setTitle("Warning")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)				
			.setPositiveButton("Yes", null)
			.setNegativeButton("No", null);				
			dialog = builder.create();
			break;
		// Shown by the email task when collect returns false.
		case DIALOG_FAILED_TO_COLLECT_LOGS:
			builder.setTitle("Error")		
			.setMessage(MSG_FAILED_TO_COLLECT_LOGS)
			.setNegativeButton("OK", null);
			dialog = builder.create();
			break;
		// Indeterminate and without buttons; it stays open until dismissDialog is called in
		// onPostExecute.
		case DIALOG_PROGRESS_COLLECTING_LOG:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setTitle("Progress");
			pdialog.setMessage("Collecting logs...");
			pdialog.setIndeterminate(true);
			dialog = pdialog;
			break;		
		}
		return dialog;
	}
    
    
    /**
     * Dialog ids only need to be distinct, since they just select a case in onCreateDialog.
     */
    protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
	public static final int DIALOG_SEND_LOG = 345350;
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
	private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;

	/**
	 * Message texts chosen by onCreateDialog for the warning and error dialogs.
	 */
	private static final String MSG_SEND_LOG =
			"Do you want to send me your logs?";
	private static final String MSG_SEND_FORCE_CLOSE =
			"It appears this app has been force-closed, do you want to report it to me?";
	private static final String MSG_FAILED_TO_COLLECT_LOGS =
			"Failed to collect logs.";
}
