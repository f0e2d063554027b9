/*
 * Immutable description of a test device, built only through from: its model, OS version and an
 * emulator flag, with getName forming the device's label.
 */
package com.talvenor.pojos;

public final class DeviceDetails {

    private final String model;
    private final String osVersion;
    private final boolean emulator;

    private DeviceDetails(String model, String osVersion, boolean emulator) {
        this.model = model;
        this.osVersion = osVersion;
        this.emulator = emulator;
    }

    public static DeviceDetails from(String model, String osVersion, boolean emulator) {
        return new DeviceDetails(model, osVersion, emulator);
    }

    /**
     * The name that the report shows, e.g. "iPhone 8 (12.1)".
     */
    public String getName() {
        return model + " (" + osVersion + ")";
    }
}
