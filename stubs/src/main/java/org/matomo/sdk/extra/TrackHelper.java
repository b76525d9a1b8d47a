// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

/** Screen and event hits, each built on a copy of the base hit. */
public class TrackHelper {
    private final TrackMe base;

    private TrackHelper(TrackMe base) { this.base = base; }

    public static TrackHelper track(TrackMe base) { return new TrackHelper(base); }

    public Screen screen(String path) { return new Screen(new TrackMe(base).set("url", path)); }

    public EventBuilder event(String category, String action) { return new EventBuilder(new TrackMe(base).set("e_c", category).set("e_a", action)); }

    public static class Screen {
        private final TrackMe hit;
        Screen(TrackMe hit) { this.hit = hit; }
        public Screen title(String title) { hit.set("action_name", title); return this; }
        public void with(Tracker tracker) { tracker.track(hit); }
    }

    public static class EventBuilder {
        private final TrackMe hit;
        EventBuilder(TrackMe hit) { this.hit = hit; }
        public EventBuilder path(String path) { hit.set("url", path); return this; }
        public EventBuilder name(String name) { hit.set("e_n", name); return this; }
        public EventBuilder value(Float value) { hit.set("e_v", value == null ? null : String.valueOf(value)); return this; }
        public void with(Tracker tracker) { tracker.track(hit); }
    }
}
