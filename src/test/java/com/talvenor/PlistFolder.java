/*
 * Test fixture builder that assembles plist XML as plain strings. activity and test return
 * fragments that are nested raw into device, which wraps the tests in three named groups and
 * writes one file. Text is inserted without escaping, so callers must XML-escape it themselves, as
 * MainTest does with "&lt;". png writes the image files that the Filename entries refer to.
 */
package com.talvenor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes a plist folder in the TestSummaries layout: one plist a device and its PNG attachments.
 */
final class PlistFolder {

    private PlistFolder() {
    }

    static void png(File folder, String name) throws IOException {
        File attachments = new File(folder, "Attachments");
        attachments.mkdirs();
        // A new 4×3 RGB image is all black; only its presence and size matter to the readers.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(attachments, name));
    }

    /**
     * subActivities is raw XML of nested activities, or an empty string for none; each file
     * becomes a Filename entry in the given order, e.g. activity("Open", "", "a.png").
     */
    static String activity(String title, String subActivities, String... files) {
        StringBuilder attachments = new StringBuilder();
        for (String file : files) {
            attachments.append("<dict><key>Filename</key><string>").append(file).append("</string></dict>");
        }
        return "<dict><key>Title</key><string>" + title + "</string><key>Attachments</key><array>" + attachments
                + "</array><key>SubActivities</key><array>" + subActivities + "</array></dict>";
    }

    /**
     * FailureSummaries is written only when success is false, so messages given with a passing
     * test are dropped; duration is printed in Java double form, e.g. 1.0.
     */
    static String test(String name, boolean success, double duration, String activities, String... messages) {
        StringBuilder failures = new StringBuilder();
        for (String message : messages) {
            failures.append("<dict><key>Message</key><string>").append(message).append("</string></dict>");
        }
        return "<dict><key>TestName</key><string>" + name + "</string><key>TestStatus</key><string>"
                + (success ? "Success" : "Failure") + "</string><key>Duration</key><real>" + duration
                + "</real><key>ActivitySummaries</key><array>" + activities + "</array>"
                + (success ? "" : "<key>FailureSummaries</key><array>" + failures + "</array>") + "</dict>";
    }

    /**
     * The tests lie in the group "CartTests" inside "ShopUITests.xctest" inside "All tests".
     */
    static void device(File folder, String fileName, String model, String osVersion, double duration, String... tests) throws IOException {
        // A template with placeholders for the group name and its subtests; every group level
        // carries the device's duration.
        String group = "<dict><key>TestName</key><string>%s</string><key>Duration</key><real>" + duration
                + "</real><key>Subtests</key><array>%s</array></dict>";
        // Built inside out: CartTests holds the tests, ShopUITests.xctest holds CartTests, and All
        // tests holds that.
        String allTests = String.format(group, "All tests", String.format(group, "ShopUITests.xctest",
                String.format(group, "CartTests", String.join("", tests))));
        // Needed when no png was written first, since only png creates the folder otherwise.
        folder.mkdirs();
        // TargetName is fixed as "ShopUITests", which the tests expect as the summary title and
        // the page heading.
        Files.writeString(new File(folder, fileName).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\"><dict><key>RunDestination</key><dict><key>TargetDevice</key><dict>"
                + "<key>ModelName</key><string>" + model + "</string><key>OperatingSystemVersion</key><string>"
                + osVersion + "</string></dict></dict><key>TestableSummaries</key><array><dict>"
                + "<key>TargetName</key><string>ShopUITests</string><key>Tests</key><array>" + allTests
                + "</array></dict></array></dict></plist>");
    }
}
