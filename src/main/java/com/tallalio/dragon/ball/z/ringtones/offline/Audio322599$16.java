package com.tallalio.dragon.ball.z.ringtones.offline;

final class Audio322599$16 implements TrackMetadataRequest.ActionCallback
{
    final Audio322599 this$0;
    
    final AudioItem val$item;
    
    Audio322599$16( Audio322599 audio322599, AudioItem audioitem )
    {
        this$0 = audio322599;
        val$item = audioitem;
    }


    @Override
    public final void onError( String s, int i )
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored and no
        // dialog is shown.
        if ( i == -3 || i == -1 )
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onMetadataReceived( TrackMetadata trackmetadata )
    {
        Audio322599.showTrackInfoDialog( this$0, val$item, trackmetadata );
    }
}
