/*
 * Runs CloudConverter end to end against StubServer. A local JPEG is uploaded, a conversion to PNG
 * is inserted and polled, then the result is downloaded and the process deleted. A second case
 * checks the refusal text for an unsupported target.
 */
package com.syronia.theimageconverter.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syronia.theimageconverter.ConversionTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** CloudConverter's calls chained as the app chains its other converters. */
@RunWith(RobolectricTestRunner.class)
public class CloudConverterTest {
    /**
     * Clears the chunked switch so that later tests get Content-Length responses from the download
     * route again.
     */
    @After
    public void serveLengths() {
        System.clearProperty("stub.chunked");
    }

    @Test
    public void convertsALocalImageThroughItsCalls() throws Exception {
        // start returns at once when the server is already running, so each test may call it.
        StubServer.start();
        // With this set, the converted file arrives chunked with no length, so download has to
        // read to the end of the stream.
        System.setProperty("stub.chunked", "true");
        File jpg = ConversionTest.image("cloud.jpg", 1);
        CloudConverter converter = new CloudConverter("png", jpg.getPath(), "image", RuntimeEnvironment.getApplication());
        String uploaded = converter.upload();
        assertTrue(uploaded, uploaded.startsWith("http://s3.amazonaws.com/theimageconverter-uploads/"));
        String process = converter.insert(uploaded);
        assertTrue(process, process.startsWith("https://process.conversion-gateway.example/process/"));
        String result = converter.check(process);
        // While the job runs, check returns "In Progress: " followed by the URL to poll next. This
        // allows at most four check calls in all before the assertion below fails.
        for (int i = 0; i < 3 && result.startsWith("In Progress: "); i++) {
            result = converter.check(result.substring("In Progress: ".length()));
        }
        assertTrue(result, result.startsWith("https://process.conversion-gateway.example/download/"));
        assertEquals("Success: " + converter.toFile.getAbsolutePath(), converter.download(result));
        assertEquals("cloud.png", converter.toFile.getName());
        assertEquals(40, ImageIO.read(converter.toFile).getWidth());
        converter.delete();
        // On DELETE, StubServer drops the job and answers its process URL with 404 afterwards; the
        // test expects getHTML to give null for that.
        assertNull(converter.fileUtil.getHTML(process));
    }

    @Test
    public void unsupportedPairIsRefused() {
        CloudConverter converter = new CloudConverter("xyz", "/sdcard/photo.jpg", "image", RuntimeEnvironment.getApplication());
        // No upload runs here. insert is handed a URL source directly and must return the refusal
        // as an "Error: " string rather than throw.
        assertEquals("Error: conversiontype is not supported----Error creating CC conversion",
                converter.insert("http://images.example/photo.jpg"));
    }
}
