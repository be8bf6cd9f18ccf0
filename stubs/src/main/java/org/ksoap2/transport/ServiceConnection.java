// Stand-in for the ksoap2 library, which no registry here serves: only the members that WebService calls.
package org.ksoap2.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;

/** The headers of the last HTTP answer, the status line first (under a null key). */
public class ServiceConnection {
    private final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();

    ServiceConnection(Map<String, List<String>> fields) {
        List<String> status = fields.get(null);
        if (status != null)
            for (String v : status) headers.add(new HeaderProperty(null, v));
        for (Map.Entry<String, List<String>> e : fields.entrySet())
            if (e.getKey() != null)
                for (String v : e.getValue()) headers.add(new HeaderProperty(e.getKey(), v));
    }

    public List getResponseProperties() {
        return headers;
    }
}
