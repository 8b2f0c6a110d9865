/*
 * Stand-in for ksoap2's SoapObject (ksoap2 is not served by Maven Central): a SOAP operation with
 * its parameters in the request, and a reply's structured result (such as a string array).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        return addProperty(property);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyAsString(int index) {
        Object value = properties.get(index).getValue();
        return value == null ? null : value.toString();
    }

    /** The operation element; its parameters take the operation's namespace when dotNet is set. */
    void write(StringBuilder xml, SoapSerializationEnvelope envelope) {
        xml.append('<').append(name).append(" xmlns=\"").append(SoapEnvelope.escape(namespace)).append("\">");
        for (PropertyInfo p : properties) {
            // Values are written as bare text with no xsi:type attribute. ksoap2 adds that
            // attribute to each parameter unless the envelope's implicitTypes is set.
            xml.append('<').append(p.getName()).append(envelope.dotNet ? ">" : " xmlns=\"\">")
                    .append(SoapEnvelope.escape(envelope.text(p.getValue())))
                    .append("</").append(p.getName()).append('>');
        }
        xml.append("</").append(name).append('>');
    }
}
