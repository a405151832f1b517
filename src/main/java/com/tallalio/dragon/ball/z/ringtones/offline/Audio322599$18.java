package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322599$18 implements Runnable
{
    final Audio322599 this$0;
    final AudioItem val$item;
    
    Audio322599$18( Audio322599 audio322599, AudioItem audioitem )
    {
        this$0 = audio322599;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Like the track info callback but without metadata: artist, album and year are always
        // blank. Views are refreshed before the fields are filled.
        this$0.removeDialog( 3 );
        Audio322599.resetTrackInfo( this$0 );
        Audio322599.refreshTrackInfoViews( this$0 );
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio322599.updateTrackInfoFields( this$0 );
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
