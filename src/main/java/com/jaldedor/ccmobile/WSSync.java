/*
 * Wraps each remote operation of a SOAP order service in one public method, moving order data
 * between a driver's device and a server. Each method builds a request with named, typed
 * properties, wraps it in a SOAP 1.1 envelope in .NET mode, and posts it to the caller's server
 * address plus a fixed service path. It then turns the reply into a string, boolean or int. Order
 * XML going up is compressed with Deflate and sent as base64 bytes, and order data coming back is
 * base64 text that is decoded and inflated into a string. The methods share no mutable state, so
 * they can be called in any order, and failures are reported through return values or marker
 * strings rather than thrown exceptions.
 */
package com.jaldedor.ccmobile;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WSSync {

	/**
	 * Tag for every log line; the send-and-receive sync method appends a suffix when logging its
	 * compression and decompression errors.
	 */
	private static final String LogTAG = "ccMobile";
	private Context context;

	/**
	 * Each SOAP action must match the operation name its method builds into the request object, or
	 * the server will not route the call; the action constants and operation names below pair up
	 * one to one.
	 */
	public final String SOAP_ACTION = "http://tempuri.org/OrdersToMobile";
	public final String SOAP_ACTIONSEND = "http://tempuri.org/OrdersFromMobile";
	public final String SOAP_ACTIONSYNC = "http://tempuri.org/OrdersFromMobileAndBack";
	public final String SOAP_ACTIONCONF = "http://tempuri.org/ConfirmationFromMobile";
	public final String SOAP_ACTIONTRANS = "http://tempuri.org/OrderTransfer";
	public final String SOAP_ACTIONNEXT = "http://tempuri.org/NextOrderDriver";
	public final String OPERATION_NAME = "OrdersToMobile";
	public final String SENDOPERATION_NAME = "OrdersFromMobile";
	public final String SYNCOPERATION_NAME = "OrdersFromMobileAndBack";
	public final String CONFOPERATION_NAME = "ConfirmationFromMobile";
	public final String TRANSFEROPERATION_NAME = "OrderTransfer";
	public final String NEXTOPERATION_NAME = "NextOrderDriver";
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	public final String SOAP_ADDRESS = "http://demo.service-host.example/mobileservice/service.asmx";
	/**
	 * Appended directly to the caller's serverAddress to form the endpoint, so a serverAddress
	 * ending in a slash yields a double slash before this path.
	 */
	public final String SOAP_ADDRESSPART = "/mobileservice/service.asmx";

	/**
	 * Moves an order to another driver and returns true only when the reply text equals "true"
	 * ignoring case, as Boolean.parseBoolean decides. Any transport error, SOAP fault or null
	 * reply ends in the catch and yields false, so a refusal and a failure look the same to the
	 * caller.
	 */
	public boolean OrderTransfer(String currentDriver, String PIN, String orderNo, String serverAddress, String transdriver) {
		boolean retVal = false;
		String soapAddress = serverAddress + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject("http://tempuri.org/",
				"OrderTransfer");

		PropertyInfo PIproperties = new PropertyInfo();
		PIproperties.setName("CurrentDriverNumber");
		PIproperties.setValue(currentDriver);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("PIN");
		PIproperties.setValue(PIN);
		PIproperties.setType(String.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("OrderNo");
		PIproperties.setValue(orderNo);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("TransferDriverNumber");
		PIproperties.setValue(transdriver);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// In dotNet mode ksoap2 namespace-qualifies the request parameters the way ASP.NET
		// services expect; without it the server may see the parameters as missing.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAddress);

		try {
			androidHttpTransport.call(SOAP_ACTIONTRANS, envelope);

			// getResponse gives the first property of the reply body; calling toString on a null
			// reply throws, and the catch below turns that into false.
			Object response = envelope.getResponse();
			Log.i(LogTAG, response.toString());

			retVal = Boolean.parseBoolean(response.toString());
		} catch (Exception e) {
			Log.e(LogTAG, String.valueOf(e.getMessage()));
			retVal = false;
		}

		return retVal;
	}
	
	/**
	 * Returns the whole number the server sends back for the order. Any failure, including a reply
	 * that is not a whole number such as "" or "12.5", gives 0, so callers cannot tell a real 0
	 * from an error.
	 */
	public int NextOrderDriver(String currentDriver, String orderNo, String serverAddress) {
		int retVal = 0;
		String soapAddress = serverAddress + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject("http://tempuri.org/",
				"NextOrderDriver");

		PropertyInfo PIproperties = new PropertyInfo();
		PIproperties.setName("CurrentDriverNumber");
		PIproperties.setValue(currentDriver);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("OrderNo");
		PIproperties.setValue(orderNo);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAddress);
		Object response = null;
		try {
			androidHttpTransport.call(SOAP_ACTIONNEXT, envelope);

			response = envelope.getResponse();
			Log.i(LogTAG, response.toString());

			retVal = Integer.parseInt(response.toString());
		} catch (Exception e) {
			Log.e(LogTAG, String.valueOf(e.getMessage()));
			retVal = 0;
		}

		return retVal;
	}

	/**
	 * Uploads the driver's order XML in compressed form and returns the server's reply text. If
	 * compression fails it returns "ERROR", and if the call fails it returns the exception's
	 * toString, so callers must inspect the text to tell success from failure.
	 */
	public String OrdersFromMobile(String driverID, String deviceID,
			String XML, String serverAddress) {
		// getBytes uses the platform default charset, and the server must decode the inflated
		// bytes with the same charset.
		byte[] b = XML.getBytes();
		byte[] c = null;
		
		// Deflate the XML before sending
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DeflaterOutputStream zstream = new DeflaterOutputStream(stream);
			zstream.write(b, 0, b.length);
			// Closing the deflater flushes the final block and the zlib trailer; reading the
			// buffer before this close would give a truncated payload that the server cannot
			// inflate.
			zstream.close();
			c = stream.toByteArray();
		} catch (IOException e) {
			Log.e(LogTAG, String.valueOf(e.getMessage()));
			return "ERROR";
		}

		String soapAddress = serverAddress + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject("http://tempuri.org/",
				"OrdersFromMobile");

		PropertyInfo PIproperties = new PropertyInfo();
		PIproperties.setName("DriverNumber");
		PIproperties.setValue(driverID);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("DeviceID");
		PIproperties.setValue(deviceID);
		PIproperties.setType(String.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("XML");
		PIproperties.setValue(c);
		PIproperties.setType(byte[].class);
		request.addProperty(PIproperties);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		
		envelope.dotNet = true;
		
		// Registering MarshalBase64 lets the envelope serialize the byte[] property as base64
		// text; without it the compressed XML cannot be encoded.
		MarshalBase64 marshal = new MarshalBase64();
	    marshal.register(envelope); 
	    envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";  
	    
		
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				soapAddress);
		Object response = null;
		try {
			androidHttpTransport.call(SOAP_ACTIONSEND, envelope);
			response = envelope.getResponse();
			Log.i(LogTAG, response.toString());
		} 
		catch (Exception e2) {
			// On failure the exception's text takes the place of the reply, so the caller receives
			// a description of the failure instead of order results.
			response = e2.toString();
			Log.e(LogTAG, String.valueOf(e2.getMessage()));
		}
		
		return response.toString();
	}

	/**
	 * Uploads orders and downloads the current set in one round trip. returns[0] holds the
	 * server's status text or an exception message. returns[1] holds the inflated order data only
	 * when the status is "true" in any case and decompression succeeds; otherwise it holds a
	 * string starting with "ERROR".
	 */
	public String[] OrdersFromMobileAndBack(String driverID, String deviceID,
			String XML, String serverAddress, String PIN,
			boolean fullSync, Context context) {
		// Both slots start as empty strings, so if compression throws, returns[0] is still ""
		// rather than null.
		String[] returns = { "", "" };
		Log.i(LogTAG, "Starting Send/Recieve Sync");
		byte[] b = XML.getBytes();
		
		try {

			// Deflate the XML before sending
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DeflaterOutputStream zstream = new DeflaterOutputStream(stream);
			zstream.write(b, 0, b.length);
			zstream.close();
			// b now holds the compressed bytes, which are what the XML property below carries.
			b = stream.toByteArray();
		
			String soapAddress = serverAddress + SOAP_ADDRESSPART;
			SoapObject request = new SoapObject("http://tempuri.org/",
				"OrdersFromMobileAndBack");

			PropertyInfo PIproperties = new PropertyInfo();
			PIproperties.setName("DriverNumber");
			PIproperties.setValue(driverID);
			PIproperties.setType(Integer.class);
			request.addProperty(PIproperties);
	
			PIproperties = new PropertyInfo();
			PIproperties.setName("DeviceID");
			PIproperties.setValue(deviceID);
			PIproperties.setType(String.class);
			request.addProperty(PIproperties);
	
			PIproperties = new PropertyInfo();
			PIproperties.setName("XML");
			PIproperties.setValue(b);
			PIproperties.setType(byte[].class);
			request.addProperty(PIproperties);
	
			PIproperties = new PropertyInfo();
			PIproperties.setName("PIN");
			PIproperties.setValue(PIN);
			PIproperties.setType(Integer.class);
			request.addProperty(PIproperties);
	
			PIproperties = new PropertyInfo();
			PIproperties.setName("FullSync");
			PIproperties.setValue(fullSync);
			PIproperties.setType(Boolean.class);
			request.addProperty(PIproperties);
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			
			 MarshalBase64 marshal = new MarshalBase64();
			 marshal.register(envelope); 
			 envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";  
	
			envelope.setOutputSoapObject(request);
	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					soapAddress);
			SoapObject response = null;
			
			String responseStr = "";
			String byteStream = "";
			try {
				androidHttpTransport.call(SOAP_ACTIONSYNC, envelope);
				// The reply must be a complex object whose property 0 is the status text and
				// property 1 is the base64 compressed order data; a plain primitive reply fails
				// this cast and lands in the catch.
				response = (SoapObject) envelope.getResponse();
				response.toString();
				Log.e(LogTAG,"PROPERTY COUNT ::" + response.getPropertyCount());
				responseStr = response.getPropertyAsString(0);
				byteStream = response.getPropertyAsString(1);
				
				if (responseStr.length() <= 0 | responseStr == null) {
					responseStr = "ERROR Occured in Sync";
				}
				if (byteStream.length() <= 0 | byteStream == null) {
					byteStream = "ERROR Occured in Sync";
				}
				Log.i(LogTAG, responseStr);
				Log.i(LogTAG, String.format("%s Bytes Received",
						byteStream.length()));
			} catch (Exception e) {
				// On failure responseStr becomes the exception message and byteStream keeps
				// whatever was read before the failure, so the decode branch below is entered only
				// if that message happens to read "true".
				Log.e(LogTAG, e.getMessage() + "::::Received response::::::" + responseStr);
				responseStr = String.valueOf(e.getMessage());
			}
			returns[0] = responseStr;

			// Example: a status of "True" with a non-empty payload is base64-decoded, inflated and
			// returned in returns[1]. A status of "false" falls through to the plain "ERROR"
			// marker.
			if (responseStr.equalsIgnoreCase("true") && byteStream != "") {
				// Decode the Base64 payload
				byte[] compressedData = Base64.decode(byteStream, Base64.DEFAULT);
				
				 try
				 {
				 // Uncompress the blob
				 Log.i(LogTAG, "Decrypting Order Stream....");
				 InflaterInputStream instream = null;
            	 // Decompress the bytes
				 ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            	 ByteArrayInputStream in = new ByteArrayInputStream(compressedData);
            	 instream = new InflaterInputStream(in);
            	 
            	 int ch;
            	 // Copies one byte at a time until read returns -1 at the end of the inflated
            	 // stream; a payload that is not valid zlib data raises ZipException, an
            	 // IOException caught below.
            	 while ((ch = instream.read()) != -1)
            	 outputStream.write(ch);
            	 instream.close();

	             byte[] original = outputStream.toByteArray();
	             // Decodes with the platform default charset, mirroring the getBytes call used for
	             // the upload.
	             String bstr = new String(original);
	             Log.i(LogTAG, "Order Stream Decrypted");

	             returns[1] = bstr;
	             Log.i(LogTAG, "Send/Recieve Sync Completed");
	             return returns;
            	 }
				 catch (IOException e)
				 {
                	 // In this case returns[0] still says "true" while returns[1] carries the
                	 // error, so callers must check both slots.
                	 Log.i(LogTAG + "BGSYNC", String.valueOf(e.getMessage()));
                	 returns[1] = "ERROR:" + e.getMessage();
                	 return returns;
            	 }					 
			}

			// Reached whenever the status is anything other than "true".
			returns[1] = "ERROR";
			return returns;

		} catch (IOException e) {
			Log.i(LogTAG + "BGSYNC", String.valueOf(e.getMessage()));
			returns[1] = "ERROR:" + e.getMessage();
			return returns;
		}
	}

	/**
	 * Sends the confirmation list as the csvOrders property and returns the reply text, or the
	 * exception's toString when the call fails, as OrdersFromMobile does.
	 */
	public String OrderConfirmation(String driverID, String XML,
			String serverAddress) {
		String soapAddress = serverAddress + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject("http://tempuri.org/",
				"ConfirmationFromMobile");

		PropertyInfo PIproperties = new PropertyInfo();
		PIproperties.setName("DriverNumber");
		PIproperties.setValue(driverID);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);
		PIproperties = new PropertyInfo();
		PIproperties.setName("csvOrders");
		PIproperties.setValue(XML);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAddress);
		Object response = null;
		try {
			androidHttpTransport.call(SOAP_ACTIONCONF, envelope);
			response = envelope.getResponse();
			Log.i(LogTAG, response.toString());

		} catch (Exception e) {
			Log.e(LogTAG, String.valueOf(e.getMessage()));
			response = e.toString();
		}

		return response.toString();
	}

	/**
	 * Downloads the driver's orders, optionally as a full sync, and returns the inflated order
	 * text. Any call, decoding or decompression failure returns "ERROR".
	 */
	public String OrdersToMobile(String driverID, String PIN,
			boolean fullSync, String serverAddress) {
		String soapAddress = serverAddress + SOAP_ADDRESSPART;
		SoapObject request = new SoapObject("http://tempuri.org/",
				"OrdersToMobile");

		PropertyInfo PIproperties = new PropertyInfo();

		PIproperties.setName("DriverNumber");
		PIproperties.setValue(driverID);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);

		PIproperties = new PropertyInfo();
		PIproperties.setName("PIN");
		PIproperties.setValue(PIN);
		PIproperties.setType(Integer.class);
		request.addProperty(PIproperties);

		PIproperties = new PropertyInfo();
		PIproperties.setName("FullSync");
		PIproperties.setValue(fullSync);
		PIproperties.setType(Boolean.class);
		request.addProperty(PIproperties);

		Log.i(LogTAG, "Retrieving Order Data From Server");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAddress);
		Object response = null;
		try {
			androidHttpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
			// The logged length is that of the base64 text as received, not of the decompressed
			// data.
			Log.i(LogTAG,
					String.format("%s Bytes Received", response.toString()
							.length()));

		} catch (Exception e) {
			Log.e(LogTAG, e.toString());
			return "ERROR";
		}

		String ToDecrypt = response.toString();
		if (ToDecrypt != "") {
			// Convert from B64 string back to bytes as received
			byte[] compressedData = Base64.decode(ToDecrypt,
					Base64.DEFAULT);
			byte[] original;

			try {
				// Decompress the bytes
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ByteArrayInputStream in = new ByteArrayInputStream(
						compressedData);
				// Same zlib inflation as in the send-and-receive method: bytes are read until -1,
				// and a malformed payload throws an IOException that becomes "ERROR".
				InflaterInputStream instream = new InflaterInputStream(in);
				Log.i(LogTAG, "Decrypting Order Stream....");
				int ch;
				while ((ch = instream.read()) != -1)
					outputStream.write(ch);
				instream.close();

				original = outputStream.toByteArray();
				String bstr = new String(original);

				ToDecrypt = bstr;
				Log.i(LogTAG, "Order Stream Decrypted.");
			} catch (IOException e) {
				Log.i(LogTAG, String.valueOf(e.getMessage()));

				return "ERROR";
			}

			Log.i(LogTAG, "Order Data Received From Server");

			return ToDecrypt;
		} else {
			Log.e(LogTAG, "ERROR - Sync Failure");
			return "ERROR";
		}
	}
}
