/*
 * Reports conversion progress to crash reporting and support tooling. The attempted, failed and
 * successful conversion methods each log a named Answers custom event and leave a Mobihelp
 * breadcrumb. Each breadcrumb is built from the extensions of the Converter's source and target
 * files, while a user cancellation leaves only a breadcrumb. The remaining helpers are stateless:
 * they strip single quotes from strings, log a map, and turn a start timestamp into elapsed
 * seconds or a labelled duration range. The only shared state is the FileUtil used to read
 * extensions.
 */
package com.syronia.theimageconverter;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.freshdesk.mobihelp.Mobihelp;
import com.syronia.theimageconverter.converter.Converter;
import com.syronia.theimageconverter.converter.FileUtil;

import java.io.File;
import java.util.Map;

public class Analytics {
    /**
     * Used by every breadcrumb that names a conversion, to read the extension of the converter's
     * fromFile and toFile.
     */
    FileUtil fileUtil = new FileUtil();
    public void begin(Context c) {
    }
    public void onStart() {
    }
    public void onStop() {
    }


    public void event(String s) {
    }

    public void eventWithParam(String type, String name, String value) {
    }

    public void eventChoseCategory(String s) {
    }

    public void eventHelpClicked(String fileExtension) {
    }
    public void eventLicenseCheck(boolean success) {
    }

    /**
     * Returns true after every call, so the result carries no information about whether the
     * breadcrumb was stored.
     */
    public boolean leaveBreadcrumb(String s) {
        Mobihelp.leaveBreadCrumb(s);
        return true;
    }

    /**
     * If getExtension returns png and jpg for the two files, the breadcrumb reads "png to jpg
     * conversion started."
     */
    public void eventAttemptedConversion(Converter converter) {
        Answers.getInstance().logCustom(new CustomEvent("Attempted Conversion"));
        Mobihelp.leaveBreadCrumb(fileUtil.getExtension(converter.fromFile) + " to " + fileUtil.getExtension(converter.toFile) + " conversion started.");
    }

    public void eventReadFileError(String error, String extensionFrom, String extensionTo) {
    }

    public void eventInputFileError(Converter converter, String message) {
    }

    public void eventFileTooLarge(File fromFile)
    {
    }

    public void eventZeroSize(File fromFile)
    {
    }

    public void eventIllegalConversion(String fromExt, String toExt) {
    }

    public void eventNullFromFile(File fromFile) {
    }

    /**
     * Only technicalCode is added to the breadcrumb text; an empty code, as passed on user
     * cancellation, leaves the text ending in "conversion failed: ".
     */
    public void eventFailedConversion(Converter converter, Boolean userCancelled,String message, String technicalCode) {
        Answers.getInstance().logCustom(new CustomEvent("Failed Conversion"));
        Mobihelp.leaveBreadCrumb(fileUtil.getExtension(converter.fromFile) + " to " + fileUtil.getExtension(converter.toFile) + " conversion failed: " + technicalCode );
    }

    /**
     * Builds a "{k=v, k2=v2}" string and logs it. The length check
     * puts ", " before every entry except the first, because only "{" has been appended when the
     * first entry is reached.
     */
    public void printMapV2(Map<?, ?> mp) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{");
        for (Map.Entry<?, ?> pairs : mp.entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(pairs.getKey()).append("=").append(pairs.getValue());
        }
        sb.append("}");
        Log.v("Analytics", sb.toString());
    }

    /**
     * Rewrites the values of the given map in place through put on existing keys and returns that
     * same map. Each null or empty value becomes a single space, as escape decides.
     */
    public Map escapeMap(Map<String, String> mp) {
        for (Map.Entry<String, String> pairs : mp.entrySet()) {
            String escapedMapString = escape(pairs.getValue());
            mp.put(pairs.getKey(), escapedMapString);
        }
        return mp;
    }

    public void eventSuccessfulConversion(Converter converter) {
        Answers.getInstance().logCustom(new CustomEvent("Successful Conversion"));
        Mobihelp.leaveBreadCrumb(fileUtil.getExtension(converter.fromFile) + " to " + fileUtil.getExtension(converter.toFile) + " conversion successful." );
    }

    /**
     * userCancelled is unboxed, so it must not be null; when it is false nothing is recorded.
     */
    public void eventConversion(Converter converter, Boolean userCancelled, String message, String technicalCode) {
        if(userCancelled) {
            Mobihelp.leaveBreadCrumb(fileUtil.getExtension(converter.fromFile) + " to " + fileUtil.getExtension(converter.toFile) + " conversion cancelled." );
        }
    }

    public void eventCantShare(String ext, String method) {
    }

    public void eventCantOpen(String ext, String app) {
    }

    public void eventRate(String placement) {
    }
    public void eventBadExperience(String reason) {
    }

    /**
     * A null or empty input yields " ", and anything else has every single quote removed, so
     * "it's" becomes "its". A lone "'" yields "" because the emptiness check runs before the
     * replace.
     */
    public String escape(String url) {
        if(url != null) {
            if(!url.equals("")) {
                return url.replace("'", "");
            }
        }
        return " ";
    }

    /**
     * Integer division truncates toward zero, so 4999 ms elapsed gives "4"; a timestart in the
     * future gives a negative count.
     */
    public String getSeconds(long timestart) {
        int seconds = (int) ((System.currentTimeMillis() - timestart) / 1000);
        return seconds + "";
    }
    /**
     * Each bucket's upper bound is exclusive, so exactly 5 s falls in "5-10 seconds". Seconds 1200
     * to 1799 are labelled "20-30 minutes".
     */
    public String getTimeBucket(long timestart) {
        String bucket = "";
        // Truncated like getSeconds, so 9999 ms gives 9 seconds and the "5-10 seconds" bucket.
        int seconds = (int) ((System.currentTimeMillis() - timestart) / 1000);
        if(seconds < 5){
            bucket = "0-5 seconds";
        } else if(seconds < 10){
            bucket = "5-10 seconds";
        } else if(seconds < 30){
            bucket = "10-30 seconds";
        } else if(seconds < 60){
            bucket = "30-60 seconds";
        } else if(seconds < 120){
            bucket = "1-2 minutes";
        } else if(seconds < 240){
            bucket = "2-4 minutes";
        } else if(seconds < 600){
            bucket = "4-10 minutes";
        } else if(seconds < 1200){
            bucket = "10-20 minutes";
        } else if(seconds < 1800){
            bucket = "20-30 minutes";
        } else if(seconds < 3600){
            bucket = "30-60 minutes";
        } else {
            bucket = "> 1 hour";
        }
        return bucket;
    }
}
