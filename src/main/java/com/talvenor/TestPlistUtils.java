/*
 * Builds a UITestsSummary from every .plist file in a results folder. For each file it reads the
 * device, walks the nested test tree to get each test's status, duration and failure messages,
 * collects screenshot attachments from the activity summaries, and encodes them into one animated
 * GIF per test under the output folder's images/gifs. extractDeviceSummary must run first, because
 * it sets the static path and frame-delay fields that the helpers read. The smoke flags are static
 * as well, so their values carry over from one test and file to the next.
 */
package com.talvenor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.talvenor.pojos.DeviceDetails;
import com.talvenor.pojos.DeviceResult;
import com.talvenor.pojos.DeviceTest;
import com.talvenor.pojos.DeviceTestResult;
import com.talvenor.pojos.Screenshot;
import com.talvenor.pojos.UITestsSummary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class TestPlistUtils {

    private static final Logger LOGGER = Logger.getLogger(TestPlistUtils.class.getName());

    /**
     * Set by extractDeviceSummary, and null until that call; extractAttachments and
     * extractTestInfo build file paths from these.
     */
    private static String absolutePath;
    private static String outputFolder;

    //tracks whether the next screenshot starts a smoke test case or lies within one

    private static boolean startSmoke = false;
    /**
     * Recomputed for each attachment found: true inside a smoke test case once its first
     * screenshot has been taken; cleared when a new smoke case title appears.
     */
    private static boolean midSmoke = false;
    /**
     * Frame delay for every GIF, parsed from the ms argument; a non-numeric value throws
     * NumberFormatException before any plist is read.
     */
    private static int msBetweenFrames;

    private TestPlistUtils() {
    }

    /**
     * Writes File values as their absolute path strings and reads them back from a plain string,
     * so summaries holding files can be written to JSON.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(File.class, new TypeAdapter<File>() {

                @Override
                public void write(JsonWriter jsonWriter, File file) throws IOException {
                    if (file == null) {
                        jsonWriter.nullValue();
                        return;
                    }
                    jsonWriter.value(file.getAbsolutePath());
                }

                @Override
                public File read(JsonReader jsonReader) throws IOException {
                    return new File(jsonReader.nextString());
                }
            })
            .setPrettyPrinting()
            .create();

    /**
     * Takes the title from the first listed file only and adds up each file's duration. For
     * example, files with durations 12.5 and 30.0 give durationInSec 42.5. Results are keyed by
     * file name, so each plist yields one DeviceResult.
     */
    public static UITestsSummary extractDeviceSummary(String absPath, String outputFolderPath, String ms) throws IOException, XmlParseException {
        absolutePath = absPath;
        outputFolder = outputFolderPath;
        msBetweenFrames = Integer.parseInt(ms);
        String title = "";
        double durationInSec = 0;
        Map<String, DeviceResult> results = new HashMap<>();
        File dir = new File(absPath);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".plist"));
        if (files.length > 0) {
            Map<String, Object> plist = readTestResults(files[0].getAbsolutePath());
            title = (String) getTestableSummaries(plist).get("TargetName");
        }
        for (File f : files) {
            Map<String, Object> plist = readTestResults(f.getAbsolutePath());
            // Uses the Duration of the first entry under Tests in the first testable summary.
            double deviceTestDuration = (double) ((Map) ((ArrayList) getTestableSummaries(plist).get("Tests")).get(0)).get("Duration");
            durationInSec += deviceTestDuration;
            DeviceDetails device = extractDeviceInfo((Map) ((Map) plist.get("RunDestination")).get("TargetDevice"));
            ArrayList<Map> tests = (ArrayList<Map>) plist.get("TestableSummaries");
            // A null accumulator makes the recursion start a fresh map for each device.
            Map<DeviceTest, DeviceTestResult> testsAcc = extractTestsInfo(tests, null, null);
            String deviceId = f.getName();
            List<String> exceptions = new ArrayList<>();
            // The exceptions list is always passed empty here; failure text lives in each
            // DeviceTestResult instead.
            DeviceResult deviceResult = DeviceResult.from(device, testsAcc, deviceTestDuration, exceptions);
            results.put(deviceId, deviceResult);
        }
        return new UITestsSummary(title, durationInSec, results);
    }

    /**
     * Only the first entry of TestableSummaries is read.
     */
    private static Map getTestableSummaries(Map<String, Object> plist) {
        return (Map) ((ArrayList) plist.get("TestableSummaries")).get(0);
    }


    /**
     * Depth-first walk. An entry without TestStatus is a group: it descends into Tests, or into
     * Subtests if Tests is missing, passing the group's TestName down. Each leaf is therefore
     * keyed by its immediate parent's name, so suite "LoginTests" holding "testLogin()" is stored
     * as (LoginTests, testLogin()). A repeated key overwrites the earlier result.
     */
    @SuppressWarnings("unchecked")
    private static Map<DeviceTest, DeviceTestResult> extractTestsInfo(ArrayList<Map> testDict, Map<DeviceTest, DeviceTestResult> testsAcc, String className) throws IOException {
        Map<DeviceTest, DeviceTestResult> tempTestsAcc = testsAcc == null ? new HashMap<>() : testsAcc;
        for (Map entry : testDict) {
            if (entry.get("TestStatus") == null) {
                ArrayList<Map> deeperTest = (ArrayList) entry.get("Tests");

                if (deeperTest == null) {
                    deeperTest = (ArrayList) entry.get("Subtests");
                }

                if (deeperTest != null) {
                    String currClassName = (String) entry.get("TestName");
                    extractTestsInfo(deeperTest, tempTestsAcc, currClassName);
                }

            } else {
                DeviceTest deviceTest = DeviceTest.from(className, (String) entry.get("TestName"));
                tempTestsAcc.put(deviceTest, extractTestInfo(entry));
            }
        }

        return tempTestsAcc;
    }

    /**
     * Any TestStatus other than "Success" counts as FAIL and collects the failure messages. Each
     * call writes a new randomly named GIF, starting and finishing the encoder even when there are
     * no screenshots.
     */
    private static DeviceTestResult extractTestInfo(Map test) throws IOException {
        DeviceTestResult.Status status;
        String exception = null;
        if ("Success".equals(test.get("TestStatus"))) {
            status = DeviceTestResult.Status.PASS;
        } else {
            status = DeviceTestResult.Status.FAIL;
            exception = extractExceptions((ArrayList) test.get("FailureSummaries"));
        }
        double duration = (double) test.get("Duration");


        List<Screenshot> screenshots = extractScreenshots((ArrayList) test.get("ActivitySummaries"), null, null);

        String basePath = outputFolder + "/images/gifs/";

        File f = new File(basePath);

        // mkdirs also creates the missing parent folders.
        if (!f.exists()) {
            new File(basePath).mkdirs();
        }

        String gifLocationAndName = basePath + RandomNameGenerator.randomIdentifier() + ".gif";
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(gifLocationAndName);
        encoder.setDelay(msBetweenFrames); //msBetweenFrames per frame
        // A repeat count of 0 makes the GIF loop forever.
        encoder.setRepeat(0);
        for (Screenshot screenshot : screenshots) {
            // If a frame can't be read, finish() closes the partial GIF before the exception is
            // rethrown, which aborts the whole summary.
            try {
                encoder.addFrame(ImageIO.read(screenshot.screenshot));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Parsing the XML failed", e);
                encoder.finish();
                throw e;
            }
        }
        encoder.finish();
        File animatedGif = new File(gifLocationAndName);

        return DeviceTestResult.from(status, duration, screenshots, exception, animatedGif);
    }

    /**
     * Each message is followed by " \n", so messages "A" and "B" give "A \nB \n".
     */
    private static String extractExceptions(ArrayList<Map> failSums) {
        StringBuilder exceptions = new StringBuilder();
        for (Map exception : failSums) {
            exceptions.append(exception.get("Message"));
            exceptions.append(" \n");
        }
        return exceptions.toString();
    }

    /**
     * A title containing "smoketestcase" in any case sets startSmoke, clears midSmoke, and takes
     * the text after the last colon as the case name: "SmokeTestCase:Login" gives "Login". A title
     * with no colon keeps the whole title. That name then applies to later siblings and to
     * sub-activities. The shared list is appended to and returned.
     */
    private static List<Screenshot> extractScreenshots(ArrayList<Map> actSum, List<Screenshot> screenshots, String smokeTestCase) {
        List<Screenshot> tempScreenshots = screenshots == null ? new ArrayList<>() : screenshots;

        for (Map entry : actSum) {
            String title = (String) entry.get("Title");
            if (title != null && title.toLowerCase().contains("smoketestcase")) {
                startSmoke = true;
                midSmoke = false;
                smokeTestCase = title.substring(title.lastIndexOf(":") + 1);
            }
            ArrayList<Map> attachments = (ArrayList) entry.get("Attachments");
            if (attachments != null) {
                List<String> attList = extractAttachmentNames(attachments);
                // Whether a screenshot failed depends only on this entry's own title containing
                // "fail"; sub-activities are judged by their own titles.
                boolean failed = title != null && title.toLowerCase().contains("fail");
                tempScreenshots.addAll(extractAttachments(attList, failed, smokeTestCase));
            }
            ArrayList<Map> subAct = (ArrayList) entry.get("SubActivities");
            if (subAct != null) {
                tempScreenshots = extractScreenshots(subAct, tempScreenshots, smokeTestCase);
            }
        }
        return tempScreenshots;
    }

    /**
     * Only attachment files that exist become screenshots; a missing file doesn't use up the start
     * flag. With files a and b after "SmokeTestCase:Login", a gets start=true, mid=false and b
     * gets start=false, mid=true.
     */
    private static List<Screenshot> extractAttachments(List<String> attList, boolean failed, String smokeTestCase) {
        List<Screenshot> screenshots = new ArrayList<>();
        for (String attName : attList) {
            File f = new File(absolutePath + File.separator + "Attachments" + File.separator + attName);
            if (f.exists()) {
                // midSmoke must be computed before startSmoke is cleared on the next line.
                midSmoke = smokeTestCase != null && !startSmoke;
                screenshots.add(Screenshot.from(f, failed, smokeTestCase, startSmoke, midSmoke));
                startSmoke = false;
            }
        }
        return screenshots;
    }

    private static List<String> extractAttachmentNames(ArrayList<Map> attachments) {
        List<String> attachmentNames = new ArrayList<>();
        for (Map attachment : attachments) {
            attachmentNames.add((String) attachment.get("Filename"));
        }
        return attachmentNames;
    }

    @SuppressWarnings("unchecked")
    private static DeviceDetails extractDeviceInfo(Map device) {
        String model = (String) device.get("ModelName");
        String osVersion = (String) device.get("OperatingSystemVersion");
        // Every device is reported as not an emulator.
        boolean emulator = false;
        return DeviceDetails.from(model, osVersion, emulator);
    }

    /**
     * Parse and load failures are logged, then rethrown to the caller.
     */
    private static Map<String, Object> readTestResults(String fileLocation) throws XmlParseException, IOException {
        Map<String, Object> properties = null;
        try {
            properties = Plist.load(fileLocation);
        } catch (XmlParseException e) {
            LOGGER.log(Level.SEVERE, "Parsing the XML failed", e);
            throw e;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "The file could not be loaded", e);
            throw e;
        }
        return properties;
    }
}
