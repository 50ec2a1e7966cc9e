/*
 * Reads a source path or URL and a target format typed on the main screen, then starts
 * ConversionActivity with the source and an output path beside it named for the lowercased format.
 */
package com.syronia.theimageconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Takes a source (a file path or a URL) and a target format, and starts the conversion.
 */
public class MainActivity extends Activity {
    EditText source, format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        source = (EditText) findViewById(R.id.source);
        format = (EditText) findViewById(R.id.format);
    }

    public void convert(View v) {
        String fromFilePath = source.getText().toString().trim();
        String ext = FileUtils.getExt(fromFilePath);
        // Drops the extension and its dot only when there is one: /sdcard/photo.jpg loses four
        // characters to give /sdcard/photo, while a name without a dot is kept whole and just
        // gains the new extension.
        String base = fromFilePath.substring(0, fromFilePath.length() - (ext.isEmpty() ? 0 : ext.length() + 1));
        Intent i = new Intent(this, ConversionActivity.class);
        i.putExtra("fromFilePath", fromFilePath);
        i.putExtra("toFilePath", base + "." + format.getText().toString().trim().toLowerCase());
        startActivity(i);
    }
}
