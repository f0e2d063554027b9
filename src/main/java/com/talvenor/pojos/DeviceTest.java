/*
 * Value type naming a test by its class and method, built only through from. equals and hashCode
 * both use the two names, so two instances built separately from "CartTests" and "testLogin" reach
 * the same map entry, and toString joins them as "CartTests/testLogin".
 */
package com.talvenor.pojos;

import java.util.Objects;

/**
 * A test by its class and method name; it keys each device's results.
 */
public final class DeviceTest {

    private final String className;
    private final String methodName;

    private DeviceTest(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public static DeviceTest from(String className, String methodName) {
        return new DeviceTest(className, methodName);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the class is final, the getClass check acts like instanceof and rejects null and
        // other types.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceTest that = (DeviceTest) o;
        // Objects.equals allows null names, so two tests whose method names are both null are
        // equal.
        return Objects.equals(className, that.className) &&
                Objects.equals(methodName, that.methodName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName);
    }

    /**
     * Names the test as a map key in result.json.
     */
    @Override
    public String toString() {
        return className + "/" + methodName;
    }
}
