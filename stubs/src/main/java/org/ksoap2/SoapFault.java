// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault answered by the server. */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
