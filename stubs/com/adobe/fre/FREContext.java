package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre). The runtime gives each context
 * the app's activity and hears its status events; here the host (the AIR app's side, e.g. the
 * host example) does so through attach.
 */
public abstract class FREContext {
    private Activity activity;
    private BiConsumer<String, String> statusEvents;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Hands a status event (code, level) to the host. */
    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEvents != null) {
            statusEvents.accept(code, level);
        }
    }

    /** The runtime's part: gives the context its activity and where its status events go. */
    public void attach(Activity activity, BiConsumer<String, String> statusEvents) {
        this.activity = activity;
        this.statusEvents = statusEvents;
    }
}
