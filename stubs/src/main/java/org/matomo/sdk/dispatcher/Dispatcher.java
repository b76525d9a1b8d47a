// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.TrackMe;

public interface Dispatcher {
    void submit(TrackMe trackMe);
    void setDispatchInterval(long ms);
}
