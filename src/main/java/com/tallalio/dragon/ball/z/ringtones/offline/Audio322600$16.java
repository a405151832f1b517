package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Holds the item so the info dialog opened from the online lookup shows that item's details.
 */
final class Audio322600$16 implements OnlineInfoTask.ActionCallback {
	final Audio322600 this$0;
	final AudioItem val$a;

	Audio322600$16(Audio322600 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.this$0.showTrackInfoDialog(this.val$a, trackMetadata);
	}

	@Override
	public final void onPageResult(String html, int resultCode) {
		// Keep the page text only for result codes -3 and -1.
		if (resultCode == -3 || resultCode == -1)
			this.this$0.lastHtml = html;
	}
}
