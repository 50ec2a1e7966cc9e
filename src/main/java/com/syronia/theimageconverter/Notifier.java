/*
 * Posts and updates a single Android notification for a conversion. The uploading, converting and
 * downloading steps show ongoing progress, and success or error replace it with a result that can
 * be dismissed. Each call builds the notification anew, titled with the source and target file
 * names read from the Converter, so the converter's files must be set before any call. error()
 * reads the public message and techError fields, which callers set first, and cancel() removes
 * whatever is shown.
 */
package com.syronia.theimageconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syronia.theimageconverter.converter.Converter;

/**
 * The one notification of a conversion: its step and progress while it runs, then its result.
 */
public class Notifier {
    /**
     * Every call posts under this id, so each update replaces the previous notification instead of
     * adding another.
     */
    static final int ID = 1;
    NotificationManager manager;
    Context context;
    Converter converter;
    public String techError;
    public String message;

    public Notifier(NotificationManager manager, Context context, Converter converter) {
        this.manager = manager;
        this.context = context;
        this.converter = converter;
    }

    private Notification.Builder builder(int icon, String text) {
        return new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(converter.fromFile.getName() + " → " + converter.toFile.getName())
                .setContentText(text);
    }

    public void uploading(int percent) {
        manager.notify(ID, builder(android.R.drawable.stat_sys_upload, context.getString(R.string.UPLOADING) + " " + percent + "%")
                .setOngoing(true).setProgress(100, percent, false).build());
    }

    public void converting() {
        manager.notify(ID, builder(android.R.drawable.stat_sys_upload_done, context.getString(R.string.converting))
                .setOngoing(true).setProgress(100, 0, true).build());
    }

    public void downloading(String progress) {
        manager.notify(ID, builder(android.R.drawable.stat_sys_download, context.getString(R.string.DOWNLOADING) + " " + progress)
                .setOngoing(true).setProgress(100, converter.getDownloadPercentage(), false).build());
    }

    public void success() {
        manager.notify(ID, builder(android.R.drawable.stat_sys_download_done, converter.toFile.getAbsolutePath())
                .setAutoCancel(true).build());
    }

    public void error() {
        manager.notify(ID, builder(android.R.drawable.stat_notify_error, message)
                .setSubText(techError).setAutoCancel(true).build());
    }

    public void cancel() {
        manager.cancel(ID);
    }
}
