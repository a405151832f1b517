/*
 * Tests the Track info action of Audio317423 under Robolectric, covering only what differs from
 * Audio322598. One helper fills a ContextMenuBuilder from a row view and hands the chosen item to
 * the activity. Another idles the main looper until a new dialog replaces the progress dialog. The
 * test registers tags for one asset in the shadow MediaMetadataRetriever, keyed by that asset's
 * offset. It then checks that the info dialog shows those tags together with the row's
 * description.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs that Audio317423 does its own way: the ones Audio322598's tests cover are not repeated.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317423Test {

    /**
     * Resets DataSource after each test, so the descriptor transform set by one test does not
     * carry into the next.
     */
    @After
    public void resetTags() {
        DataSource.reset();
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private static void pickFromRowMenu(Audio317423 activity, int row, int title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Asks the row view to fill the builder, as a long press would, without showing any menu.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their visible title text rather than by id; if several titles
            // match, the last one wins.
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                picked = menu.getItem(i);
            }
        }
        // The missing title becomes the failure message.
        assertNotNull(activity.getString(title), picked);
        // The item goes straight to the activity's handler, so the outcome depends only on
        // onContextItemSelected.
        activity.onContextItemSelected(picked);
    }

    /** Runs the main looper until a dialog other than the given one shows, for up to 5 s. */
    private static Dialog waitForDialog(Dialog previous) throws InterruptedException {
        // 500 rounds of about 10 ms give the 5 s bound. Each round idles first, so results that
        // work posted to the main looper are delivered.
        for (int i = 0; i < 500; i++) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing by identity skips the progress dialog while it is still the latest, and
            // isShowing skips a dialog already dismissed.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        // Returning null lets the caller's assertNotNull report the timeout.
        return null;
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndDescription() throws Exception {
        Audio317423 activity = Start.launch(Audio317423.class).get();
        // The host's MediaMetadataRetriever knows an asset by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform ignores the descriptor and keeps only the offset. Any later source for
        // this asset therefore maps to the same "asset@offset" key, whichever descriptor opens it.
        AssetFileDescriptor asset = activity.getAssets()
                .openFd("Audio317423/playlist_798648_671848_317423/middle_tone.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        // Only the offset was needed for the key, so closing the descriptor here does not affect
        // the lookup.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        pickFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        // The progress dialog must already be the latest dialog before the looper runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("the progress dialog shows", progress instanceof ProgressDialog);

        // The info dialog arrives only after the background lookup's result is delivered on the
        // main looper.
        Dialog info = waitForDialog(progress);
        assertNotNull("the info dialog shows", info);
        assertEquals("Beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A short middle beep",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
