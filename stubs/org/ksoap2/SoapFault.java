package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault (ksoap2 is not served here): a soap:Fault answered by the
 * service, thrown by SoapSerializationEnvelope.getResponse().
 */
public class SoapFault extends IOException {
}
