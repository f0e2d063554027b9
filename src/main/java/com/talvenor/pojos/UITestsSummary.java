package com.talvenor.pojos;

import java.util.Map;

/**
 * The whole run: the report title, the summed duration in seconds and each device's result keyed
 * by its plist file name.
 */
public final class UITestsSummary {

    private final String title;
    /**
     * The sum of device durations, e.g. 12.5 + 30.0 = 42.5.
     */
    private final double duration;
    private final Map<String, DeviceResult> results;

    public UITestsSummary(String title, double duration, Map<String, DeviceResult> results) {
        this.title = title;
        this.duration = duration;
        // Stored as passed, not copied.
        this.results = results;
    }

    public String getTitle() {
        return title;
    }

    public double getDuration() {
        return duration;
    }

    public Map<String, DeviceResult> getResults() {
        return results;
    }
}
