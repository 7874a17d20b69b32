// Stands in for ksoap2-android's org.ksoap2.SoapEnvelope (no registry serves ksoap2): the SOAP 1.1
// envelope holding the request body going out and the reply body coming in.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;

    public Object bodyOut;

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the whole envelope around bodyOut. */
    public abstract void write(Writer writer) throws IOException;

    /** Reads a reply envelope into bodyIn; a SOAP Fault throws. */
    public abstract void parse(InputStream in) throws IOException;
}
