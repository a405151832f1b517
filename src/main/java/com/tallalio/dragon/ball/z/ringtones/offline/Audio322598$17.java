package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322598$17 implements TrackInfoCallback {
    final Audio322598 activity;
    final AudioItem item;

    Audio322598$17(Audio322598 audio322598, AudioItem audioItem) {
        this.activity = audio322598;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before its state is rebuilt and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio322598.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year are blanked rather than keeping values from
        // an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields must all be set before this call, because the views are filled from them.
        Audio322598.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio322598.refreshTrackInfoPanel(this.activity);
        this.activity.showDialog(2);
    }
}
