package com.talvenor;

import java.util.UUID;

final class RandomNameGenerator {

    private RandomNameGenerator() {
    }

    /**
     * A random file name, unique within and across runs.
     */
    static String randomIdentifier() {
        // A random version 4 UUID: 36 characters of hex digits and dashes.
        return UUID.randomUUID().toString();
    }
}
