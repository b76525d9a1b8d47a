// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

public class CustomDimension {
    /** Sets dimension<id>; a blank value removes it, and ids below 1 are refused. */
    public static boolean setDimension(TrackMe trackMe, int id, String value) {
        if (id < 1) return false;
        if (value != null && value.length() > 255) value = value.substring(0, 255);
        trackMe.set("dimension" + id, value == null || value.isEmpty() ? null : value);
        return true;
    }
}
