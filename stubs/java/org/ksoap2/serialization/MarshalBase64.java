/*
 * Stand-in for ksoap2's MarshalBase64 (ksoap2 is not served by Maven Central): once registered
 * with an envelope, byte[] parameters are sent as Base64 text.
 */
package org.ksoap2.serialization;

import java.util.Base64;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.marshals.add(this);
    }

    String write(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }
}
