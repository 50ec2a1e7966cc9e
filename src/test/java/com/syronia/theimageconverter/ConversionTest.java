/*
 * Runs whole conversions end to end under Robolectric. Each test writes a small image into the
 * folder StubServer serves, types it into MainActivity through AppRunner, and idles the looper
 * until ConversionActivity reaches the success or error screen. Results are checked through the
 * started intents, the files in the output folder, the log lines each task writes and the objects
 * StubServer holds, which show whether uploads were deleted. System properties switch StubServer's
 * behaviour per test; the @After method resets two of them, and the failure test restores the
 * bucket property itself.
 */
package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import stubserver.StubServer;

/** Conversions run from MainActivity through ConversionActivity's task chain and the service replacements. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    /**
     * The folder named by the stub.web property; image writes test files here, and the URL test
     * writes pics/tree.png here before converting a URL that ends in the same path.
     */
    static final File WEB = new File(System.getProperty("stub.web"));

    /** The app's output folder on this test's external storage. */
    static File out() {
        return new File(Environment.getExternalStorageDirectory(), "TheImageConverter");
    }

    /** A 40x30 image of the given number of frames, each of its own colour. */
    public static File image(String name, int frames) throws Exception {
        File file = new File(WEB, name);
        file.getParentFile().mkdirs();
        // The writer is chosen by the name's extension, so the name must end in a format ImageIO
        // can write.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(FileUtils.getExt(name)).next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // Writing a sequence lets gif hold several frames; a writer without sequence support
            // throws UnsupportedOperationException and falls to the single-image write below.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                frame.getGraphics().setColor(new java.awt.Color(60 * i, 200, 100));
                frame.getGraphics().fillRect(0, 0, 40, 30);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        } catch (UnsupportedOperationException e) {
            // This branch writes one blank 40x30 image whatever frames asks for, so only formats
            // with sequence support get several frames.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), FileUtils.getExt(name), file);
        }
        return file;
    }

    /** The format that ImageIO reads the file as. */
    static String format(File file) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // Reports what the bytes actually are, not the extension; a file written as jpg reads
            // as jpeg.
            return ImageIO.getImageReaders(in).next().getFormatName().toLowerCase();
        }
    }

    /**
     * Idles until the conversion starts its next screen, asserts it is SuccessActivity and returns
     * that intent for its extras.
     */
    static Intent success(ConversionActivity conversion, List<String> shown) throws Exception {
        Intent next = AppRunner.nextScreen(conversion, shown);
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The output file that the success screen is given, checked to be the named file in the output folder. */
    static File output(Intent success, String name) {
        File file = new File(success.getStringExtra("toFilePath"));
        assertEquals(new File(out(), name), file);
        return file;
    }

    @After
    public void serveLengthsAndTakeUploads() {
        // System properties last for the whole process, so leaving them set would change
        // StubServer for the tests that follow.
        System.clearProperty("stub.chunked");
        System.clearProperty("stub.readOnly");
    }

    static String uploadKey() {
        // The upload task logs the URL of the uploaded object; removing the storage host prefix
        // leaves the key StubServer stores it under.
        String url = AppRunner.log("Upload task result");
        return url.substring("http://s3.amazonaws.com/".length());
    }

    @Test
    public void localImageIsUploadedConvertedDownloadedAndListed() throws Exception {
        File jpg = image("photo.jpg", 1);
        ConversionActivity conversion = AppRunner.convert(jpg.getPath(), "png");
        assertEquals("JPG TO PNG", conversion.conversionDesc.getText().toString());
        List<String> shown = new ArrayList<>();
        Intent next = success(conversion, shown);
        // shown gathers each distinct progress and notification text seen while idling, so this
        // proves the converting step appeared both on screen and in the notification.
        assertTrue(shown.toString(), shown.contains("CONVERTING…") && shown.contains("notification: CONVERTING…"));
        File png = output(next, "photo.png");
        assertEquals("png", format(png));
        assertEquals(jpg.getAbsolutePath(), next.getStringExtra("fromFilePath"));
        // The default is true, so false here means the extra was set and is false.
        assertFalse(next.getBooleanExtra("multizip", true));
        assertEquals(100, conversion.progressBarUploading.getProgress());
        conversion.updateUi();
        assertEquals("DOWNLOADING 100%", conversion.progressText.getText().toString());
        assertEquals(100, conversion.progressBarDownloading.getProgress());

        String key = uploadKey();
        // The upload is deleted after the success screen has started, so the test idles until the
        // deletion logs its result before checking StubServer.
        AppRunner.idleUntil(() -> AppRunner.log("Done deleting") != null);
        assertEquals("Deleted", AppRunner.log("Done deleting"));
        assertFalse(StubServer.objects.containsKey(key));

        // A second conversion of the same source adds a second entry to the saved file list, which
        // keeps conversion order.
        AppRunner.nextScreen(AppRunner.convert(jpg.getPath(), "gif"), shown);
        JSONArray files = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("ImageConverterPrefs", 0).getString("fileList", "")).getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(png.getAbsolutePath(), files.getJSONObject(0).getString("toFilePath"));
        assertEquals(jpg.getAbsolutePath(), files.getJSONObject(0).getString("fromFilePath"));
        assertEquals(new File(out(), "photo.gif").getAbsolutePath(), files.getJSONObject(1).getString("toFilePath"));
    }

    @Test
    public void urlSourceIsConvertedWithoutUpload() throws Exception {
        // Switches StubServer to chunked replies; the @After method clears it again.
        System.setProperty("stub.chunked", "true");
        image("pics/tree.png", 1);
        String url = "http://images.example/pics/tree.png";
        Intent next = success(AppRunner.convert(url, "jpg"), new ArrayList<>());
        // For a URL source the upload step logs the URL itself, so nothing was uploaded.
        assertEquals(url, AppRunner.log("Upload task result"));
        File jpg = output(next, "tree.jpg");
        assertEquals("jpeg", format(jpg));
    }

    @Test
    public void unsupportedTargetFallsBackToOnlineConvert() throws Exception {
        System.setProperty("stub.chunked", "true");
        File jpg = image("scan.jpg", 1);
        ConversionActivity conversion = AppRunner.convert(jpg.getPath(), "tiff");
        Intent next = success(conversion, new ArrayList<>());
        // A tiff target makes the converter switch to the fallback service, which takes one upload
        // and two insert calls.
        assertEquals("Online-Convert", conversion.converter.api);
        assertEquals(1, ShadowLog.getLogsForTag("Upload task result").size());
        assertEquals(2, ShadowLog.getLogsForTag("Insert task result").size());
        String key = uploadKey();
        AppRunner.idleUntil(() -> AppRunner.log("Done deleting") != null);
        assertFalse(StubServer.objects.containsKey(key));
        File tiff = output(next, "scan.tiff");
        assertEquals("tif", format(tiff));
    }

    @Test
    public void manyFramesToOneImageFormatGiveAZip() throws Exception {
        // Three gif frames converted to png, which holds one image per file, come back as a zip of
        // three entries named after the source.
        File gif = image("anim.gif", 3);
        Intent next = success(AppRunner.convert(gif.getPath(), "png"), new ArrayList<>());
        File zip = output(next, "anim.zip");
        try (ZipFile pages = new ZipFile(zip)) {
            assertEquals(3, pages.size());
        }
        // multizip makes the success screen show the zip note and the zip's file name checked
        // below.
        assertTrue(next.getBooleanExtra("multizip", false));
        SuccessActivity screen = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
        TextView title = screen.findViewById(R.id.messageTitle);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("The zip contains one PNG file for each page.", title.getText().toString());
        assertEquals("anim.zip", ((TextView) screen.findViewById(R.id.mainFilename)).getText().toString());
    }

    @Test
    public void cancelDeletesTheUploadAndStopsTheChain() throws Exception {
        File jpg = image("photo.jpg", 1);
        // The same flow runs twice, cancelling once with the button and once from the menu;
        // clearing the log each round keeps the previous round's lines from satisfying the waits.
        for (boolean fromMenu : new boolean[] {false, true}) {
            ShadowLog.clear();
            ConversionActivity conversion = AppRunner.convert(jpg.getPath(), "png");
            // Waits for the insert step's log line, by which time the upload exists in StubServer,
            // so cancelling has something to delete.
            AppRunner.idleUntil(() -> AppRunner.log("Insert task result") != null);
            String key = uploadKey();
            assertTrue(StubServer.objects.containsKey(key));
            if (fromMenu) {
                shadowOf(conversion).clickMenuItem(R.id.action_cancel);
            } else {
                conversion.findViewById(R.id.cancel).performClick();
            }
            // Cancelling finishes the screen at once, while the deletion and the last check task
            // complete in the background and are awaited next.
            assertTrue(conversion.isFinishing());
            AppRunner.idleUntil(() -> AppRunner.log("Done cancelling") != null && AppRunner.log("Check task result") != null);
            assertEquals("Cancelled", AppRunner.log("Done cancelling"));
            assertFalse(StubServer.objects.containsKey(key));
            assertNull(AppRunner.notification());
            assertNull(AppRunner.log("Download result"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** Opens the error screen that the conversion ends on and checks what it shows and what was reported. */
    static void assertError(ConversionActivity conversion, String title, String suggestion, String techError) throws Exception {
        Intent next = AppRunner.nextScreen(conversion, new ArrayList<>());
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(techError, next.getStringExtra("techError"));
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        assertEquals(title, ((TextView) screen.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals(suggestion, ((TextView) screen.findViewById(R.id.messageSuggestions)).getText().toString());
        assertNull(AppRunner.notification());
        // The failure breadcrumb ends with the technical error, the same format AnalyticsTest
        // checks.
        assertTrue(AppRunner.log("Mobihelp").endsWith("conversion failed: " + techError));
        assertEquals("Failed Conversion", AppRunner.log("Answers"));
    }

    @Test
    public void failuresEndOnTheErrorScreen() throws Exception {
        // A missing source ends with the not-found suggestion and its absolute path in the
        // technical error.
        File missing = new File(WEB, "missing.jpg");
        assertError(AppRunner.convert(missing.getPath(), "png"), "Conversion Error",
                RuntimeEnvironment.getApplication().getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_),
                "FromFile doesn't exist: " + missing.getAbsolutePath());

        File text = new File(WEB, "notes.txt");
        WEB.mkdirs();
        Files.write(text.toPath(), "not an image".getBytes());
        // A file whose content is text, not an image, ends with the unreadable-image suggestion.
        assertError(AppRunner.convert(text.getPath(), "png"), "Conversion Error",
                "The source is not a readable image.", "Error creating SC conversion");

        // With StubServer refusing uploads, the connection message is the suggestion and, after
        // Error:, the technical error too.
        System.setProperty("stub.readOnly", "true");
        String refused = "There is a problem with your internet connection. Please check your connection and try again.";
        assertError(AppRunner.convert(image("photo.jpg", 1).getPath(), "png"), "Conversion Error", refused, "Error: " + refused);
        System.clearProperty("stub.readOnly");

        // When StubServer lists only another bucket, the app reports its own bucket missing and
        // asks for an upgrade; finally restores the bucket list even if the check fails.
        System.setProperty("stub.buckets", "another-bucket");
        try {
            assertError(AppRunner.convert(image("photo.jpg", 1).getPath(), "png"), "Conversion Error",
                    RuntimeEnvironment.getApplication().getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_),
                    "Bucket doesn't exist: theimageconverter-uploads");
        } finally {
            System.setProperty("stub.buckets", "theimageconverter-uploads");
        }
    }
}
