package com.talvenor.pojos;

import java.io.File;

/**
 * One attachment of a test: failed when its activity title holds "fail", with the smoke test case
 * it lies in and whether it starts that case or lies within it.
 */
public final class Screenshot {

    public final File screenshot;
    private final boolean failed;
    /**
     * Null when the attachment lies outside a smoke test case.
     */
    private final String smokeTestCase;
    /**
     * Only the attachment of the case's own activity sets startSmoke. Attachments in its
     * subactivities set midSmoke, and both are false outside a case.
     */
    private final boolean startSmoke;
    private final boolean midSmoke;

    private Screenshot(File screenshot, boolean failed, String smokeTestCase, boolean startSmoke, boolean midSmoke) {
        this.screenshot = screenshot;
        this.failed = failed;
        this.smokeTestCase = smokeTestCase;
        this.startSmoke = startSmoke;
        this.midSmoke = midSmoke;
    }

    public static Screenshot from(File screenshot, boolean failed, String smokeTestCase, boolean startSmoke, boolean midSmoke) {
        return new Screenshot(screenshot, failed, smokeTestCase, startSmoke, midSmoke);
    }
}
