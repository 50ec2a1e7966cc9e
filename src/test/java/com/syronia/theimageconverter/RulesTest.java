/*
 * Tests, under Robolectric, the rules that conversions depend on: how ErrorActivity picks a title
 * and suggestion from an error message, how SmoothConverter decides that a result is a zip, and
 * the path, extension, random-string and marker helpers of FileUtils and FileUtil. No network call
 * or conversion runs here.
 */
package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syronia.theimageconverter.converter.FileUtil;
import com.syronia.theimageconverter.converter.SmoothConverter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that conversions rest on: error titles, zip detection and file names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void errorTitlesAndSuggestions() {
        // get() without setup() builds the activity without running its lifecycle, which getTitle
        // and getSuggestion don't need.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class).get();
        File from = new File("/sdcard/photo.jpg");
        // Each message below picks its title by its wording; one that mentions both upload and
        // download gets the download title.
        assertEquals("Conversion Error", screen.getTitle("Error: bad file", "", from));
        assertEquals("System Time Error", screen.getTitle("check your system time", "", from));
        assertEquals("Upload Error", screen.getTitle("the upload stopped", "", from));
        assertEquals("Download Error", screen.getTitle("upload done, download stopped", "", from));
        // The suggestion is the message with its leading Error: removed.
        assertEquals("bad file", screen.getSuggestion("Error: bad file", "", from));
    }

    @Test
    public void zipIsToldByExtensionMimeTypeOrLink() throws Exception {
        SmoothConverter converter = new SmoothConverter("png", "/sdcard/anim.gif", "image", RuntimeEnvironment.getApplication());
        // Any one of the extension, the MIME type or a download link ending in .zip marks the
        // result as a zip.
        assertTrue(converter.isZip(new JSONObject("{\"extension\":\"zip\"}"), "png"));
        assertTrue(converter.isZip(new JSONObject("{\"mime_type\":\"application/zip\"}"), "png"));
        assertTrue(converter.isZip(new JSONObject("{\"download\":\"http://h/a.zip\"}"), "png"));
        // When the target format is zip itself, a zip result is not treated as a zip of pages.
        assertFalse(converter.isZip(new JSONObject("{\"extension\":\"zip\"}"), "zip"));
        assertFalse(converter.isZip(new JSONObject("{\"extension\":\"png\",\"download\":\"http://h/a.png\"}"), "png"));
    }

    @Test
    public void fileNameRules() {
        // Scheme matching ignores case, and http inside a local path doesn't count.
        assertFalse(FileUtils.isLocal("HTTPS://host/a.png"));
        assertFalse(FileUtils.isLocal("http://host/a.png"));
        assertTrue(FileUtils.isLocal("/sdcard/http/a.png"));
        // The extension keeps its case, and dots in folder names are ignored.
        assertEquals("JPG", FileUtils.getExt("/sdcard/my.pics/photo.JPG"));
        assertEquals("", FileUtils.getExt("/sdcard/my.pics/photo"));
        assertEquals("image", FileUtils.getCategoryType("TIFF"));
        assertEquals(new File("/sdcard/pics"), FileUtils.getPathWithoutFilename(new File("/sdcard/pics/a.png")));

        FileUtil fileUtil = new FileUtil();
        assertEquals("gz", fileUtil.getExtension(new File("/a/photo.tar.gz")));
        assertEquals("photo.tar", fileUtil.getFilenameWithoutExt(new File("/a/photo.tar.gz")));
        assertEquals("photo", fileUtil.getFilenameWithoutExt(new File("/a.b/photo")));
        assertTrue(fileUtil.randomStr(15).matches("[a-zA-Z0-9]{15}"));
        assertEquals("abc", fileUtil.grab("<hash>abc</hash><hash>d</hash>", "<hash>", "</hash>"));
        assertEquals("", fileUtil.grab("<code>1</code>", "<hash>", "</hash>"));
        assertEquals("", fileUtil.grab(null, "<hash>", "</hash>"));
    }
}
