/*
 * Checks that tapping Convert on the main screen starts ConversionActivity with the typed source
 * unchanged and a target path that keeps the source's folder and base name but takes the chosen
 * format as its extension.
 */
package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void convertStartsConversionWithSourceAndTarget() {
        Intent started = AppRunner.tapConvert("/sdcard/photo.jpg", "png");
        assertEquals(ConversionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/photo.jpg", started.getStringExtra("fromFilePath"));
        assertEquals("/sdcard/photo.png", started.getStringExtra("toFilePath"));
    }
}
