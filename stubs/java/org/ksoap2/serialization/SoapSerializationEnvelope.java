/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by Maven Central): writes
 * the request's SoapObject and hands back the reply's result: its text, or a SoapObject of its
 * child values when it has any (a .NET string array).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    final List<MarshalBase64> marshals = new ArrayList<MarshalBase64>();
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        bodyOut.write(xml, this);
    }

    String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof byte[]) {
            if (marshals.isEmpty()) {
                throw new RuntimeException("Cannot serialize: byte[] without MarshalBase64");
            }
            return marshals.get(0).write((byte[]) value);
        }
        return value.toString();
    }

    /**
     * A simple result comes back here as a plain String, and a SOAP Fault body as a SoapObject of
     * its parts; ksoap2 returns a SoapPrimitive for the first and throws SoapFault for the second.
     */
    public Object getResponse() {
        Element result = bodyIn == null ? null : firstChild((Element) bodyIn);
        if (result == null) {
            return null;
        }
        if (firstChild(result) == null) {
            return result.getTextContent();
        }
        SoapObject values = new SoapObject(result.getNamespaceURI(), result.getLocalName());
        for (Element e = firstChild(result); e != null; e = next(e)) {
            values.addProperty(e.getLocalName(), e.getTextContent());
        }
        return values;
    }

    private static Element next(Element e) {
        for (org.w3c.dom.Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
