package com.syronia.theimageconverter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric, its host here. Types -Dfrom (a file path or URL) and -Dto (a
 * format) into MainActivity, taps Convert, and prints what the conversion and the screen it ends on show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ConversionActivity conversion = AppRunner.convert(System.getProperty("from"), System.getProperty("to"));
        System.out.println(conversion.conversionDesc.getText());
        List<String> shown = new ArrayList<>();
        // Filled before the null check below, so its lines print even when no screen follows.
        Intent next = AppRunner.nextScreen(conversion, shown);
        shown.forEach(System.out::println);
        if (next == null) {
            System.out.println("No screen followed ConversionActivity");
            return;
        }
        // The intent must name its component explicitly; asSubclass throws ClassCastException if
        // that class is no Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shownScreen = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("== " + screen.getSimpleName());
        print(shownScreen.getWindow().getDecorView());
    }

    /**
     * Prints the text of visible views depth first; a hidden view's whole subtree is skipped, and
     * buttons print since they are TextViews.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
