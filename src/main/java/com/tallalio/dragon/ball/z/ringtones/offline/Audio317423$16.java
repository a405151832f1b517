package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Receives the result of the track metadata lookup.
 */
final class Audio317423$16 implements OnlineInfoTask.ActionCallback {
  final Audio317423 outer;

  final AudioItem item;

  Audio317423$16(Audio317423 audio317423, AudioItem audioitem) {
    outer = audio317423;
    item = audioitem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata trackmetadata)
  {
    Audio317423.access$3100(outer, item, trackmetadata);
  }

  @Override
  public final void onFailure(String s, int i)
  {
    // Only codes -3 and -1 record the string; other failures are ignored.
    if (i == -3 || i == -1)
      outer.lastBadHtml = s;
  }
}
