// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** The query parameters of one hit. */
public class TrackMe {
    private final Map<String, String> values = new LinkedHashMap<>();

    public TrackMe() {}
    public TrackMe(TrackMe base) { values.putAll(base.values); }

    public synchronized TrackMe set(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
        return this;
    }
    public synchronized String get(String key) { return values.get(key); }
    public synchronized boolean has(String key) { return values.containsKey(key); }
    public synchronized Map<String, String> toMap() { return new LinkedHashMap<>(values); }
}
