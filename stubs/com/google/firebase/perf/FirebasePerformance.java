package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Performance: traces are not sent anywhere; each one made is kept in
 * TRACES, where a test can read its attributes and whether it ran.
 */
public final class FirebasePerformance {
    public static final List<Trace> TRACES = Collections.synchronizedList(new ArrayList<>());
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        Trace trace = new Trace(name);
        TRACES.add(trace);
        return trace;
    }
}
