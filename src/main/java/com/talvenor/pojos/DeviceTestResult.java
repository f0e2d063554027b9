/*
 * Immutable outcome of one test on one device, built only through from: its status, duration,
 * screenshots, failure text and animated GIF file. Every value is stored exactly as it is passed.
 */
package com.talvenor.pojos;

import java.io.File;
import java.util.List;

public final class DeviceTestResult {

    /**
     * HtmlUtils lowercases these names into CSS classes, so a new constant would also produce a
     * new class name in the page.
     */
    public enum Status {
        PASS, FAIL
    }

    private final Status status;
    private final double duration;
    private final List<Screenshot> screenshots;
    private final String exception;
    /**
     * In the end-to-end test this is an absolute path to a file that exists, and it is serialized
     * into result.json.
     */
    private final File animatedGif;

    private DeviceTestResult(Status status, double duration, List<Screenshot> screenshots, String exception, File animatedGif) {
        this.status = status;
        this.duration = duration;
        this.screenshots = screenshots;
        this.exception = exception;
        this.animatedGif = animatedGif;
    }

    public static DeviceTestResult from(Status status, double duration, List<Screenshot> screenshots, String exception, File animatedGif) {
        return new DeviceTestResult(status, duration, screenshots, exception, animatedGif);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The joined failure messages of a failed test; null when it passed.
     */
    public String getException() {
        return exception;
    }
}
