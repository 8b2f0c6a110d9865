/*
 * Sends a SOAP 1.1 Login request carrying a driver number and PIN to a server and returns the
 * reply as text. Call builds the endpoint from the given server URL plus a fixed path, wraps the
 * two values as request properties, posts the request with the Login SOAP action and converts the
 * response to a string. On failure it returns an error string instead of throwing, so callers must
 * tell success from failure by the string's content.
 */
package com.jaldedor.ccmobile;

import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WSLogin {
	private static final String LogTAG = "ccMobile";

	// Service constants
	public final String SOAP_ACTION = "http://tempuri.org/Login";
	public final String OPERATION_NAME = "Login";
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	public final String SOAP_ADDRESS = "http://service.example/mobileservice/service.asmx";
	public final String SOAP_ADDRESSPART= "/mobileservice/service.asmx";
	
	public String Call(String pDriver, String pPin, String pServerUrl)
	{
		String retValString="";
		// The server URL is joined directly to the fixed path, so it needs a scheme and host with
		// no trailing slash. A null URL produces the text null in front of the path.
		String ccWebServiceURL=pServerUrl+SOAP_ADDRESSPART;
		SoapObject request = null;
		// Create soap request object and set the method name that is going to be called
		request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

		// Set all input params
		PropertyInfo inputPropDriver = new PropertyInfo();
		inputPropDriver.setName("DriverNumber");
		inputPropDriver.setValue(pDriver);
		inputPropDriver.setType(Integer.class);
		request.addProperty(inputPropDriver);

		PropertyInfo inputPropPin = new PropertyInfo();
		inputPropPin.setName("PIN");
		inputPropPin.setValue(pPin);
		inputPropPin.setType(Integer.class);
		request.addProperty(inputPropPin);

		// Create soap envelope. Envelope is responsible for assembling Soap request
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Set output Soap object
		envelope.dotNet = true;
	    // Setting dotNet just above makes ksoap2 encode the request in the form that ASP.NET web
	    // services expect.
	    envelope.setOutputSoapObject(request);
	    // Create HttpTransportSE object. HttpTransportSE class is responsible
	    // for actual calling operation of the web service
		HttpTransportSE aHttpTransport = new HttpTransportSE(ccWebServiceURL);
	    // Invoke web service
		try
		{
			aHttpTransport.call(SOAP_ACTION, envelope);
			Object soapResult = envelope.getResponse();
			// getResponse returns the response body's value. A null result throws on toString and
			// falls into the generic catch below.
			Log.i(LogTAG,soapResult.toString());
			retValString=soapResult.toString();
		}
		catch (XmlPullParserException xException)
		{
			Log.e(LogTAG, xException.getMessage(),xException);		
			// An XML parse failure returns the fixed text Server Error. Any other exception, such
			// as a network error, returns the exception's toString.
			retValString="Server Error";
		}
		catch (Exception exception)
		{
			Log.e(LogTAG, exception.getMessage(),exception);
			retValString= exception.toString();
		}
		
		return retValString;
	}
}
