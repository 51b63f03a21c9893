package com.galrivia.emojidom.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Time;

import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * This service is intended to let asynchronously remove file from the external storages or the file system.
 */
public class FileDeletingService extends IntentService {

    /**
     * Defines the number of minutes needs passed from the last attempt before the next attempt will be executed.
     * This array is indexed by a number of a current attempt.
     */
    public static final int[] DELAYS_MINUTES = { 1, 3, 10 };

    /**
     * The key of a path extra of the intent
     */
    public static final String PATH = "path";
    /**
     * The key of a flag denoting whether a file should be removed from the Gallery
     */
    public static final String REMOVE_FROM_GALLERY = "remove_from_gallery";
    /**
     * Attempt number is a counter showing what was the number of launching attempts of the service
     */
    public static final String ATTEMPT_NUMBER = "attempt_number";

    private static final String TAG = "FileDeletingService";

    /**
     * The number of last attempt. After this number is reached - no more retries will be made.
     */
    public static final long MAX_ATTEMPT = 3;

    private static final Logger sLogger = LogUtils.getLogger(TAG);

    public FileDeletingService(String name) {
        super(name);
    }

    public FileDeletingService() {
        super(TAG);
    }

    /**
     * Method will set up 1st attempt of launching {@code FileDeletingService}
     *
     * @param context is used to create {@code AlarmManager}
     * @param path is passed to {@code Intent} to {@code FileDeletingService} for further file removal
     */
    public static void triggerFileDeletionAlarm(Context context, String path) {
        triggerFileDeletionAlarm(context, path, 1);
    }

    public static void triggerFileDeletionAlarm(Context context, String path, int attempt) {
        Time currentTime = new Time();
        currentTime.setToNow();
        long timeToFileRemoval = currentTime.toMillis(false) + TimeUnit.MINUTES.toMillis(DELAYS_MINUTES[attempt - 1]);

        Intent intent = new Intent(context, FileDeletingService.class);
        intent.putExtra(PATH, path);
        intent.putExtra(ATTEMPT_NUMBER, attempt);
        intent.putExtra(REMOVE_FROM_GALLERY, true);

        PendingIntent pendingIntent = PendingIntent.getService(context, path.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.set(AlarmManager.RTC_WAKEUP, timeToFileRemoval, pendingIntent);
        }
    }

    /**
     * Removes the file from the Gallery, or clears old shared files when no Gallery removal is requested.
     *
     * @param intent An intent with pre-set extras, such as path to share
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        sLogger.debug("Service is started");

        if (intent.getBooleanExtra(REMOVE_FROM_GALLERY, false)) {
            sLogger.debug("Try to remove files from the Gallery");
            String path = intent.getStringExtra(PATH);
            int attempt = intent.getIntExtra(ATTEMPT_NUMBER, 1);
            sLogger.debug("{} attempt, path {}", attempt, path);

            if (StringUtils.isNotEmpty(path)) {
                boolean removed = removeImageFromMediaStore(path);
                sLogger.debug("File was removed ? {}", removed);
                if (!removed && attempt < MAX_ATTEMPT) {
                    triggerFileDeletionAlarm(this, path, attempt + 1);
                }
            }
        } else {
            sLogger.debug("Try to remove files");
            FileHelper.clearOldSharedFiles();
        }
    }

    /**
     * Removes the image with the given path from the media store.
     *
     * @param path the path of a file to remove
     *
     * @return true if the image was deleted from the media store or is not in it, false if the file does not exist,
     * the query failed or nothing was deleted
     */
    private boolean removeImageFromMediaStore(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        boolean result = false;

        final String _ID = "_id";
        final String DATA = "_data";
        String[] projection = { _ID };
        String selection   = DATA + " = ?";
        String[] selectionArgs = { path };

        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();

        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

        if (c != null) {
            if (c.moveToFirst()) {
                long imageId = c.getLong(c.getColumnIndexOrThrow(_ID));
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                result = contentResolver.delete(deleteUri, null, null) > 0;
            } else {
                // File is not in the media store, probably it was already removed or it was never saved there
                result = true;
            }

            c.close();
        }

        return result;
    }
}
