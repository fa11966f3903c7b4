package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault (ksoap2 is not served here): a soap:Fault answered by the
 * service, thrown by SoapSerializationEnvelope.getResponse().
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
