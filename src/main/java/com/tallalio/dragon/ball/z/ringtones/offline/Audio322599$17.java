package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322599$17 implements TrackInfoCallback
{
    final Audio322599 this$0;
    final AudioItem val$item;
    
    Audio322599$17( Audio322599 audio322599, AudioItem audioitem )
    {
        this$0 = audio322599;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        // Title and description always come from the item, and a null trackinfo blanks artist,
        // album and year. Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog( 3 );
        Audio322599.resetTrackInfo( this$0 );
        this$0.trackInfoTitle = val$item.title;
        if ( trackinfo != null )
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio322599.updateTrackInfoFields( this$0 );
        this$0.showingTrackInfo = true;
        Audio322599.refreshTrackInfoViews( this$0 );
        this$0.showDialog( 2 );
    }
}
