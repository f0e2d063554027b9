/*
 * Builds the report folder from an already assembled run summary. render is the only entry point:
 * it creates the folder, then writes the summary as JSON with the caller's Gson, the classpath
 * stylesheet compiled from LESS to CSS, and the index.mustache template filled with the view that
 * HtmlIndex.from builds from the summary, app version, build number and target. The finished page
 * goes to two files, and nothing is kept between calls.
 */
package com.talvenor.html;

import com.github.mustachejava.DefaultMustacheFactory;
import com.google.gson.Gson;
import com.talvenor.pojos.UITestsSummary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.lesscss.LessCompiler;
import org.lesscss.LessException;

/**
 * Writes result.json, index.css, index.html and indexScreenshot.html into the output folder.
 */
public final class HtmlRenderer {

  private final UITestsSummary summary;
  private final Gson gson;
  private final File outputFolder;
  private final String appVer;
  private final String buildNum;
  private final String target;

  public HtmlRenderer(UITestsSummary summary, Gson gson, File outputFolder, String appVer, String buildNum, String target) {
    this.summary = summary;
    this.gson = gson;
    this.outputFolder = outputFolder;
    this.appVer = appVer;
    this.buildNum = buildNum;
    this.target = target;
  }

  public void render() throws IOException, LessException {
    // Creates any missing parent folders too, so the writes below never fail for a missing
    // directory; the boolean result is ignored.
    outputFolder.mkdirs();
    write("result.json", gson.toJson(summary));
    // The stylesheet is read from the classpath root and decoded as UTF-8; try-with-resources
    // closes the stream even if compiling fails.
    try (InputStream less = HtmlRenderer.class.getResourceAsStream("/index.less")) {
      write("index.css", new LessCompiler().compile(new String(less.readAllBytes(), StandardCharsets.UTF_8)));
    }
    StringWriter page = new StringWriter();
    new DefaultMustacheFactory().compile("index.mustache")
        .execute(page, HtmlIndex.from(summary, appVer, buildNum, target));
    write("index.html", page.toString());
    // The page has no script, so ScreenshotMaker renders the same markup from its own copy, which
    // it deletes afterwards.
    write("indexScreenshot.html", page.toString());
  }

  /**
   * Files.write with no options creates the file or truncates an existing one, so rendering twice
   * into one folder replaces the earlier output.
   */
  private void write(String fileName, String content) throws IOException {
    Files.write(new File(outputFolder, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
