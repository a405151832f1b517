package com.tallalio.dragon.ball.z.ringtones.offline;

import android.widget.Toast;

final class Audio322598$19 implements Runnable {
    final Audio322598 activity;

    Audio322598$19(Audio322598 audio322598) {
        this.activity = audio322598;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
