// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk;

import java.security.SecureRandom;
import org.matomo.sdk.dispatcher.Dispatcher;

/** Adds the visit fields to each hit and hands it to the dispatcher. */
public class Tracker {
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;
    private final String baseUrl;
    private final Dispatcher dispatcher;
    private String userId;
    /**
     * A new random id for each Tracker, kept only in memory, unlike the SDK, which stores the
     * visitor id in preferences and reuses it.
     */
    private String visitorId = makeRandomVisitorId();
    private long offlineCacheSize = 4 * 1024 * 1024L;
    private long lastHit;
    private boolean newSession = true;

    Tracker(Matomo matomo, TrackerBuilder builder) {
        this.matomo = matomo;
        this.apiUrl = builder.apiUrl;
        this.siteId = builder.siteId;
        this.baseUrl = builder.applicationBaseUrl == null ? "" : builder.applicationBaseUrl;
        this.dispatcher = matomo.getDispatcherFactory().build(this);
    }

    public Matomo getMatomo() { return matomo; }
    public String getAPIUrl() { return apiUrl; }
    public String getUserId() { return userId; }
    public Tracker setUserId(String userId) { this.userId = userId; return this; }

    public Tracker setVisitorId(String visitorId) {
        if (visitorId == null || !visitorId.matches("[0-9a-f]{16}")) throw new IllegalArgumentException("Visitor id must be 16 hex characters");
        this.visitorId = visitorId;
        return this;
    }

    public static String makeRandomVisitorId() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    public synchronized void startNewSession() { newSession = true; }
    public void setOfflineCacheSize(long bytes) { offlineCacheSize = bytes; }
    public long getOfflineCacheSize() { return offlineCacheSize; }
    public Tracker setDispatchInterval(long ms) { dispatcher.setDispatchInterval(ms); return this; }

    public synchronized Tracker track(TrackMe hit) {
        long now = System.currentTimeMillis();
        if (now - lastHit > SESSION_TIMEOUT_MS) newSession = true;
        lastHit = now;
        TrackMe out = new TrackMe(hit);
        // Adds fewer fields than the SDK, which also sends screen resolution, user agent and
        // language.
        out.set("idsite", String.valueOf(siteId)).set("rec", "1").set("apiv", "1").set("send_image", "0")
            .set("rand", String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))).set("_id", visitorId).set("uid", userId);
        String path = out.get("url");
        if (path != null && !path.contains("://")) out.set("url", baseUrl + (path.startsWith("/") ? path.substring(1) : path));
        if (newSession) { out.set("new_visit", "1"); newSession = false; }
        dispatcher.submit(out);
        return this;
    }
}
