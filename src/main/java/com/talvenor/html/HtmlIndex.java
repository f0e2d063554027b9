/*
 * Turns a UITestsSummary into the read-only values an HTML report index is built from: a title, a
 * subtitle sentence, a sorted list of devices with their test results, and a cross-device summary
 * for each test. HtmlIndex.from makes one pass over every device's results. In that pass it builds
 * a Device for each device and folds each test outcome into a TestResultSummary chosen by the
 * test's position. It then reduces those summaries into a DeviceSummary. Percentages are
 * preformatted as strings with at most one fractional digit.
 */
package com.talvenor.html;

import com.talvenor.pojos.DeviceDetails;
import com.talvenor.pojos.DeviceResult;
import com.talvenor.pojos.DeviceTest;
import com.talvenor.pojos.DeviceTestResult;
import com.talvenor.pojos.UITestsSummary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

final class HtmlIndex {

  public final String title;
  public final String subtitle;
  public final List<Device> devices;
  public final DeviceSummary deviceSummary;
  public final String appVer;
  public final String buildNum;
  public final String target;

  /**
   * appVer, buildNum and target are stored unchanged. Every other value comes from summary.
   */
  static HtmlIndex from(UITestsSummary summary, String appVer, String buildNum, String target) {
    int testsRun = 0;
    int totalSuccess = 0;
    // This is the device count for the whole run. TestResultSummary compares it with a test's
    // failure count to tell "fail" from "part-pass".
    int numberOfDevices = summary.getResults().entrySet().size();
    List<TestResultSummary> testSummaryAcc = new ArrayList<TestResultSummary>();
    List<Device> devices = new ArrayList<>();
    for(Map.Entry<String, DeviceResult> result: summary.getResults().entrySet()) {
        // Only the text before the first underscore of the results key becomes the device serial;
        // a key with no underscore is used whole.
        String[] fileUuid = result.getKey().split("_");
        devices.add(Device.from(fileUuid[0], result.getValue()));
        Map<DeviceTest,DeviceTestResult>testResults = result.getValue().getTestResults();
        testsRun += testResults.size();
        // Tests are matched across devices by their position in each device's results
        int i = 0;
        for( Map.Entry<DeviceTest,DeviceTestResult>entry: testResults.entrySet()){
            // The first device that reaches a given position creates that position's summary, so
            // the test name comes from that device's result. The summary starts with zero failures
            // and an empty exception map.
            if (i >= testSummaryAcc.size()){
                testSummaryAcc.add(TestResultSummary.from( 0 , entry.getKey().getClassName()+"/"+entry.getKey().getMethodName(), numberOfDevices ,  new HashMap <String,Integer>()));
            }
            // Any status other than FAIL counts toward totalSuccess.
            if( entry.getValue().getStatus() !=  DeviceTestResult.Status.FAIL ) {
                totalSuccess++;
            } else {
                // The exception map is taken from the current summary and changed in place, then
                // passed to the replacement summary. Counts for each exception text therefore
                // build up across devices.
                Map<String,Integer>exceptionsList = testSummaryAcc.get(i).exceptionsList;
                if ( exceptionsList.get(entry.getValue().getException()) == null) {
                    exceptionsList.put(entry.getValue().getException(), 1);
                } else {
                    exceptionsList.put(entry.getValue().getException(), exceptionsList.get(entry.getValue().getException())+1);
                }
                // The summary's fields are final, so a new one is built with failedOnDev increased
                // by one. This also recomputes its status and its formatted exception lines.
                testSummaryAcc.set(i,TestResultSummary.from( testSummaryAcc.get(i).failedOnDev + 1, testSummaryAcc.get(i).testName ,numberOfDevices ,   exceptionsList));
            }
            i++;
        }
    }

    Collections.sort(devices);
    // For example, with 10 results and 8 non-FAIL statuses, totalFailure is 2.
    int totalFailure = testsRun-totalSuccess;
    DeviceSummary deviceSummary  = DeviceSummary.from(testSummaryAcc, testsRun, totalFailure, numberOfDevices);

    int deviceCount = summary.getResults().size();
    String totalTestsRun = testsRun + " test" + (testsRun != 1 ? "s" : "");
    String totalDevices = deviceCount + " device" + (deviceCount != 1 ? "s" : "");

    StringBuilder subtitle = new StringBuilder();
    subtitle.append(totalTestsRun).append(" run across ").append(totalDevices);
    // With tests run the subtitle reads, for example, "10 tests run across 2 devices with 8
    // passing and 2 failing in 42 seconds". The duration is truncated to whole seconds by the int
    // cast.
    if (testsRun > 0) {
      subtitle.append(" with ").append(totalSuccess).append(" passing and ").append(totalFailure)
          .append(" failing in ").append((int) summary.getDuration()).append(" seconds");
    }

    return new HtmlIndex(summary.getTitle(), subtitle.toString(), devices, deviceSummary, appVer, buildNum, target);
  }

  HtmlIndex(String title, String subtitle, List<Device> devices, DeviceSummary deviceSummary, String appVer, String buildNum, String target) {
    this.title = title;
    this.subtitle = subtitle;
    this.devices = devices;
    this.deviceSummary = deviceSummary;
    this.appVer = appVer;
    this.buildNum = buildNum;
    this.target = target;
  }
  

  static final class Device implements Comparable<Device> {
    public final String serial;
    public final String name;
    public final List<TestResult> testResults;
    public final int failedAcc;
    public final int testResSize;
    public final String failedPercent;
    public final int testCount;

    public final boolean executionFailed;
    /**
     * testCount is not passed in; it is read from the size of testResults.
     */
    Device(String serial, String name, List<TestResult> testResults, boolean executionFailed, int failedAcc, int testResSize, String failedPercent) {
      this.serial = serial;
      this.name = name;
      this.testResults = testResults;
      this.testCount = testResults.size();
      this.executionFailed = executionFailed;
      this.failedAcc = failedAcc;
      this.testResSize = testResSize;
      this.failedPercent = failedPercent;
    }

    @Override
    public int compareTo(Device other) {
      if (name == null && other.name == null) {
        return serial.compareTo(other.serial);
      }
      if (name == null) return 1;
      if (other.name == null) return -1;
      return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Device device = (Device) o;
      // failedAcc, testResSize and failedPercent are not part of equality or of hashCode.
      return executionFailed == device.executionFailed &&
          testCount == device.testCount &&
          Objects.equals(serial, device.serial) &&
          Objects.equals(name, device.name) &&
          Objects.equals(testResults, device.testResults);
    }

    @Override
    public int hashCode() {
      return Objects.hash(serial, name, testResults, executionFailed, testCount);
    }

    @Override
    public String toString() {
      return (name != null) ? name : serial;
    }

    /**
     * The name falls back to the serial when there are no device details. It can still be null if
     * the details return a null name.
     */
    static Device from(String serial, DeviceResult result) {
      List<TestResult> testResults = result.getTestResults().entrySet().stream()
          .map(entry -> TestResult.from(serial, entry.getKey(), entry.getValue()))
          .collect(Collectors.toList());
      DeviceDetails details = result.getDeviceDetails();
      String name = (details != null) ? details.getName() : serial;
      // Marks a device that produced no test results but reported at least one exception.
      boolean executionFailed = testResults.isEmpty() && !result.getExceptions().isEmpty();
      int failedAcc = 0;
      for ( TestResult t : testResults){
          // Compares against the CSS class string produced by HtmlUtils.getStatusCssClass, not
          // against the result enum.
          if ( t.status.equals("fail"))failedAcc++;
      }
      // For example, 3 "fail" results out of 8 gives 37.5, formatted as "37.5". A value of 100/3
      // would show as "33.3".
      float failedPercent = ((float)failedAcc/testResults.size())*100;
      DecimalFormat df = new DecimalFormat();
      df.setMaximumFractionDigits(1);
      return new Device(serial, name, testResults, executionFailed, failedAcc,testResults.size(), df.format(failedPercent));
    }

  }

  /**
   * One instance per test position across devices. It holds how many devices failed the test and
   * how often each exception text occurred.
   */
  static final class TestResultSummary {

    public final int failedOnDev;
    public final String testName;
    public final String status;
    public final Map<String,Integer> exceptionsList;
    public final List<String> exceptionsListString;

    TestResultSummary(int failedOnDev, String testName, String status, Map<String,Integer>exceptionsList, List<String>exceptionsListString) {
        this.failedOnDev = failedOnDev;
        this.testName = testName;
        this.status = status;
        this.exceptionsList = exceptionsList;
        this.exceptionsListString = exceptionsListString;
    }
    
    static TestResultSummary from( int failedOnDev , String testName, int numOfDevices, Map<String,Integer>exceptionsList){
        List<String>exceptionsListString = new ArrayList<String>(); 
        String status = "";
        // Zero failures gives "pass" and failures on every device give "fail". With 3 devices,
        // failing on 2 gives "part-pass".
        if (failedOnDev  == 0 ){
            status= "pass";
        } else if (failedOnDev == numOfDevices) {
            status = "fail";
        } else {
            status = "part-pass";
        }
        for (Map.Entry<String,Integer> entry: exceptionsList.entrySet()){
            String key = entry.getKey();
            int value = entry.getValue();
            // The map only gains entries on failures, so failedOnDev is at least 1 here. For
            // example, an exception seen on 1 of 2 failing devices gives "<b>1/2 (50%)</b> - "
            // followed by the escaped text.
            float exceptionPercent = (((float)value/failedOnDev)*100);
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(1);
            // The exception text is escaped, as the page shows this HTML fragment unescaped.
            exceptionsListString.add("<b>"+value+"/"+failedOnDev + " ("+df.format(exceptionPercent)+"%)</b> - " + key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return new TestResultSummary(failedOnDev, testName, status, exceptionsList, exceptionsListString);
    }
  }
  
  
  
  /**
   * Whole-run figures across all test positions, built from the per-position summaries.
   */
  static final class DeviceSummary {
    public final List<TestResultSummary> testResultSummaries;
    public final int testCount;
    public final int testsRun;
    public final int numOfDevices;
    public final int totalFailure;
    public final int testTypesNum;
    public final String failedTotalPercent;
    public final String failedOnAllPercent;

    /**
     * The third argument becomes testCount. DeviceSummary.from passes the number of tests whose
     * status is "fail" in that place.
     */
    DeviceSummary(List<TestResultSummary> testResultSummaries, int testsRun, int testCount, int numOfDevices, int totalFailure, int testTypesNum, String failedTotalPercent, String failedOnAllPercent) {
        this.testResultSummaries = testResultSummaries;
        this.testCount = testCount;
        this.testsRun = testsRun;
        this.numOfDevices = numOfDevices;
        this.totalFailure = totalFailure;
        this.testTypesNum = testTypesNum;
        this.failedTotalPercent = failedTotalPercent;
        this.failedOnAllPercent = failedOnAllPercent;
    }
    
    
    
    
    /**
     * numFailedOnAll counts positions whose summary status is "fail", meaning the test failed on
     * as many devices as the run has.
     */
    static DeviceSummary from(List<TestResultSummary> testSummaryAcc, int testsRun, int totalFailure,  int numOfDevices ){
        int numFailedOnAll= 0;
        for ( TestResultSummary testSummary : testSummaryAcc){
        if ( testSummary.status.equals("fail"))numFailedOnAll++;
        }
        // For example, 1 of 4 positions failing everywhere gives "25%", and 2 failures in 10
        // results gives "20%" for the total.
        float tempPercent = ((float)numFailedOnAll/testSummaryAcc.size())*100;
        float tempTotalPercent = ((float)totalFailure/testsRun)*100;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        String failedOnAll = df.format(tempPercent)+"%";
        String failedTotal = df.format(tempTotalPercent)+"%";
        return new DeviceSummary(testSummaryAcc , testsRun, numFailedOnAll, numOfDevices , totalFailure, testSummaryAcc.size(), failedTotal, failedOnAll);
    }
    
  }

  /**
   * One test's outcome on one device. The status is a CSS class string, not the result enum.
   */
  static final class TestResult implements Comparable<TestResult> {

    public final String serial;
    public final String classSimpleName;
    public final String prettyMethodName;
    public final String testId;
    public final String status;

    TestResult(String serial, String classSimpleName, String prettyMethodName, String testId,
        String status) {
      this.serial = serial;
      this.classSimpleName = classSimpleName;
      this.prettyMethodName = prettyMethodName;
      this.testId = testId;
      this.status = status;
    }

    @Override
    public int compareTo(TestResult other) {
      return 0;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TestResult that = (TestResult) o;
      return Objects.equals(serial, that.serial) &&
          Objects.equals(classSimpleName, that.classSimpleName) &&
          Objects.equals(prettyMethodName, that.prettyMethodName) &&
          Objects.equals(testId, that.testId) &&
          Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
      return Objects.hash(serial, classSimpleName, prettyMethodName, testId, status);
    }

    static TestResult from(String serial, DeviceTest test, DeviceTestResult testResult) {
      String  className = test.getClassName();
      String methodName = test.getMethodName();
      // classSimpleName holds the full class name exactly as the test reports it.
      String classSimpleName= className;
      // The id and the status string both come from HtmlUtils. Device.from depends on the status
      // string being "fail" for failures.
      String testId = HtmlUtils.testClassAndMethodToId(className, methodName);
      String status = HtmlUtils.getStatusCssClass(testResult);
      return new TestResult(serial, classSimpleName, methodName, testId, status);
    }

  }

}
