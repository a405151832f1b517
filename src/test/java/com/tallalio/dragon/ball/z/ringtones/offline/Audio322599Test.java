/*
 * Tests two behaviours of Audio322599 under Robolectric. Track info for an asset must combine the
 * asset's tags with the item's description. The current-time label must blink while playback is
 * paused. open() binds AudioService through Host, sets up the activity and runs any started
 * services. Rows are read after measuring and laying out the list at 720x1280 px, so that its
 * children exist.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio322599 takes a file's tags through the album-before-artist handler, with the item's
 * description, and blinks its time label while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio322599Test {

    /**
     * The section's asset folder, relative to the assets root.
     */
    private static final String FOLDER = "Audio322599/playlist_798648_671848_322599/";

    private static Audio322599 open() {
        Host.bind(AudioService.class);
        Audio322599 activity = Robolectric.buildActivity(Audio322599.class).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static View row(Audio322599 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0, 0) is UNSPECIFIED on both axes. The layout then places the children in
        // 720x1280, so getChildAt counts visible rows from the top.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int timeLabel(Audio322599 activity, long waitMillis) {
        // Advances the paused main looper by waitMillis, running the blink and progress callbacks
        // due in that span; 0 runs only what is already due.
        ShadowLooper.idleMainLooper(waitMillis, TimeUnit.MILLISECONDS);
        return activity.findViewById(R.id.time_current).getVisibility();
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsWithTheDescription() throws Exception {
        Audio322599 activity = open();
        // The asset's data source is told apart by where it starts inside the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built the way the transform builds it, "asset@" plus the start offset; the
        // try then closes the descriptor.
        String beep;
        try (AssetFileDescriptor file = activity.getAssets().openFd(FOLDER + "beep.ogg")) {
            beep = "asset@" + file.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep tag");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(beep, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        row(activity, 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Track info must be the first entry, because the click below picks index 0.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        Dialog info = null;
        // Polls up to 500 times at 10 ms each. The progress dialog has no artist_text, so the loop
        // runs on until the info dialog replaces it.
        for (int i = 0; i < 500 && (info == null || info.findViewById(R.id.artist_text) == null); i++) {
            Thread.sleep(10);
            Host.idle();
            info = ShadowDialog.getLatestDialog();
        }
        // Fails here if the 5 s ran out first.
        assertNotNull(info.findViewById(R.id.artist_text));
        assertEquals("Beep tag", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A square wave beep", text(info, R.id.description_text));
    }

    @Test
    public void theTimeLabelBlinksWhilePausedAndStaysSteadyWhilePlaying() {
        Audio322599 activity = open();
        row(activity, 0).performClick();
        Host.runStartedServices();
        // While playing, the label is still visible after 1 s.
        assertEquals(View.VISIBLE, timeLabel(activity, 1000));

        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices();
        // Once paused, each 1 s step flips the label, starting from invisible.
        assertEquals(View.INVISIBLE, timeLabel(activity, 1000));
        assertEquals(View.VISIBLE, timeLabel(activity, 1000));
        assertEquals(View.INVISIBLE, timeLabel(activity, 1000));

        activity.findViewById(R.id.play).performClick();
        Host.runStartedServices();
        // A 0 ms wait shows that play makes the label visible at once, and it then stays steady.
        assertEquals(View.VISIBLE, timeLabel(activity, 0));
        assertEquals(View.VISIBLE, timeLabel(activity, 1000));
    }
}
