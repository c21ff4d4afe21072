package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Performance: a named trace; it keeps its attributes and whether it was
 * stopped, and sends nothing.
 */
public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void putAttribute(String attribute, String value) {
        // Keeps any attribute; Firebase allows at most five per trace and drops invalid ones.
        attributes.put(attribute, value);
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }
}
