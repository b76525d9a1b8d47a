// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.matomo.sdk.Tracker;

/** Hits kept in files while offline, a line each ("timestamp query"), at most the tracker's offline cache size. */
public class EventDiskCache {
    private final File directory;
    private final Tracker tracker;

    public EventDiskCache(Tracker tracker) {
        this.tracker = tracker;
        this.directory = new File(tracker.getMatomo().getContext().getCacheDir(), "matomo-events");
    }

    public synchronized void cache(List<Event> events) {
        if (events.isEmpty() || !directory.mkdirs() && !directory.isDirectory()) return;
        File file = new File(directory, System.currentTimeMillis() + "_" + events.size() + ".txt");
        try (FileWriter out = new FileWriter(file)) {
            for (Event e : events) out.write(e.getTimestamp() + " " + e.getEncodedQuery() + "\n");
        } catch (IOException ignored) {
            file.delete();
        }
        trim();
    }

    /**
     * Reads every stored hit back however old, unlike the SDK, which drops hits older than the
     * tracker's offline cache age.
     */
    public synchronized List<Event> uncache() {
        List<Event> out = new ArrayList<>();
        for (File file : files()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (String line; (line = in.readLine()) != null; ) {
                    int space = line.indexOf(' ');
                    if (space > 0) out.add(new Event(Long.parseLong(line.substring(0, space)), line.substring(space + 1)));
                }
            } catch (IOException | NumberFormatException ignored) {
            }
            file.delete();
        }
        return out;
    }

    public synchronized boolean isEmpty() { return files().isEmpty(); }

    private List<File> files() {
        File[] found = directory.listFiles();
        List<File> out = new ArrayList<>();
        if (found != null) for (File f : found) out.add(f);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** Drops the oldest files while the cache is over its size. */
    private void trim() {
        List<File> all = files();
        long size = 0;
        for (File f : all) size += f.length();
        for (File f : all) {
            if (size <= tracker.getOfflineCacheSize()) break;
            size -= f.length();
            f.delete();
        }
    }
}
