// Stand-in for the kobjects library, which no registry here serves: only the member that WebService calls.
package org.kobjects.base64;

public class Base64 {
    /** Appends the Base64 form of data[start, start + len) to out. */
    public static void encode(byte[] data, int start, int len, StringBuffer out) {
        byte[] part = new byte[len];
        System.arraycopy(data, start, part, 0, len);
        out.append(java.util.Base64.getEncoder().encodeToString(part));
    }
}
