// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2;

/** One HTTP header; the status line comes with a null key. */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
