/*
 * Each public operation delegates to invoke, which builds the envelope by hand, posts it over
 * HttpConnection and reads back the first child of the response element as text. _setProperty must
 * set the endpoint before any call, because invoke opens whatever endpoint holds. The three send
 * methods pass a catalog and discard any answer, and the three get methods send no argument and
 * return the answer's text. Non-200 replies become RemoteException, and XML errors become
 * JAXRPCException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client stub of the desktop sync service: each call is one SOAP 1.1 request
 * with one string argument, posted to the endpoint address.
 */
public final class SyncServiceStub {
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SERVICE_NAMESPACE = "urn:SyncService";
    private String endpoint;

    public final void _setProperty(String name, Object value) {
        // Any other property name is ignored.
        if (Stub.ENDPOINT_ADDRESS_PROPERTY.equals(name)) {
            this.endpoint = (String) value;
        }
    }

    public final boolean checkRootPassword(String passwordHash) throws IOException {
        // True only for the exact answer "true"; null, "TRUE" or any other text gives false.
        return "true".equals(invoke("checkRootPassword", passwordHash));
    }

    public final void sendDeletedEntries(String catalog) throws IOException {
        invoke("sendDeletedEntries", catalog);
    }

    public final void sendNewEntries(String catalog) throws IOException {
        invoke("sendNewEntries", catalog);
    }

    public final void sendModifiedEntries(String catalog) throws IOException {
        invoke("sendModifiedEntries", catalog);
    }

    public final String getDeletedEntries() throws IOException {
        return invoke("getDeletedEntries", null);
    }

    public final String getNewEntries() throws IOException {
        return invoke("getNewEntries", null);
    }

    public final String getModifiedEntries() throws IOException {
        return invoke("getModifiedEntries", null);
    }

    /** Posts the call and returns the text of the answer's one value (null where it has none). */
    private String invoke(String operation, String argument) throws IOException {
        StringBuffer envelope = new StringBuffer();
        envelope.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"").append(SOAP_NAMESPACE)
                .append("\" xmlns:tns=\"").append(SERVICE_NAMESPACE).append("\"><soap:Body><tns:").append(operation).append('>');
        // With a null argument the operation element stays empty, which is how the get methods
        // call the service.
        if (argument != null) {
            envelope.append("<String_1>").append(escape(argument)).append("</String_1>");
        }
        envelope.append("</tns:").append(operation).append("></soap:Body></soap:Envelope>");
        byte[] request = envelope.toString().getBytes("UTF-8");

        HttpConnection connection = (HttpConnection) Connector.open(this.endpoint);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 over HTTP expects a SOAPAction header; the empty quoted value names no
            // particular action.
            connection.setRequestProperty("SOAPAction", "\"\"");
            OutputStream out = connection.openOutputStream();
            out.write(request);
            out.close();
            // getResponseCode completes the request and reads the status. Anything but 200,
            // including a SOAP fault sent as 500, throws before the body is parsed.
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new RemoteException("HTTP " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.openInputStream();
            KXmlParser parser = new KXmlParser();
            parser.setInput(in, "UTF-8");
            // The three nextTag calls assume the response is Envelope, then Body, then the
            // response element. A SOAP Header would shift these positions.
            parser.nextTag(); // Envelope
            parser.nextTag(); // Body
            parser.nextTag(); // <operation>Response
            String result = null;
            // If the response element is empty, nextTag returns its END_TAG and result stays null.
            // Otherwise nextText takes the text of the first child, failing if that child holds
            // nested elements.
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                result = parser.nextText();
            }
            in.close();
            return result;
        } catch (XmlPullParserException e) {
            throw new JAXRPCException(e.getMessage());
        } finally {
            connection.close();
        }
    }

    private static String escape(String value) {
        // Only &, < and > are replaced, which is enough for text inside an element; for example
        // "a<b&c" becomes "a&lt;b&amp;c".
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') {
                escaped.append("&amp;");
            } else if (c == '<') {
                escaped.append("&lt;");
            } else if (c == '>') {
                escaped.append("&gt;");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
