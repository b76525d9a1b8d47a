// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** One hit as its URL-encoded query ("?idsite=…&rec=1…") and the time it was made. */
public class Event {
    private final long timestamp;
    private final String query;

    public Event(Map<String, String> values) { this(System.currentTimeMillis(), encode(values)); }
    public Event(long timestamp, String query) { this.timestamp = timestamp; this.query = query; }

    public long getTimestamp() { return timestamp; }
    public String getEncodedQuery() { return query; }

    private static String encode(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            out.append(out.length() == 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return out.toString();
    }
}
