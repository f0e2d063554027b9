/*
 * End-to-end tests of Main.main. Each test writes plist fixtures with PlistFolder into a JUnit
 * temporary folder, then calls main with the plist folder, the output folder, the delay "100", the
 * app version, the build number and the target. It then checks the text of index.html, the fields
 * of result.json, the GIF count, and that the screenshot step leaves only screenshot.png behind.
 */
package com.talvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so every test can
     * use "out" without clashing.
     */
    @TempDir
    File tmp;

    @Test
    void writesReportJsonGifsAndScreenshot() throws Exception {
        File plists = new File(tmp, "plists");
        PlistFolder.png(plists, "a.png");
        String shots = PlistFolder.activity("Open", "", "a.png");
        String login = PlistFolder.test("testLogin", true, 1.0, shots);
        // The same checkout test fails on both devices with two messages; the page shows the first
        // message after the count "2/2 (100%)".
        String checkout = PlistFolder.test("testCheckout", false, 2.0, shots, "Button not found", "Timed out");
        PlistFolder.device(plists, "SERIAL1_TestSummaries.plist", "iPhone 8", "12.1", 12.5, login, checkout,
                PlistFolder.test("testSearch", true, 0.5, shots));
        // The entity-escaped message is read back as "List<String>", and the last expected string
        // checks that the page escapes it again.
        PlistFolder.device(plists, "SERIAL2_TestSummaries.plist", "iPad Air", "13.0", 30.25, login, checkout,
                PlistFolder.test("testSearch", false, 0.5, shots, "Search List&lt;String&gt; empty"));
        File out = new File(tmp, "out");

        Main.main(new String[]{plists.getPath(), out.getPath(), "100", "1.2.0", "421", "Release"});

        String index = Files.readString(new File(out, "index.html").toPath());
        // Counts: 3 tests on 2 devices give 6 runs; testLogin passes twice and testSearch once,
        // giving 3 passing, and checkout fails twice and testSearch once, giving 3 failing. The
        // durations 12.5 + 30.25 = 42.75 appear as "42 seconds". "part-pass" is expected because
        // testSearch passes on one device only, and the percentages match 2 of 3 and 1 of 3.
        for (String shown : new String[]{"<h1>ShopUITests</h1>",
                "6 tests run across 2 devices with 3 passing and 3 failing in 42 seconds",
                "1.2.0", "421", "Release", "class=\"pass\"", "class=\"part-pass\"", "class=\"fail\"",
                "<b>2/2 (100%)</b> - Button not found", "iPad Air (13.0)", "(66.7%)", "(33.3%)",
                "id=\"CartTests-testSearch\"", "<b>1/1 (100%)</b> - Search List&lt;String&gt; empty"}) {
            assertTrue(index.contains(shown), shown);
        }
        JsonObject json = JsonParser.parseString(Files.readString(new File(out, "result.json").toPath())).getAsJsonObject();
        // Devices are keyed by plist file name, and tests by their "class/method" form.
        JsonObject test = json.getAsJsonObject("results").getAsJsonObject("SERIAL2_TestSummaries.plist")
                .getAsJsonObject("testResults").getAsJsonObject("CartTests/testSearch");
        assertEquals("FAIL", test.get("status").getAsString());
        File gif = new File(test.get("animatedGif").getAsString());
        assertTrue(gif.isAbsolute() && gif.isFile());
        assertTrue(new File(test.getAsJsonArray("screenshots").get(0).getAsJsonObject().get("screenshot").getAsString()).isAbsolute());
        // Six GIFs: one for each of the 3 tests on each of the 2 devices.
        assertEquals(6, new File(out, "images/gifs").list().length);
        assertTrue(new File(out, "index.css").isFile());
        assertScreenshotOnly(out);
    }

    @Test
    void folderWithNoPlistsGivesAnEmptyReport() throws Exception {
        File out = new File(tmp, "out");

        // The temporary folder holds no plist file when main runs, because out is created only by
        // main.
        Main.main(new String[]{tmp.getPath(), out.getPath(), "100", "1.2.0", "421", "Release"});

        assertTrue(Files.readString(new File(out, "index.html").toPath()).contains("0 tests run across 0 devices"));
        assertScreenshotOnly(out);
    }

    @Test
    void reportThatFillsItsLastPageIsKeptWhole() throws Exception {
        File plists = new File(tmp, "plists");
        // Fourteen passing tests with empty activity lists, so none of them has screenshots; the
        // test checks only that the screenshot step still finishes and cleans up for this report
        // size.
        String[] tests = new String[14];
        for (int i = 0; i < tests.length; i++) {
            tests[i] = PlistFolder.test("testStep" + i, true, 1.0, "");
        }
        PlistFolder.device(plists, "SERIAL1_TestSummaries.plist", "iPhone 8", "12.1", 14.0, tests);
        File out = new File(tmp, "out");

        Main.main(new String[]{plists.getPath(), out.getPath(), "100", "1.2.0", "421", "Release"});

        assertScreenshotOnly(out);
    }

    /**
     * screenshot.png must decode as an image with nonzero height, and the intermediate HTML, XHTML
     * and PDF files must all be deleted.
     */
    private static void assertScreenshotOnly(File out) throws Exception {
        assertTrue(ImageIO.read(new File(out, "screenshot.png")).getHeight() > 0);
        for (String gone : new String[]{"indexScreenshot.html", "tmp.xhtml", "screenshot.pdf"}) {
            assertFalse(new File(out, gone).exists(), gone);
        }
    }
}
