package com.tallalio.dragon.ball.z.ringtones.offline;

import android.widget.Toast;

final class Audio322599$19 implements Runnable
{
    final Audio322599 this$0;
    
    Audio322599$19( Audio322599 audio322599 )
    {
        this$0 = audio322599;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        this$0.removeDialog( 3 );
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
