package com.talvenor;

import com.lowagie.text.DocumentException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class ScreenshotMaker {

    private static final Logger LOGGER = Logger.getLogger(ScreenshotMaker.class.getName());


    public static void createIndexPageScreenshot(File outputFolder) {
        LOGGER.log(Level.FINE, "Creating screenshots...");
        String indexPath = outputFolder.getAbsolutePath() + "/indexScreenshot.html";
        String xhtmlPath = outputFolder.getAbsolutePath() + "/tmp.xhtml";
        String pdfPath = outputFolder.getAbsolutePath() + "/screenshot.pdf";
        String pngPath = outputFolder.getAbsolutePath() + "/screenshot.png";


        try (InputStream in = new FileInputStream(indexPath); FileOutputStream fos = new FileOutputStream(xhtmlPath);
             OutputStream os = new FileOutputStream(pdfPath)) {
            Tidy tidy = new Tidy();
            tidy.setShowWarnings(true);
            tidy.setInputEncoding("UTF-8");
            tidy.setOutputEncoding("UTF-8");
            tidy.setXHTML(true);
            tidy.setMakeClean(true);

            tidy.parseDOM(in, fos);

            //creating the pdf file from xhtml
            ITextRenderer renderer = new ITextRenderer();
            Scanner scanner = new Scanner(new File(xhtmlPath));
            String html = scanner.useDelimiter("\\A").next();
            scanner.close();
            //processing relative url in html files (like css refs)
            File html_file = prepareTempHTML(xhtmlPath, html);

            renderer.setDocument(html_file);
            renderer.layout();
            renderer.createPDF(os);
            os.close();

            try (PDDocument document = PDDocument.load(new File(pdfPath))) {
                //creating the image from pdf
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                BufferedImage[] images = new BufferedImage[document.getNumberOfPages()];
                int heightTotal = 0;
                int pageWidth = 0;
                for (int page = 0; page < document.getNumberOfPages(); page++) {
                    images[page] = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
                    pageWidth = images[page].getWidth();
                    heightTotal += images[page].getHeight();
                }

                BufferedImage concatImage = new BufferedImage(pageWidth, heightTotal, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = concatImage.createGraphics();
                int heightCurr = 0;
                for (int j = 0; j < images.length; j++) {
                    g2d.drawImage(images[j], 0, heightCurr, null);
                    heightCurr += images[j].getHeight();
                }
                g2d.dispose();
                document.close();
                ImageIOUtil.writeImage(concatImage, pngPath, 300);

                int maxLinesBlank = 460;
                int rowCounter = 0;
                int cutHeight = concatImage.getHeight();

                //finding where the trailing blank area starts, to crop the image there; without one it stays whole
                rows:
                for (int i = 0; i < concatImage.getHeight(); i++) {
                    for (int j = 0; j < concatImage.getWidth(); j++) {
                        if (concatImage.getRGB(j, i) != Color.white.getRGB()) {
                            rowCounter = 0;
                            break;
                        } else {
                            if (rowCounter > maxLinesBlank) {
                                cutHeight = i;
                                break rows;
                            }

                            if (j + 1 == concatImage.getWidth())
                                rowCounter++;
                        }

                    }

                }


                concatImage = new BufferedImage(pageWidth, cutHeight, BufferedImage.TYPE_INT_RGB);
                g2d = concatImage.createGraphics();
                heightCurr = 0;
                for (int j = 0; j < images.length; j++) {
                    g2d.drawImage(images[j], 0, heightCurr, null);
                    heightCurr += images[j].getHeight();
                }
                g2d.dispose();
                document.close();
                ImageIOUtil.writeImage(concatImage, pngPath, 300);

            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while trying to create pdf document -", e);
            }


            //deleting intermediate files
            Files.delete(Paths.get(indexPath));
            Files.delete(Paths.get(xhtmlPath));
            Files.delete(Paths.get(pdfPath));

        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        } catch (NoSuchFileException x) {
            LOGGER.log(Level.SEVERE, indexPath + " , " + xhtmlPath + " or " + pdfPath + "  file or directory", x);
        } catch (DirectoryNotEmptyException x) {
            LOGGER.log(Level.SEVERE, indexPath + " , " + xhtmlPath + " or " + pdfPath + " not empty", x);
        } catch (IOException x) {
            LOGGER.log(Level.SEVERE, x.toString(), x);
        } catch (DocumentException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

    }


    //prepare the temp html file
    public static File prepareTempHTML(String filePath, String orig_html) throws IOException {
        File html_file = new File(filePath);
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(html_file), Charset.forName("UTF-8"));
        String xml10pattern = "[^" + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";
        orig_html = orig_html.replaceAll(xml10pattern, "");
        orig_html = orig_html.replaceAll("/assets/", "");
        orig_html = orig_html.replaceAll("&ldquo;", "\"");
        orig_html = orig_html.replaceAll("&rdquo;", "\"");
        orig_html = orig_html.replaceAll("&ndash;", "–");
        orig_html = orig_html.replaceAll("&mdash;", "—");
        orig_html = orig_html.replaceAll("&nbsp;", " ");
        orig_html = orig_html.replaceAll("&hellip;", "…");
        writer.write(orig_html);
        writer.close();

        return html_file;
    }
}
