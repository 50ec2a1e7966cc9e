/*
 * Shows the outcome of a failed conversion from the message, techError and fromFilePath extras
 * that ConversionActivity sends. The title is chosen from keywords in the message, and the
 * suggestion text is the message with "Error: " removed. On each resume it calls cancel on a
 * Notifier built without a converter. The back key and the retry button open MainActivity, and the
 * support button opens Mobihelp conversations.
 */
package com.syronia.theimageconverter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.freshdesk.mobihelp.Mobihelp;

import java.io.File;

public class ErrorActivity extends Activity {

    File fromFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Requires the extras and the fromFilePath entry to be present, since new File(null)
        // throws a NullPointerException.
        fromFile = new File(extras.getString("fromFilePath"));
        String technicalError = extras.getString("techError");
        String message = extras.getString("message");
        setContentView(R.layout.activity_error);
        TextView txtMessageTitle = (TextView) findViewById(R.id.messageTitle);
        TextView txtMessageSuggestions = (TextView) findViewById(R.id.messageSuggestions);
        txtMessageTitle.setText(getTitle(message, technicalError, fromFile));
        txtMessageSuggestions.setText(getSuggestion(message,technicalError, fromFile));
    }

    /**
     * Checks run in order and later matches overwrite earlier ones, so "upload then download" gets
     * the download title. Matching is case-sensitive, so "Upload" selects no special title.
     */
    public String getTitle(String message, String technicalErrorCode, File fromFile) {
        String title = getString(R.string.conversion_error);
        if (message.contains("system time")){
            title = "System Time Error";
        }
        if (message.contains("upload")) {
            title = getString(R.string.upload_error);
        }
        if(message.contains("download")) {
            title = getString(R.string.download_error);
        }
        return title;

    }

    @Override
    public void onResume() {
        Log.v("AIC","RESUME!");
        super.onResume();
        // Built with a null converter, so only the notification handling is used here.
        Notifier notifier= new Notifier((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),this,null);
        notifier.cancel();
    }

    public String getSuggestion(String message, String technicalErrorCode, File fromFile) {
        // Every "Error: " in the message is removed, not only the leading one.
        return message.replace("Error: ","");
    }

    public void tapSupport(View v) {
        submitIssue();
    }

    /**
     * Opens MainActivity without finishing this screen.
     */
    public void tapAgain(View v) {
        another();
    }

    public void another() {
        Intent i = new Intent(this, MainActivity.class);
        this.startActivity(i);
    }

    /**
     * After starting MainActivity, the key is still passed on to the default handling, so the
     * usual back behaviour also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            another();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the Mobihelp conversation list for this activity.
     */
    public void submitIssue()
    {
        Mobihelp.showConversations(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.error, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
