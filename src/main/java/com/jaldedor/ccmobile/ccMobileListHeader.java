/*
 * Base list activity that shows the main layout under a custom title bar built from window_title;
 * subclasses get title and icon fields left unset.
 */
package com.jaldedor.ccmobile;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ccMobileListHeader extends ListActivity {

    protected TextView title;
    protected ImageView icon;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    }
}
