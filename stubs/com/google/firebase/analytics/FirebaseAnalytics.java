package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: logged events are kept in memory, in order, in EVENTS (each
 * with a copy of its parameters), where a test can read and clear them.
 */
public final class FirebaseAnalytics {
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Every event is kept, whatever its name; Firebase drops events whose names are invalid or
        // reserved.
        EVENTS.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }
}
