// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2;

/** A SOAP envelope: the request body going out and the response body coming back. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The body to send. */
    public Object bodyOut;
    /** The first element of the response body: its text, or the SoapFault that the server answered. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
