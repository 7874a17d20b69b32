// Stands in for ksoap2-android's org.ksoap2.serialization.SoapObject: a named SOAP element in a
// namespace with its properties (child elements) in insertion order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps property names and values in two parallel lists, so index i pairs them; addProperty
 * returns this for chaining.
 */
public class SoapObject {

    String namespace;
    String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(name + "{");
        for (int i = 0; i < propertyNames.size(); i++) {
            buf.append(propertyNames.get(i)).append("=").append(propertyValues.get(i)).append("; ");
        }
        return buf.append("}").toString();
    }
}
