package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void convertStartsConversionWithSourceAndTarget() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.source)).setText("/sdcard/photo.jpg");
        ((EditText) main.findViewById(R.id.format)).setText("png");
        main.findViewById(R.id.convert).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/photo.jpg", started.getStringExtra("fromFilePath"));
        assertEquals("/sdcard/photo.png", started.getStringExtra("toFilePath"));
    }
}
