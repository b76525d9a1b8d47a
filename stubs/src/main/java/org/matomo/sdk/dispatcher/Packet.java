// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import org.json.JSONObject;

public class Packet {
    private final String targetUrl;
    private final JSONObject postData;
    private final int eventCount;

    public Packet(String targetUrl, JSONObject postData, int eventCount) { this.targetUrl = targetUrl; this.postData = postData; this.eventCount = eventCount; }

    public String getTargetUrl() { return targetUrl; }
    public JSONObject getPostData() { return postData; }
    public int getEventCount() { return eventCount; }
}
