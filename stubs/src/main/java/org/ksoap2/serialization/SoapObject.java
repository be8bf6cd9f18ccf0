// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A SOAP method call: its namespace, name and properties in the order they were added. */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<String[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new String[] { name, value == null ? null : String.valueOf(value) });
        return this;
    }

    /** The element of this call, for the SOAP body. */
    String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
        for (String[] p : properties) {
            if (p[1] == null)
                sb.append('<').append(p[0]).append(" xsi:nil=\"true\"/>");
            else
                sb.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
        }
        return sb.append("</").append(name).append('>').toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
