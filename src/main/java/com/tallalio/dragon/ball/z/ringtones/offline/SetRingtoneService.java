/*
 * An IntentService runs onHandleIntent on its own worker thread, one intent at a time, so requests
 * never overlap. The handler reads the item, folder and kind extras, builds the asset path and
 * passes it to addSound. The MediaStore Uri that addSound returns becomes the default sound of
 * that kind. addSound picks the target folder through folderName, streams the asset with copy and
 * records the entry through addToMediaStore. Any exception on the way, including a missing
 * AUDIO_ITEM extra that leaves item null, ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound from the app's assets the phone's ringtone, notification or alarm sound: it copies
 * the sound to the public folder of that kind, adds it to the MediaStore as that kind and sets it
 * as the default. It broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The first three keys are extras read from the request; RINGTONE_SET and ERROR are the
     * actions of the result broadcasts, so callers and receivers must use the same strings.
     */
    static final String AUDIO_ITEM = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a RINGTONE_TYPE extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Asset paths are relative to the assets root: folder "tones" and uri "a.mp3" give
            // "tones/a.mp3", while a null or empty folder uses the uri alone.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(asset, item.title, type));
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            sendBroadcast(new Intent(ERROR));
        }
    }

    /**
     * Copies the asset into the public folder of its kind and returns its MediaStore entry. From
     * Android 10 the MediaStore makes the file in that folder; before, the file is written there
     * and then listed. An entry left by an earlier copy of the same file is reused, so the sound
     * is listed once.
     */
    private Uri addSound(String asset, String title, int type) throws IOException {
        // Only the last path segment names the copy, so "tones/a.mp3" is stored as "a.mp3" and
        // assets with the same file name share one file and one entry.
        String name = new File(asset).getName();
        String folderName = folderName(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known kinds exactly one flag is true, so the sound is listed only under
        // its own kind; any other type sets none of the flags, while folderName still picks the
        // ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // From Android 10 the app writes no path of its own: DISPLAY_NAME and RELATIVE_PATH tell
        // the MediaStore where to make the file, and the same pair finds an entry left by an
        // earlier copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
            Uri uri = addToMediaStore(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {name, folderName + "/"});
            // Mode "wt" truncates, so a longer earlier copy leaves no trailing bytes after the new
            // content.
            copy(getAssets().open(asset), getContentResolver().openOutputStream(uri, "wt"));
            return uri;
        }
        File publicFolder = Environment.getExternalStoragePublicDirectory(folderName);
        // The folder is created only when missing; if mkdirs fails and no directory exists, the
        // request fails.
        if (!publicFolder.isDirectory() && !publicFolder.mkdirs()) {
            throw new IOException("Cannot create " + publicFolder);
        }
        File file = new File(publicFolder, name);
        // The file is written before it is listed, so the entry points at complete content; its
        // absolute path is then both the DATA value and the lookup key.
        copy(getAssets().open(asset), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return addToMediaStore(values, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
    }

    private static String folderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The finally block closes both streams even when a read or write fails partway.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Updates the entry that the selection finds, or adds one.
     */
    private Uri addToMediaStore(ContentValues values, String selection, String[] selectionArgs) throws IOException {
        // Every kind goes into the external audio table; only the flags tell the kinds apart.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Cursor earlier = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (earlier != null) {
            try {
                // Only the first matching row is reused, and update rewrites its title, MIME type
                // and flags with the new values.
                if (earlier.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(table, earlier.getLong(0));
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                earlier.close();
            }
        }
        // A null result from insert becomes an IOException, which the handler turns into the ERROR
        // broadcast.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }
}
