/*
 * Tests the Analytics helper under Robolectric: its quote-stripping escape rules, the turning of
 * elapsed times into whole seconds and named buckets, map logging, and the log lines each
 * conversion event writes. The event checks read the last message under a log tag through
 * AppRunner.log, so they depend on the order in which events are fired.
 */
package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.syronia.theimageconverter.converter.SmoothConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Analytics' rules and the events it sends to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    Analytics analytics = new Analytics();

    @Test
    public void escapeKeepsTextWithoutQuotes() {
        // Null and empty input both become a single space, and apostrophes are removed, not
        // escaped.
        assertEquals(" ", analytics.escape(null));
        assertEquals(" ", analytics.escape(""));
        assertEquals("its done", analytics.escape("it's done"));
        Map<String, String> map = new HashMap<>();
        map.put("file", "it's");
        // escapeMap edits the given map in place and returns that same instance.
        assertSame(map, analytics.escapeMap(map));
        assertEquals("its", map.get("file"));
    }

    @Test
    public void timesAreCountedInWholeSecondsAndBucketed() {
        // 2.5 seconds ago reads as 2, so seconds are truncated, not rounded.
        assertEquals("2", analytics.getSeconds(System.currentTimeMillis() - 2500));
        Object[][] buckets = {{0, "0-5 seconds"}, {5, "5-10 seconds"}, {10, "10-30 seconds"}, {30, "30-60 seconds"},
                {60, "1-2 minutes"}, {120, "2-4 minutes"}, {240, "4-10 minutes"}, {600, "10-20 minutes"},
                {1200, "20-30 minutes"}, {1800, "30-60 minutes"}, {3600, "> 1 hour"}};
        for (int i = 0; i < buckets.length; i++) {
            int start = (Integer) buckets[i][0];
            // Each bucket is hit 100 ms past its lower bound; for 60 that is 60.1 s ago, which
            // must give the 1-2 minutes bucket.
            assertEquals(buckets[i][1], analytics.getTimeBucket(System.currentTimeMillis() - start * 1000L - 100));
            if (i > 0) {
                // 900 ms short of the bound, for example 59.1 s ago, must still fall in the
                // previous bucket, which pins each boundary from both sides.
                assertEquals(buckets[i - 1][1], analytics.getTimeBucket(System.currentTimeMillis() - start * 1000L + 900));
            }
        }
    }

    @Test
    public void printMapV2LogsTheEntries() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        analytics.printMapV2(map);
        assertEquals("{a=1, b=2}", AppRunner.log("Analytics"));
    }

    @Test
    public void eventsReachTheStandIns() {
        SmoothConverter converter = new SmoothConverter("png", "/sdcard/photo.jpg", "image", RuntimeEnvironment.getApplication());
        analytics.leaveBreadcrumb("picked a file");
        assertEquals("breadcrumb: picked a file", AppRunner.log("Mobihelp"));
        analytics.eventAttemptedConversion(converter);
        assertEquals("Attempted Conversion", AppRunner.log("Answers"));
        assertEquals("breadcrumb: jpg to png conversion started.", AppRunner.log("Mobihelp"));
        analytics.eventSuccessfulConversion(converter);
        assertEquals("Successful Conversion", AppRunner.log("Answers"));
        assertEquals("breadcrumb: jpg to png conversion successful.", AppRunner.log("Mobihelp"));
        analytics.eventFailedConversion(converter, false, "Error", "CODE");
        assertEquals("Failed Conversion", AppRunner.log("Answers"));
        assertEquals("breadcrumb: jpg to png conversion failed: CODE", AppRunner.log("Mobihelp"));
        ShadowLog.clear();
        // Clearing the log first shows that a call that is not cancelled, with empty error text,
        // writes no breadcrumb at all.
        analytics.eventConversion(converter, false, "", "");
        assertEquals(null, AppRunner.log("Mobihelp"));
        analytics.eventConversion(converter, true, "", "");
        assertEquals("breadcrumb: jpg to png conversion cancelled.", AppRunner.log("Mobihelp"));
    }
}
