package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served here). Writes the output
 * SoapObject as the request body, its properties as text elements (dotNet: in the request's
 * namespace, the way .NET services read them). Reads the response body into a SoapObject tree, or
 * a soap:Fault into a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The response's first property (for a .NET service, its Result element), null when there is
     * none. Throws the fault the service answered.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.getPropertyCount() == 0) {
            return null;
        }
        return response.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", request.namespace);
        }
        writer.startTag(request.namespace, request.name);
        for (PropertyInfo property : request.properties) {
            writer.startTag(null, property.name);
            if (property.value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                writer.text(property.value.toString());
            }
            writer.endTag(null, property.name);
        }
        writer.endTag(request.namespace, request.name);
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            bodyIn = new SoapFault();
        } else {
            bodyIn = read(parser);
        }
    }

    /** Reads the element at the parser's START_TAG up to its END_TAG. */
    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                PropertyInfo property = new PropertyInfo();
                property.setName(parser.getName());
                property.setValue(read(parser));
                element.addProperty(property);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            }
        }
        if (text != null && element.getPropertyCount() == 0) {
            return text.toString();
        }
        return element;
    }
}
