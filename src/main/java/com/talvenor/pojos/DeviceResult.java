/*
 * Immutable holder built only through from, which stores the map and list it is given as they are.
 * A run with no tests can be represented by an empty testResults map.
 */
package com.talvenor.pojos;

import java.util.List;
import java.util.Map;

/**
 * One device's run: its details, each test's result, the run's duration in seconds and the
 * exceptions that stopped it from executing.
 */
public final class DeviceResult {

    private final DeviceDetails deviceDetails;
    /**
     * Lookups by a freshly built DeviceTest work because DeviceTest compares by both names; when
     * Gson writes this map, each key becomes the test's toString, such as "CartTests/testLogin".
     */
    private final Map<DeviceTest, DeviceTestResult> testResults;
    private final double duration;
    private final List<String> exceptions;

    private DeviceResult(DeviceDetails deviceDetails, Map<DeviceTest, DeviceTestResult> testResults, double duration, List<String> exceptions) {
        this.deviceDetails = deviceDetails;
        this.testResults = testResults;
        this.duration = duration;
        this.exceptions = exceptions;
    }

    public static DeviceResult from(DeviceDetails deviceDetails, Map<DeviceTest, DeviceTestResult> testResults, double duration, List<String> exceptions) {
        return new DeviceResult(deviceDetails, testResults, duration, exceptions);
    }

    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    public Map<DeviceTest, DeviceTestResult> getTestResults() {
        return testResults;
    }

    public List<String> getExceptions() {
        return exceptions;
    }
}
