package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Shows the info dialog with only the item's own title and description, leaving every looked-up
 * field empty.
 */
final class Audio322600$18 implements Runnable {
	final Audio322600 this$0;
	final AudioItem val$a;

	Audio322600$18(Audio322600 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Reset track metadata
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.infoTitle = this.val$a.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = ""; 
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$a.description;
		this.this$0.updateTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
