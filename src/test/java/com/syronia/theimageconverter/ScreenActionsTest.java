/*
 * Drives the buttons, menu items and back key of SuccessActivity and ErrorActivity under
 * Robolectric, checking each through the next intent the screen starts or the last log line under
 * a tag. The success screen is given a real empty png file in the cache folder, and share and open
 * are expected to carry its file URI with the image/png type.
 */
package com.syronia.theimageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** What each button and menu item of the result screens starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {
    /**
     * Each call takes one started intent off the queue, so calls must follow the clicks in the
     * same order.
     */
    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertOpensMain(Activity screen) {
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void successScreenSharesOpensRatesAndReturns() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        png.createNewFile();
        Intent reached = new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
                .putExtra("toFilePath", png.getAbsolutePath()).putExtra("fromFilePath", "/sdcard/photo.jpg");
        SuccessActivity screen = Robolectric.buildActivity(SuccessActivity.class, reached).setup().get();

        screen.findViewById(R.id.share).performClick();
        // Share and open start a chooser whose wrapped intent, under EXTRA_INTENT, carries the
        // real action.
        Intent share = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(Uri.fromFile(png), share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        assertEquals(Intent.ACTION_SEND, ((Intent) next(screen).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        screen.findViewById(R.id.open).performClick();
        Intent open = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(png), open.getData());
        assertEquals("image/png", open.getType());

        screen.findViewById(R.id.rateUs).performClick();
        // Rate us opens the store listing for the app's package name.
        assertEquals(Uri.parse("market://details?id=com.syronia.theimageconverter"), next(screen).getData());

        screen.findViewById(R.id.submitIssue).performClick();
        // The support button is checked through its log line, not through an intent.
        assertEquals("showConversations", AppRunner.log("Mobihelp"));
        screen.findViewById(R.id.another).performClick();
        assertOpensMain(screen);
        // The back key, like the another button, returns to MainActivity.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertOpensMain(screen);
        // Settings only has to be handled (returns true); no screen is checked for it.
        assertTrue(screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings)));

        // checkActivities(true) makes Robolectric resolve intents against installed activities, so
        // with nothing to take the share, the screen shows an alert with the no-apps message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.share).performClick();
        assertEquals(screen.getString(R.string.you_don_t_have_any_apps_that_can_share),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void errorScreenRetriesAndOpensSupport() {
        Intent reached = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("message", "Error: Download failed.").putExtra("techError", "Error downloading file")
                .putExtra("fromFilePath", "/sdcard/photo.jpg");
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, reached).setup().get();
        // Try again and the back key both lead back to MainActivity for a new attempt.
        screen.findViewById(R.id.tryAgain).performClick();
        assertOpensMain(screen);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertOpensMain(screen);
        // Clearing the log first ensures the showConversations line comes from this click.
        ShadowLog.clear();
        screen.findViewById(R.id.support).performClick();
        assertEquals("showConversations", AppRunner.log("Mobihelp"));
    }
}
