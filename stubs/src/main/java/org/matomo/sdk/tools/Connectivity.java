// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
    public enum Type { NONE, MOBILE, WIFI }

    private final ConnectivityManager manager;

    public Connectivity(Context context) { manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public Type getType() {
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return Type.NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? Type.WIFI : Type.MOBILE;
    }
}
