package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322598$18 implements Runnable {
    final Audio322598 activity;
    final AudioItem item;

    Audio322598$18(Audio322598 audio322598, AudioItem audioItem) {
        this.activity = audio322598;
        this.item = audioItem;
    }

    /**
     * Fills the panel from the item alone, leaving every lookup field blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio322598.resetTrackInfo(this.activity);
        // The panel is refreshed right after the reset, before the new title and description are
        // set.
        Audio322598.refreshTrackInfoPanel(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio322598.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
