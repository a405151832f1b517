package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio317423$18 implements Runnable {
  final Audio317423 outer;

  final AudioItem item;

  Audio317423$18(Audio317423 audio317423, AudioItem audioitem) {
    outer = audio317423;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio317423.access$5100(outer);
    // Unlike the callback path, this call comes before the track fields are set.
    Audio317423.access$5300(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    // Without fetched info, only the title and description come from the item.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio317423.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
