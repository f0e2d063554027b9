package com.talvenor.html;

import com.talvenor.pojos.DeviceTestResult;

import java.util.Locale;

final class HtmlUtils {

  private HtmlUtils() {
  }

  /**
   * An HTML id for the test: its class and method name joined by a dash, with every character
   * that is not a letter, digit, dash or underscore replaced by an underscore.
   */
  static String testClassAndMethodToId(String className, String methodName) {
    // For example, "Cart Tests" and "test(1)" give "Cart_Tests-test_1_".
    return (className + "-" + methodName).replaceAll("[^A-Za-z0-9_-]", "_");
  }

  /**
   * "pass" for PASS and "fail" for FAIL.
   */
  static String getStatusCssClass(DeviceTestResult testResult) {
    // Locale.ROOT keeps "FAIL" lowering to "fail" under locales with a dotless i.
    return testResult.getStatus().name().toLowerCase(Locale.ROOT);
  }
}
