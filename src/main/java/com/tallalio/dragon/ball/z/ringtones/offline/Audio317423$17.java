package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audio317423$17 implements TrackInfoCallback {
  final Audio317423 outer;

  final AudioItem item;

  Audio317423$17(Audio317423 audio317423, AudioItem audioitem) {
    outer = audio317423;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    Audio317423.access$5100(outer);
    outer.trackInfoTitle = item.title;
    // A null result still overwrites every field with empty strings, so no values from the
    // previous track remain.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio317423.access$4900(outer);
    outer.showingTrackInfo = true;
    Audio317423.access$5300(outer);
    // Dialog 3 is removed before dialog 2 is shown.
    outer.showDialog(2);
  }
}
