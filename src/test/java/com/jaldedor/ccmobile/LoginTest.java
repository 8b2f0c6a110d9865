package com.jaldedor.ccmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends DispatchTestCase {

	@Test
	public void loginOpensTheMainScreenWithTheDriversName() throws Exception {
		ccMobileMainScreen main = logIn("101", "1234").get();

		assertEquals("Dana Driver", ((TextView) main.findViewById(R.id.txtDriverName)).getText().toString());
		assertEquals("101", app.getDriverNo());
		assertEquals("1234", app.getPIN());
		assertTrue(app.getAllowTransfer());
	}

	@Test
	public void wrongPinShowsTheRefusal() throws Exception {
		CCMobile login = Robolectric.buildActivity(CCMobile.class).setup().get();
		((EditText) login.findViewById(R.id.edtDriverNo)).setText("101");
		((EditText) login.findViewById(R.id.edtPIN)).setText("9999");
		login.findViewById(R.id.btnLogin).performClick();

		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid Driver Number or PIN.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}
}
