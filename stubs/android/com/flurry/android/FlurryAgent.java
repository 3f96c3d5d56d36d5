// Stand-in for Flurry Analytics' FlurryAgent: there is no analytics network here, so sessions and events are only
// written to the log (tag FlurryAgent) once logging is enabled, as the SDK's own log does. b(boolean) keeps the
// code's name because the real one is unknown.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    private static void log(String message) {
        if (logEnabled) Log.i("FlurryAgent", message);
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context) {
        log("onStartSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        log("logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("logEvent " + eventId + " " + parameters);
    }

    public static void b(boolean value) {
    }
}
