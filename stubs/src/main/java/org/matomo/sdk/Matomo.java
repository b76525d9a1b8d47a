// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk;

import android.content.Context;
import org.matomo.sdk.dispatcher.DispatcherFactory;

public class Matomo {
    private static Matomo instance;
    private final Context context;
    /**
     * Null until set, unlike the SDK, which defaults to DefaultDispatcherFactory.
     */
    private DispatcherFactory dispatcherFactory;

    private Matomo(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) instance = new Matomo(context);
        return instance;
    }

    public Context getContext() { return context; }
    public DispatcherFactory getDispatcherFactory() { return dispatcherFactory; }
    public void setDispatcherFactory(DispatcherFactory factory) { dispatcherFactory = factory; }
}
