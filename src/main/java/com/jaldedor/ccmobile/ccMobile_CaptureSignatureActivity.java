package com.jaldedor.ccmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/** A Signature Capture Sample Activity. Demonstrate how to call the signature capture. Shows the result
 * in a toast.
 *
 */
public class ccMobile_CaptureSignatureActivity extends Activity {
	/**
	 * Request code that onActivityResult matches the returned result against.
	 */
	public static final int SIGNATURE_ACTIVITY = 1;
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main);
        // Wires up the button to start the signature capture activity
        ((Button) findViewById(R.id.signature))
        .setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    	final Intent intent = new Intent(ccMobile_CaptureSignatureActivity.this,
        	                    com.jaldedor.ccmobile.CaptureSignature.class);
        	            startActivityForResult(intent, SIGNATURE_ACTIVITY );
                        
                    }
                });
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGNATURE_ACTIVITY ) {
        	if (resultCode == RESULT_OK) {
        		// Expects an Intent carrying a "status" extra on RESULT_OK. If either is missing,
        		// this throws.
        		Bundle bundle = data.getExtras();
        		String status = bundle.getString("status");
        		// The match ignores case. Any other status shows no toast.
        		if (status.equalsIgnoreCase("done")) {
        			Toast toast = Toast.makeText(this, "Signature capture successful!", Toast.LENGTH_SHORT);
        			// The toast sits at the top, offset 105 by 50 pixels.
        			toast.setGravity(Gravity.TOP, 105, 50);
        			toast.show();
        		}
        	}
        }
    }
}
