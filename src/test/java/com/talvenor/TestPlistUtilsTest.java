/*
 * Tests TestPlistUtils.extractDeviceSummary directly on fixture plists. The first test checks the
 * title, the summed duration, the device keys, each test's status and failure text, the screenshot
 * fields as Gson serializes them, and the GIF files with their frame count, delay and looping. The
 * second test checks that a delay that is not numeric throws before the output folder exists.
 */
package com.talvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvenor.pojos.DeviceResult;
import com.talvenor.pojos.DeviceTest;
import com.talvenor.pojos.DeviceTestResult;
import com.talvenor.pojos.UITestsSummary;

import java.io.File;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestPlistUtilsTest {

    @TempDir
    File tmp;

    @Test
    void readsDevicesTestsScreenshotsAndMakesOneGifATest() throws Exception {
        File plists = new File(tmp, "plists");
        for (String png : new String[]{"a.png", "b.png", "c.png"}) {
            PlistFolder.png(plists, png);
        }
        // The smoke-case activity holds a.png, and its sub-activity holds b.png and missing.png,
        // which is never written; only two screenshots are expected, a.png first and b.png second,
        // so the missing file is dropped.
        String login = PlistFolder.test("testLogin", true, 1.5, PlistFolder.activity("SmokeTestCase: Login:Start",
                PlistFolder.activity("Tap", "", "b.png", "missing.png"), "a.png"));
        // The sub-activity titled "Assertion Failed" is expected to mark c.png as failed, while
        // a.png under "Open" is not.
        String checkout = PlistFolder.test("testCheckout", false, 2.0, PlistFolder.activity("Open",
                PlistFolder.activity("Assertion Failed", "", "c.png"), "a.png"), "Button not found", "Timed out");
        PlistFolder.device(plists, "SERIAL1_TestSummaries.plist", "iPhone 8", "12.1", 12.5, login, checkout);
        PlistFolder.device(plists, "SERIAL2_TestSummaries.plist", "iPad Air", "13.0", 30.0, login, checkout);
        File out = new File(tmp, "out");

        // The delay "250" is expected to give a GIF frame delay of "25" hundredths of a second.
        UITestsSummary summary = TestPlistUtils.extractDeviceSummary(plists.getPath(), out.getPath(), "250");

        assertEquals("ShopUITests", summary.getTitle());
        // 12.5 + 30.0 = 42.5, the sum of the two device durations.
        assertEquals(42.5, summary.getDuration());
        assertEquals(Set.of("SERIAL1_TestSummaries.plist", "SERIAL2_TestSummaries.plist"), summary.getResults().keySet());
        DeviceResult device = summary.getResults().get("SERIAL1_TestSummaries.plist");
        assertEquals("iPhone 8 (12.1)", device.getDeviceDetails().getName());
        DeviceTestResult passed = device.getTestResults().get(DeviceTest.from("CartTests", "testLogin"));
        DeviceTestResult failed = device.getTestResults().get(DeviceTest.from("CartTests", "testCheckout"));
        assertEquals(DeviceTestResult.Status.PASS, passed.getStatus());
        assertNull(passed.getException());
        assertEquals(DeviceTestResult.Status.FAIL, failed.getStatus());
        // Each failure message is followed by " \n", so two messages give "Button not found
        // \nTimed out \n".
        assertEquals("Button not found \nTimed out \n", failed.getException());

        // Uses the same Gson as the code under test, so the field names and the "class/method"
        // keys match result.json.
        JsonObject tests = TestPlistUtils.GSON.toJsonTree(device).getAsJsonObject().getAsJsonObject("testResults");
        JsonArray loginShots = tests.getAsJsonObject("CartTests/testLogin").getAsJsonArray("screenshots");
        assertEquals(2, loginShots.size());
        assertScreenshot(loginShots.get(0).getAsJsonObject(), "a.png", false, "Start", true, false);
        // b.png lies inside the smoke case without starting it, so midSmoke is true and startSmoke
        // is false.
        assertScreenshot(loginShots.get(1).getAsJsonObject(), "b.png", false, "Start", false, true);
        JsonArray checkoutShots = tests.getAsJsonObject("CartTests/testCheckout").getAsJsonArray("screenshots");
        assertEquals(2, checkoutShots.size());
        // "Open" is not a smoke case, so smokeTestCase is absent and both flags are false.
        assertScreenshot(checkoutShots.get(0).getAsJsonObject(), "a.png", false, null, false, false);
        assertScreenshot(checkoutShots.get(1).getAsJsonObject(), "c.png", true, null, false, false);

        // Four GIFs: 2 tests on each of 2 devices.
        assertEquals(4, new File(out, "images/gifs").list().length);
        for (String test : new String[]{"CartTests/testLogin", "CartTests/testCheckout"}) {
            // Each test has two kept screenshots, so each GIF has two frames.
            assertGif(new File(tests.getAsJsonObject(test).get("animatedGif").getAsString()), 2, "25");
        }
    }

    @Test
    void nonNumericDelayThrowsBeforeAnythingIsWritten() {
        File out = new File(tmp, "out");
        assertThrows(NumberFormatException.class,
                () -> TestPlistUtils.extractDeviceSummary(tmp.getPath(), out.getPath(), "fast"));
        // The output folder must not exist, showing the delay is parsed before anything is
        // created.
        assertFalse(out.exists());
    }

    private static void assertScreenshot(JsonObject shot, String file, boolean failed, String smokeTestCase, boolean startSmoke, boolean midSmoke) {
        assertEquals(file, new File(shot.get("screenshot").getAsString()).getName());
        assertEquals(failed, shot.get("failed").getAsBoolean());
        // Gson leaves out null fields by default, so a missing key stands for null.
        assertEquals(smokeTestCase, shot.has("smokeTestCase") ? shot.get("smokeTestCase").getAsString() : null);
        assertEquals(startSmoke, shot.get("startSmoke").getAsBoolean());
        assertEquals(midSmoke, shot.get("midSmoke").getAsBoolean());
    }

    /**
     * The delay is in hundredths of a second; the NETSCAPE extension makes the GIF loop.
     */
    private static void assertGif(File gif, int frames, String delay) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true lets the reader scan the whole stream to count the frames.
            assertEquals(frames, reader.getNumImages(true));
            // Reads the first frame's metadata in the GIF plugin's native tree format, where the
            // delay and extension nodes appear.
            IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            assertEquals(delay, ((IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            assertEquals("NETSCAPE", ((IIOMetadataNode) frame.getElementsByTagName("ApplicationExtension").item(0)).getAttribute("applicationID"));
        }
    }
}
