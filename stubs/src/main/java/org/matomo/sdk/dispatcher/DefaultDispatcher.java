// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.util.ArrayList;
import java.util.List;
import org.matomo.sdk.TrackMe;
import org.matomo.sdk.tools.Connectivity;

/** Queues hits and sends them in packets from one background thread every dispatch interval. */
public class DefaultDispatcher implements Dispatcher {
    private final EventCache cache;
    private final Connectivity connectivity;
    private final PacketFactory packets;
    private final PacketSender sender;
    private volatile long interval = 120_000L;
    private Thread thread;

    public DefaultDispatcher(EventCache cache, Connectivity connectivity, PacketFactory packets, PacketSender sender) {
        this.cache = cache; this.connectivity = connectivity; this.packets = packets; this.sender = sender;
    }

    @Override public void setDispatchInterval(long ms) { interval = ms; }

    @Override
    public synchronized void submit(TrackMe trackMe) {
        cache.add(new Event(trackMe.toMap()));
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(this::run, "matomo-dispatcher");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            // A negative interval makes sleep throw IllegalArgumentException and end this thread,
            // unlike the SDK, where a negative interval turns timed dispatching off.
            try { Thread.sleep(interval); } catch (InterruptedException e) { return; }
            if (cache.updateState(connectivity.isConnected())) {
                List<Event> drained = new ArrayList<>();
                cache.drainTo(drained);
                int sent = 0;
                for (Packet packet : packets.buildPackets(drained)) {
                    if (!sender.send(packet)) break;
                    sent += packet.getEventCount();
                }
                if (sent < drained.size()) {
                    cache.requeue(drained.subList(sent, drained.size()));
                    cache.updateState(connectivity.isConnected());
                }
            }
            synchronized (this) { if (cache.isEmpty()) { thread = null; return; } }
        }
    }
}
