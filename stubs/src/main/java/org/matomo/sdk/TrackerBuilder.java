// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk;

public class TrackerBuilder {
    final String apiUrl;
    final int siteId;
    String applicationBaseUrl;

    private TrackerBuilder(String apiUrl, int siteId) { this.apiUrl = apiUrl; this.siteId = siteId; }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) { return new TrackerBuilder(apiUrl, siteId); }

    public TrackerBuilder setApplicationBaseUrl(String url) { applicationBaseUrl = url; return this; }

    public Tracker build(Matomo matomo) { return new Tracker(matomo, this); }
}
