package com.tallalio.dragon.ball.z.ringtones.offline;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio317423$19 implements Runnable {
  final Audio317423 outer;

  Audio317423$19(Audio317423 audio317423) {
    outer = audio317423;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
