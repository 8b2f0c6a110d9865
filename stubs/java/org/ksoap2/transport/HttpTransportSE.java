/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by Maven Central): posts the
 * envelope's SOAP 1.1 request to the service URL and parses the reply into the envelope.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private static final int TIMEOUT_MS = 20000;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // This stub always sends the SOAP 1.1 content type and a SOAPAction header, whatever
            // the envelope's version. ksoap2 sends application/soap+xml and leaves out SOAPAction
            // for a version 1.2 envelope.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            Element root;
            try (InputStream reply = in) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                root = factory.newDocumentBuilder().parse(reply).getDocumentElement();
            } catch (SAXException | ParserConfigurationException e) {
                throw new XmlPullParserException(e.getMessage());
            }
            Element body = SoapEnvelope.firstChild(root, "Body");
            if (body == null) {
                throw new XmlPullParserException("No SOAP Body in the reply (HTTP " + status + ")");
            }
            envelope.parse(body);
        } finally {
            connection.disconnect();
        }
    }
}
