package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap stored in the file EXTRA_FILENAME of the app's private files and
 * broadcasts LOADED with it in EXTRA_AUDIO_CACHE. A file that isn't there yet gives CANCELLED, one
 * that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String f = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent result = new Intent(BROADCAST_ERROR);
        if (f != null && f.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(f)));
                try {
                    result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
                } finally {
                    in.close();
                }
                result.setAction(BROADCAST_LOADED);
            } catch (FileNotFoundException e) {
                result.setAction(BROADCAST_CANCELLED);
            } catch (IOException | IllegalArgumentException e) {
                // A damaged file or an unknown state is reported as ERROR.
            }
        }

        result.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, f);
        sendBroadcast(result);
    }
}
