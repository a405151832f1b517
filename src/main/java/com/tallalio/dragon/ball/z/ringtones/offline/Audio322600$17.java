package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322600$17 implements TrackInfoCallback {
	final Audio322600 this$0;
	final AudioItem val$a;

	Audio322600$17(Audio322600 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Reset track metadata
        this.this$0.clearTrackInfo();
        this.this$0.infoTitle = this.val$a.title;
        // Without lookup data, artist, album and year are emptied so no values from a previous
        // track remain.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$a.description;
        // All fields are set before updateTrackInfo() and showDialog(2), so the dialog shows this
        // track's values.
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
	}
}
