/*
 * Each request runs on IntentService's worker thread; MODE_PRIVATE replaces any earlier content of
 * the file, and the result broadcast carries the file name back so a receiver can tell which save
 * finished.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's private
 * files, then broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.SAVED";

    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String f = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        // A missing or empty file name or a missing map skips the write and broadcasts ERROR.
        if (f != null && f.length() > 0 && map != null) {
            try {
                final DataOutputStream out = new DataOutputStream(openFileOutput(f, Context.MODE_PRIVATE));
                try {
                    map.write(out);
                } finally {
                    // Closing in finally releases the file even when write fails; SAVED is set
                    // only after both write and close succeed.
                    out.close();
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }

        final Intent result = new Intent(action);
        // The same category AudioCacheLoader adds, so one filter can receive both services'
        // results.
        result.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, f);
        sendBroadcast(result);
    }
}
