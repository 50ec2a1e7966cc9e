package com.syronia.theimageconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Drives the app as its host does: MainActivity with a source and format typed in and Convert tapped, then the
 * main looper idled while the conversion's background tasks run.
 */
public class AppRunner {
    /** Types the source and format into MainActivity, taps Convert and returns the screen it starts. */
    static Intent tapConvert(String from, String format) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.source)).setText(from);
        ((EditText) main.findViewById(R.id.format)).setText(format);
        main.findViewById(R.id.convert).performClick();
        // This only reports the intent. ConversionActivity itself is not created here.
        return shadowOf(main).getNextStartedActivity();
    }

    static ConversionActivity convert(String from, String format) throws Exception {
        // The stub server is started before setup runs the screen's lifecycle.
        StubServer.start();
        return Robolectric.buildActivity(ConversionActivity.class, tapConvert(from, format)).setup().get();
    }

    /** Idles the main looper until the app starts another screen (null after 60 s), noting each new progress text
     * and notification text of the conversion in shown. */
    static Intent nextScreen(ConversionActivity conversion, List<String> shown) throws InterruptedException {
        // An array, so the lambda can hand back the intent it found.
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            Notification notification = notification();
            note(shown, conversion.progressText.getText().toString());
            // Texts are noted on every pass so that short-lived stages are caught. note drops
            // repeats, so shown keeps first-seen order. The prefix keeps notification texts apart
            // from the screen's own.
            note(shown, notification == null ? null : "notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
            // Reading the next started activity takes it off the queue, so each intent is seen by
            // one pass only.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Idles the main looper until done is true, at most 60 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Running out of time just returns. Callers learn of it from a null result or from their
        // next assertion.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Each pass runs the work posted to the main thread. The 20 ms sleep between passes
            // gives the background tasks time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the notification has been cancelled or was never posted.
        return shadowOf(manager).getNotification(Notifier.ID);
    }

    /** The last message the app logged under the tag, or null. */
    static String log(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Only the newest entry counts; earlier messages under the same tag are ignored.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private static void note(List<String> shown, String text) {
        if (text != null && !shown.contains(text)) {
            shown.add(text);
        }
    }
}
