/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by Maven Central): a SOAP 1.1
 * envelope as WSLogin and WSSync use it. It writes the request document and takes in the Body of
 * the reply, turning a Fault into an IOException.
 */
package org.ksoap2;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public String encodingStyle;
    /** The first element of the reply's Body, after the transport's call. */
    public Object bodyIn;
    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append('"');
        if (encodingStyle != null) {
            xml.append(" soap:encodingStyle=\"").append(escape(encodingStyle)).append('"');
        }
        xml.append("><soap:Body>");
        writeBody(xml);
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    /**
     * Writes an empty Body. ksoap2's SoapEnvelope writes its bodyOut field here, and this stub has
     * no such field.
     */
    protected void writeBody(StringBuilder xml) {
    }

    public void parse(Element body) throws IOException {
        Element first = firstChild(body);
        // A Fault throws here. ksoap2 instead puts a SoapFault, itself an IOException, in bodyIn
        // and throws it from getResponse.
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element reason = firstChild(first, "faultstring");
            throw new IOException(reason != null ? reason.getTextContent() : "SOAP Fault");
        }
        bodyIn = first;
    }

    public static Element firstChild(Element parent) {
        return firstChild(parent, null);
    }

    /** The first child element, or the first with that local name. */
    public static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
