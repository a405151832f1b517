package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322598$16 implements OnlineInfoTask.ActionCallback {
    final Audio322598 activity;
    final AudioItem item;

    Audio322598$16(Audio322598 audio322598, AudioItem audioItem) {
        this.activity = audio322598;
        this.item = audioItem;
    }

    @Override
    public final void onSearchResult(SearchResult result) {
        Audio322598.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onActionError(String errorMessage, int errorType) {
        // Only types -3 and -1 keep the message in lastBadHtml; -2 and any other type are dropped.
        switch (errorType) {
            case -3:
            case -1:
                this.activity.lastBadHtml = errorMessage;
                return;
            case -2:
            default:
                return;
        }
    }
}
