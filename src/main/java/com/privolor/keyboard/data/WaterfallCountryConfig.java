/*
 * Gson model whose getters never return null. Gson can still set a field to null when the JSON
 * holds an explicit null; the getter then returns a fresh empty collection. The LinkedHashMap
 * keeps groups in JSON order.
 */
package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The remote waterfall config: the enabled waterfall groups by name (their order gives each its
 * waterfall index) and the names whose revenue is also reported on its own for tROAS.
 */
public class WaterfallCountryConfig {
    @SerializedName("enabled_waterfall_groups")
    private LinkedHashMap<String, List<String>> enabledWaterfallGroups = new LinkedHashMap<>();
    @SerializedName("troas_tags")
    private List<String> troasTags = new ArrayList<>();

    public WaterfallCountryConfig() {
    }

    public LinkedHashMap<String, List<String>> getEnabledWaterfallGroups() {
        // A fresh empty map on each such call, so anything written to it is not kept.
        return enabledWaterfallGroups != null ? enabledWaterfallGroups : new LinkedHashMap<>();
    }

    public List<String> getTroasTags() {
        return troasTags != null ? troasTags : new ArrayList<>();
    }
}
