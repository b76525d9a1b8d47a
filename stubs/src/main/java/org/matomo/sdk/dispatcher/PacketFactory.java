// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.util.ArrayList;
import java.util.List;

/** One GET packet per event; the app's own factory replaces this with bulk POSTs. */
public class PacketFactory {
    private final String apiUrl;

    public PacketFactory(String apiUrl) { this.apiUrl = apiUrl; }

    public List<Packet> buildPackets(List<Event> events) {
        List<Packet> out = new ArrayList<>();
        // The SDK instead joins several events into bulk POSTs.
        for (Event e : events) out.add(new Packet(apiUrl + e.getEncodedQuery(), null, 1));
        return out;
    }
}
