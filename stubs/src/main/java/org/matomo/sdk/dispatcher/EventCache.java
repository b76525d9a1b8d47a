// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The queue of hits: in memory while online, moved to disk when offline and read back first on return. */
public class EventCache {
    protected final LinkedList<Event> queue = new LinkedList<>();
    private final EventDiskCache disk;

    public EventCache(EventDiskCache disk) { this.disk = disk; }

    public synchronized void add(Event event) { queue.add(event); }
    public synchronized void drainTo(List<Event> out) { out.addAll(queue); queue.clear(); }
    public synchronized void clear() { queue.clear(); disk.uncache(); }
    public synchronized boolean isEmpty() { return queue.isEmpty() && disk.isEmpty(); }

    /** Returns whether hits may be sent now. */
    public synchronized boolean updateState(boolean online) {
        if (online) {
            List<Event> stored = disk.uncache();
            queue.addAll(0, stored);
        } else if (!queue.isEmpty()) {
            disk.cache(new ArrayList<>(queue));
            queue.clear();
        }
        return online && !queue.isEmpty();
    }

    public synchronized void requeue(List<Event> events) { queue.addAll(0, events); }
}
