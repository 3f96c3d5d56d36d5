// Stand-in for Flurry Analytics' FlurryAgent: analytics is off here, so every call does nothing. b(boolean) keeps the
// code's name because the real one is unknown.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void b(boolean value) {
    }
}
