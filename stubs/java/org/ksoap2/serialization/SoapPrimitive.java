// Stands in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: a leaf element of a
// SOAP reply, whose toString is the element's text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    String namespace;
    String name;
    Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : null;
    }
}
