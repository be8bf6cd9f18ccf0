// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/** Posts a SOAP 1.1 envelope over HTTP and keeps the raw answer in responseDump. */
public class HttpTransportSE {
    private final String url;
    private final int timeout;
    public boolean debug;
    public String requestDump;
    public String responseDump;
    private ServiceConnection connection;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        String request = ((SoapSerializationEnvelope) envelope).toXml();
        requestDump = debug ? request : null;
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(timeout);
        http.setReadTimeout(timeout);
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (headers != null)
            for (Object h : headers)
                http.setRequestProperty(((HeaderProperty) h).getKey(), ((HeaderProperty) h).getValue());
        try {
            try (OutputStream os = http.getOutputStream()) {
                os.write(request.getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            connection = new ServiceConnection(http.getHeaderFields());
            InputStream is = code >= 400 ? http.getErrorStream() : http.getInputStream();
            if (is == null)
                throw new IOException("HTTP request failed, HTTP status: " + code);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            is.transferTo(bytes);
            is.close();
            responseDump = bytes.toString(StandardCharsets.UTF_8);
            envelope.bodyIn = readBody(responseDump);
            // A SOAP fault is thrown here from call itself, unlike ksoap2, which only stores it in
            // bodyIn and throws it later from getResponse.
            if (envelope.bodyIn instanceof SoapFault)
                throw (SoapFault) envelope.bodyIn;
            if (code >= 400)
                throw new IOException("HTTP request failed, HTTP status: " + code);
        } finally {
            http.disconnect();
        }
        // This stub always returns an empty list, unlike ksoap2, whose call returns the response
        // headers as HeaderProperty objects.
        return Collections.emptyList();
    }

    /** The first element of the SOAP body: a SoapFault, or its text. */
    private static Object readBody(String xml) throws XmlPullParserException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Node body = doc.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
            for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if ("Fault".equals(n.getLocalName()))
                    return new SoapFault(child((Element) n, "faultcode"), child((Element) n, "faultstring"));
                // The response element's text is kept as a plain String, unlike ksoap2, which
                // reads it into a SoapObject.
                return n.getTextContent();
            }
            return null;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
    }

    private static String child(Element e, String name) {
        Node n = e.getElementsByTagName(name).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
