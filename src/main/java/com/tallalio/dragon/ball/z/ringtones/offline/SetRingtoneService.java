package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * as the default. It broadcasts RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null || item.uri == null) {
                throw new IOException("No sound given");
            }
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            File file = copyAsset(asset, publicFolder(type));
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            Intent error = new Intent(ERROR);
            error.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    private static File publicFolder(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                name = Environment.DIRECTORY_RINGTONES;
                break;
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    private File copyAsset(String asset, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, new File(asset).getName());
        InputStream in = getAssets().open(asset);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * A row left by an earlier copy of the same file is replaced, so the sound is listed once.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
