package com.singular.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Singular (ad attribution): nothing is sent; ad revenue and events are kept in
 * memory, in order, in AD_REVENUE and EVENTS, where a test can read and clear them.
 */
public final class Singular {
    public static final List<SingularAdData> AD_REVENUE = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private Singular() {
    }

    public static void adRevenue(SingularAdData data) {
        AD_REVENUE.add(data);
    }

    public static boolean event(String name) {
        EVENTS.add(name);
        return true;
    }
}
