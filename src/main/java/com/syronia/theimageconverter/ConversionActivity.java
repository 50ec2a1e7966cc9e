/*
 * Drives one conversion from upload to result. onCreate reads the source and target paths, builds
 * a SmoothConverter and starts UploadTask. Each AsyncTask starts the next from onPostExecute on
 * the UI thread, in the order upload, insert, repeated checks, download, then delete. A Timer
 * started with the upload polls the converter's percentages to move three progress bars, the
 * status text and a Notifier. Success records the conversion in shared preferences and opens
 * SuccessActivity, while failures pass through error to ErrorActivity. The cancelled flag set by
 * cancel stops every task from starting the next step, and the converter field may be swapped for
 * an OCConverter during insert.
 */
package com.syronia.theimageconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freshdesk.mobihelp.Mobihelp;
import com.syronia.theimageconverter.converter.Converter;
import com.syronia.theimageconverter.converter.OCConverter;
import com.syronia.theimageconverter.converter.SmoothConverter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversionActivity extends Activity  {

    /**
     * Read by the tasks and by updateUi at the time they run, so after the OCConverter swap in
     * InsertTask every later step uses the new instance.
     */
    Converter converter;
    File fromFile;
    File toFile;
    Context context;
    String fromExt, toExt;
    /**
     * urlPath is set only for a non-local source. urlForInsert keeps the uploaded URL for the
     * insert retry, and switchFilePath keeps the source path so that the fallback converter is
     * built on the same input.
     */
    String urlPath, urlForInsert, switchFilePath;
    ProgressBar progressBarUploading, progressBarConverting, progressBarDownloading;
    TextView progressText;
    TextView conversionDesc;
    /**
     * Created only in UploadTask.onPreExecute, so it is null until the upload starts; cancel and
     * error check it before cancelling.
     */
    Timer timer;
    Analytics analytics;
    Notifier notifier;
    /**
     * Checked by each task's onPostExecute before it starts the next step or reports an error, so
     * work already running finishes quietly after a cancel.
     */
    boolean cancelled = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new Analytics();
        context = this;
        setContentView(R.layout.activity_conversion);
        Crashlytics.log("Progress2.java starting onCreate");
        Bundle extras = getIntent().getExtras();
        // finish() does not return from onCreate; with fromFile still null, the check below takes
        // its else branch as well.
        if (extras != null) {
            fromFile = new File(extras.getString("fromFilePath"));
            // A path that FileUtils.isLocal rejects is still wrapped in a File for its extension,
            // but it is the path string itself that is later passed to UploadTask as the source.
            if(!FileUtils.isLocal(extras.getString("fromFilePath"))) {
                urlPath = extras.getString("fromFilePath");
            }
            toFile = new File(extras.getString("toFilePath"));
            // Extensions are lowercased for the converter and the category lookup, and uppercased
            // again only for the description, so "PNG" and "png" are treated alike.
            fromExt = FileUtils.getExt(fromFile.getAbsolutePath()).toLowerCase();
            toExt = FileUtils.getExt(toFile.getAbsolutePath()).toLowerCase();
        } else
        {
            analytics.event("Extras are null in Progress 2");
            finish();
        }

        // Fails only when the extras were missing, in which case the else branch shows a toast and
        // finishes.
        if(fromFile != null && fromExt != null && toExt != null)
        {
            conversionDesc = (TextView) findViewById(R.id.conversionDesc);
            progressText = (TextView) findViewById(R.id.progressText);
            progressBarUploading = (ProgressBar) findViewById(R.id.progressBarUploading);
            progressBarConverting = (ProgressBar) findViewById(R.id.progressBarConverting);
            progressBarDownloading = (ProgressBar) findViewById(R.id.progressBarDownloading);
            conversionDesc.setText(fromExt.toUpperCase() + " TO " + toExt.toUpperCase());
            progressText.setText("UPLOADING 0%");
            progressBarUploading.setProgress(0);
            progressBarConverting.setProgress(0);
            progressBarDownloading.setProgress(0);
            String sourcePath = fromFile.getAbsolutePath();
            if(urlPath != null) {
                Mobihelp.leaveBreadCrumb("Converting from URL : " + urlPath);
                sourcePath = urlPath;
            } else {
                Mobihelp.leaveBreadCrumb("Converting local file : " + fromFile.getAbsolutePath());
            }
            switchFilePath = sourcePath;
            converter = new SmoothConverter(toExt,switchFilePath, FileUtils.getCategoryType(toExt), this);
            Mobihelp.leaveBreadCrumb(fromExt + " to " + toExt);
            Mobihelp.leaveBreadCrumb("API: " + converter.api );
            // The attempted-conversion event is recorded only when the converter reports itself as
            // local.
            if(converter.local) {
                analytics.eventAttemptedConversion(converter);
            }
            // execute runs onPreExecute at once, which starts the timer. Its first tick is 500 ms
            // later, and the UI work it posts runs on the main thread only after onCreate returns,
            // by which time notifier below is assigned.
            new UploadTask().execute(sourcePath);
            notifier = new Notifier((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),this,converter);
        } else
        {
            analytics.event("Null fromFile");
            fromFile = null;
            Toast.makeText(this, "Something wrong with input file",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onStart()
    {
        analytics.onStart();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        analytics.onStop();
        super.onStop();
    }


    /**
     * Called from the Timer thread and posted to the UI thread, because views may only be touched
     * there. It picks one of three phases from the converter's percentages on each tick.
     */
    public void updateUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Upload phase: below 100 the upload bar, text and notification follow the upload
                // percentage directly.
                int up = converter.getUploadPercentage();
                if(up < 100) {
                    progressText.setText(getString(R.string.UPLOADING)+" "+up + "% ");
                    progressBarUploading.setProgress(up);
                    notifier.uploading(up);

                } else if(up > 99 && converter.getDownloadPercentage() < 1) {
                    progressText.setText(getString(R.string.converting));
                    progressBarUploading.setProgress(100);

                    if(progressBarConverting.getProgress() < 20) {
                        progressBarConverting.setProgress(progressBarConverting.getProgress()+1);
                    }
                    progressBarConverting.setRotation((progressBarConverting.getRotation()+1) % 360);
                    notifier.converting();

                } else if(converter.getDownloadPercentage() > 1 ) {
                    // Adds 5 per tick, so the converting bar fills within 20 ticks once the
                    // download starts; a step past 100, such as 98 to 103, is clamped by
                    // ProgressBar to its maximum.
                    if(progressBarConverting.getProgress() < 100) {
                        progressBarConverting.setProgress(progressBarConverting.getProgress()+5);
                    }
                    progressBarDownloading.setProgress(converter.getDownloadPercentage());
                    progressText.setText(getString(R.string.DOWNLOADING)+" " + converter.getDownloadPercentage() + "%");
                    notifier.downloading(converter.getDownloadProgress());
                }
            }
        });
    }
    /**
     * Cancels the timer so that no further progress ticks run, then records the result and opens
     * SuccessActivity. The path is the download result with its "Success: " prefix removed.
     */
    private void pushSuccess(String path) {
        timer.cancel();
        notifier.success();
        analytics.eventSuccessfulConversion(converter);
        addToFileList(converter);
        Mobihelp.leaveBreadCrumb("success");
        Intent i = new Intent(this, SuccessActivity.class);
        i.putExtra("toFilePath",path);
        i.putExtra("fromFilePath",fromFile.getAbsolutePath());
        i.putExtra("multizip", converter.multizip);
        i.putExtra("oldExt", converter.oldExt);
        this.startActivity(i);

    }

    // Appends this conversion to the JSON "files" array kept in the shared preferences
    private void addToFileList(Converter converter) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_FILE), 0);
        String json = settings.getString(getString(R.string.FILE_LIST),"");
        try {
            JSONObject jobj;
            JSONArray jsonArray;
            // A stored object without "files" gets a new array attached here. An existing array is
            // the instance held by jobj, so the put below appends in place, turning {"files":[a]}
            // into {"files":[a,new]}.
            if(!json.equals("")) {
                jobj = new JSONObject(json);
                if(jobj.has("files")) {
                    jsonArray = jobj.getJSONArray("files");
                } else {
                    jsonArray = new JSONArray();
                    jobj.put("files",jsonArray);
                }
            } else {
                jobj = new JSONObject();
                jsonArray = new JSONArray();
            }
            JSONObject newConversion = new JSONObject();
            newConversion.put("toFilePath",converter.toFile.getAbsolutePath());
            newConversion.put("fromFilePath",converter.fromFile.getAbsolutePath());
            // Stored in whole seconds, not milliseconds.
            newConversion.put("timestamp",System.currentTimeMillis()/1000L);
            jsonArray.put(newConversion);
            // Only the empty-string case still needs the array attached; in the other cases jobj
            // already holds it.
            if(json.equals("")) {
                jobj.put("files",jsonArray);
            }
            String jsonText = jobj.toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getString(R.string.FILE_LIST),jsonText);
            editor.apply();
        } catch (Exception e) {
            Log.e("IAC JSON ERROR",e.getMessage());
        }
    }

    /**
     * Opens ErrorActivity with the user message, the technical part and the source path, and
     * returns true once the activity is started.
     */
    private boolean pushError(String message, String technicalError) {
        Intent i = new Intent(this,ErrorActivity.class);
        i.putExtra("message",message);
        i.putExtra("techError",technicalError);
        i.putExtra("fromFilePath",fromFile.getAbsolutePath());
        this.startActivity(i);
        return true;
    }

    /**
     * Also reached from the menu with a null view. The timer is stopped first so that no more UI
     * ticks run, and CancelTask still completes after finish() because it runs independently of
     * the activity's lifetime.
     */
    public void cancel(View v) {
        if(timer!=null) {
          timer.cancel();
        }
        new CancelTask().execute("Cancel");
        finish();
        cancelled = true;
    }

    /**
     * Accepts a message of the form "user text----technical detail" and sends the two parts
     * separately to the Notifier, analytics and ErrorActivity.
     */
    private void error(String message) {
        Crashlytics.log("Error: " + message);
        String techError = message;
        // For "Error: Upload failed----HTTP 500", techError becomes "HTTP 500" and message becomes
        // "Error: Upload failed". Without the marker, both keep the full text.
        if(message.contains("----")) {
            techError = message.substring(message.indexOf("----")+4);
            message = message.substring(0,message.indexOf("----"));
        }
        if(timer!=null) {
            timer.cancel();
        }
        if(notifier!=null) {
            notifier.techError = techError;
            notifier.message = message;
            notifier.error();
        } else Log.v("AIC","notifier is null cant do error");
        // Skipped when no source file was set, since the failure event reads the converter's
        // files.
        if (fromFile != null) {
            analytics.eventFailedConversion(converter,false, message,techError);
        }
        Log.v("ERROR",message+"");


        if(pushError(message,techError)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        if(message.contains(getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_))) {
            builder.setNeutralButton(R.string.upgrade, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if(getResources().getInteger(R.integer.store) == 2) {
                        intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getString(R.string.package_str)));
                    } else {
                        intent.setData(Uri.parse("market://details?id=com.syronia.mediaconverter" + getString(R.string.package_str)));
                    }
                    startActivity(intent);
                    dialog.cancel();
                    finish();
                }
            });
        }
        if(message.contains("Error")) {
            builder.setNeutralButton("Help", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    Mobihelp.showSupport(ConversionActivity.this);
                }
            });
        }
        if(message.contains(getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_))) {
            builder.setNeutralButton("Get OI File Manager", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if(getResources().getInteger(R.integer.store) == 2){
                        intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=org.openintents.filemanager"));
                    } else {
                        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=org.openintents.filemanager"));
                    }
                    startActivity(intent);
                    dialog.cancel();
                    finish();
                }
            });
        }
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if(fromFile != null) {
                    new CancelTask().execute("Cancel");
                }
                dialog.cancel();
                finish();
            }
        });
        Crashlytics.log("About to show alert");


        AlertDialog alert = builder.create();
        if (!isFinishing())
        {
            //show dialog
            alert.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        if(id == R.id.action_cancel) {
            cancel(null);
            ret = true;
        } else
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Asks the converter to cancel on a background thread. The notification is cancelled before
     * the request and again after it finishes.
     */
    private class CancelTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.v("cancelling","cancelling");
            notifier.cancel();
        }

        protected String doInBackground(String... s) {
            return converter.cancel();
        }

        protected void onPostExecute(String result) {
            // A cancellation is reported as a failed conversion with userCancelled set to true and
            // an empty technical code.
            analytics.eventFailedConversion(converter,true,"User cancelled.", "");
            Log.v("Done cancelling",""+result);
            if(result == null) {
                Log.v("Cancel Complete!",""+result);
            } else if(result.contains("Cancelled")) {
                Log.v("Cancel Complete!",""+result);
            }
            notifier.cancel();
        }
    }

    /**
     * Runs converter.delete in the background; its string argument is not read, and its result is
     * only logged.
     */
    private class DeleteTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.v("deleting","from s3");
        }

        protected String doInBackground(String... s) {
            return converter.delete();
        }

        protected void onPostExecute(String result) {
            Log.v("Done deleting",""+result);
        }

    }

    /**
     * Receives the download URL that CheckTask produced and runs converter.download on it in the
     * background.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... s) {
            return converter.download(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Download result",""+result);
            // Any result containing "Success: " counts as success, and the rest of the string,
            // once the prefix is removed, is taken as the local output path.
            if(result.contains("Success: ")) {
                // Download Complete
                Log.v("Complete!",""+result);
                if(!cancelled) {
                    pushSuccess(result.replace("Success: ",""));
                }
            } else {
                // Download Error
                Log.v("Error!",""+result);
                if(!cancelled) {
                    error(result);
                }
            }
            // Runs after success, failure and cancellation alike, so cleanup of the converter's
            // remote data does not depend on the outcome.
            new DeleteTask().execute(result);
        }

    }

    /**
     * Polls the conversion state. Each "In Progress: " result starts a new check with the
     * remaining text, and a new check begins as soon as the previous one returns, with no delay in
     * this class.
     */
    private class CheckTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... s) {
            return converter.check(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Check task result",""+result);
            // Tested before "http", so a progress result that happens to contain a URL keeps
            // polling instead of downloading.
            if(result.contains("In Progress: ")) {
                // In Progress
                Log.v("Still converting!",""+result);

                if(!cancelled) {
                    new CheckTask().execute(result.replace("In Progress: ",""));
                }
            } else if(result.contains("http")) {
                // Complete
                Log.v("Complete! ","Download URL: "+result);
                if(!cancelled) {
                    new DownloadTask().execute(result);
                }
            } else {
                // Error
                Log.v("Error!",""+result);
                Mobihelp.leaveBreadCrumb("check error: " + result);
                if(!cancelled) {
                    error(result);
                }
            }
        }

    }

    /**
     * Submits the uploaded URL for conversion. A result that is neither null nor contains "Error"
     * is treated as the value that CheckTask polls with.
     */
    private class InsertTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

        }

        protected String doInBackground(String... s) {
            return converter.insert(s[0]);
        }

        protected void onPostExecute(String result) {
            Log.v("Insert task result",""+result);
            // A null result and any result containing "Error" are both failures. Only the
            // unsupported-type text leads to the fallback instead of an error.
            if(result == null || result.contains("Error")) {
                // Error
                if(result != null && result.contains("conversiontype is not supported")) {
                    // An unsupported conversion type switches to OCConverter. The upload is marked
                    // as done and the insert is retried with the URL that was already uploaded,
                    // without uploading again; the upload's name is handed on so that it is deleted afterwards.
                    String s3Filename = converter.s3Filename;
                    // Replaces the field, so updateUi, later tasks and CancelTask all work with
                    // the new converter from here on.
                    converter = new OCConverter(toExt,switchFilePath, FileUtils.getCategoryType(toExt), context);
                    converter.uploadPercentage = 100;
                    converter.s3Filename = s3Filename;
                    new InsertTask().execute(urlForInsert);
                } else {
                    Mobihelp.leaveBreadCrumb("insert error: " + result);
                    if(!cancelled) {
                        // A null result gets a made-up message in the "user text----technical
                        // detail" form, so that error() splits it into a readable message and the
                        // text "Insert returned no result".
                        error(result == null ? "Error: "+getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Insert returned no result" : result);
                    }
                }
            } else {
                // good
                if(!cancelled) {
                    new CheckTask().execute(result);
                }
            }
        }
    }
    /**
     * First step of the chain. onPreExecute runs on the UI thread and starts the progress timer,
     * and the upload itself runs on a background thread.
     */
    private class UploadTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            timer=new Timer();
            // The first tick comes after 500 ms, and later ticks come every 20 ms until the timer
            // is cancelled on success, error or cancel.
            timer.schedule(new UpdateUI(),500,20);
        }

        protected String doInBackground(String... s) {
            return converter.upload();
        }

        protected void onPostExecute(String result) {
            Log.v("Upload task result",""+result);
            // A result containing "http" is the uploaded file's URL. It is kept in urlForInsert so
            // that the OCConverter fallback can insert again without uploading.
            if(result.contains("http")) {
                // good
                if(!cancelled) {
                    urlForInsert = result;
                    new InsertTask().execute(result);
                }
            } else {
                // Error
                Mobihelp.leaveBreadCrumb("upload error: " + result);
                if(!cancelled) {
                    error(result);
                }
            }

        }
    }
    /**
     * Runs on the Timer's own thread, which is why updateUi posts its work to the UI thread.
     */
    class UpdateUI extends TimerTask {
        public void run() {
            updateUi();
        }
    }
}
