/*
 * Runs the report in a fixed order: it parses the plists in args[0] into a summary, renders the
 * HTML report into the args[1] folder, and then screenshots the index page. args[5] is read, so
 * fewer than six arguments throw.
 */
package com.talvenor;

import com.talvenor.html.HtmlRenderer;
import com.talvenor.pojos.UITestsSummary;

import java.io.File;
import java.io.IOException;

import org.lesscss.LessException;

import xmlwise.XmlParseException;

public class Main {

    public static void main(String args[]) throws IOException, XmlParseException, LessException {
        File outputFolder = new File(args[1]);
        UITestsSummary results = TestPlistUtils.extractDeviceSummary(args[0], args[1], args[2]);
        new HtmlRenderer(results, TestPlistUtils.GSON, outputFolder,args[3],args[4],args[5]).render();
        ScreenshotMaker.createIndexPageScreenshot(outputFolder);
    }
}
