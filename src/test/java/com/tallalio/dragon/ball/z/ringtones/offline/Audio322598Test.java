/*
 * Drives Audio322598 under Robolectric on a 360x640 dp screen, covering launch, playback controls,
 * the seek bar, shuffle and repeat modes, row context-menu actions, sharing, setting a
 * notification sound, track info and rotation. setUp makes AsyncTask work run inline and launches
 * the activity through Start. The click helpers then call Host.runStartedServices, so service
 * intents produced by a click are handled before the asserts. The tests read playback state back
 * from the AudioService returned by Host.service. They check timing by advancing the paused main
 * looper by fixed durations.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives section Audio322598 as a user would, started the way the Start command starts it. Its
 * tracks are Hello, Ring Ring and Wake Up (assets, with descriptions).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio322598Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced by launch() and by the rotation test, so the helpers always read
     * the current instance.
     */
    private ActivityController<Audio322598> controller;
    private Audio322598 activity;

    @Before
    public void setUp() {
        // The lookups run at once, so the test sees their result as soon as the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Running the command on the calling thread finishes the background part before
                // execute returns. Only the results posted to the main looper still wait for it to
                // idle.
                command.run();
            }
        });
        launch();
    }

    private void launch() {
        controller = Start.launch(Audio322598.class);
        activity = controller.get();
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that are laid out have a holder. For any other position this returns null and
        // the line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a view and lets the services the click started do their part. */
    private void click(View view) {
        view.performClick();
        Host.runStartedServices();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void chooseFromMenu(int id) {
        // Dispatches an item carrying just this id to the activity, so the overflow menu never has
        // to be opened.
        shadowOf(activity).clickMenuItem(id);
        Host.runStartedServices();
    }

    /** Long-presses a row; returns the titles its context menu offers and picks the one given. */
    private List<String> longPress(int position, String choice) {
        row(position).performLongClick();
        // The cast expects the long press to show the context menu as an AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by their visible text, so callers pass the English titles.
            titles.add(items.getItem(i).toString());
        }
        if (choice != null) {
            shadowOf(menu).clickOnItem(titles.indexOf(choice));
        }
        return titles;
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent from the queue, so each call inspects the next
        // one started.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ALLOWED grants it,
        // MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void startShowsTheTitleTheTracksAndTheControls() {
        assertEquals("Sounds 2", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three rows, in the order Hello, Ring Ring, Wake Up.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hello", ((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString());
        // Before anything plays, play shows and pause is hidden; playing swaps the two.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        click(row(1));
        assertTrue(service().isPlaying());
        assertEquals("Ring Ring", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_current).getVisibility());
        // The total time is shown as minutes:seconds.
        assertEquals("0:02", text(R.id.time_total));
        // Advancing the looper by 1000 ms runs the progress updates due in that time. The elapsed
        // label then reads 0:01 and the bar, counting in milliseconds, is at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void controlsAndStopActOnTheService() {
        click(row(0));
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // From Hello, next gives Ring Ring and prev returns to Hello, which is plain list order.
        click(R.id.next);
        assertEquals("Ring Ring", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Hello", service().getCurrentItem().title);
        chooseFromMenu(R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // x is 75% of the way across the track between the paddings. For example, width 300 with
        // 10 px padding on each side gives 10 + 280 × 0.75 = 220.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        // The down event places the thumb at x and the up event ends the drag, with both at one
        // point and one time.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.idle();
        // The tolerance is 2% of Host.DURATION, which absorbs the rounding of the thumb to a whole
        // progress step.
        assertEquals(Host.DURATION * 0.75, service().getCurrentPosition(), Host.DURATION / 50);
        // The elapsed label must match the bar's own progress run through the same formatter.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndKeepItAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The first repeat tap gives ONE_TRACK; the menu entry then sets ALL_TRACKS directly.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        chooseFromMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Destroying and relaunching checks that the modes are kept outside this activity
        // instance.
        controller.pause().stop().destroy();
        launch();
        // Each button moves on from the mode kept: shuffle on goes off, repeat all goes off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withShuffleOnATappedRowPlaysThatRowsTrack() {
        // With shuffle on, neither the order the rows show nor the track a row plays may change.
        click(R.id.indicator_shuffle);
        List<String> rows = Arrays.asList("Hello", "Ring Ring", "Wake Up");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i), ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
            click(row(i));
            assertEquals(rows.get(i), service().getCurrentItem().title);
        }
    }

    @Test
    public void playAfterTheLastTrackEndedPlaysAgainFromTheFirst() {
        // Row 2 is the last track. Running 1 ms past its length with repeat off leaves the service
        // stopped, and play then starts again from Hello.
        click(row(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 1));
        assertTrue(service().isStopped());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Hello", service().getCurrentItem().title);
    }

    @Test
    public void longPressOffersTheTrackActionsAndRingtoneOnlyWithAPhoneRadio() {
        // With the default phone type, the menu offers all five entries in this order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), longPress(0, null));
        // PHONE_TYPE_NONE means no voice radio, and then the ringtone entry must not be offered.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(0, null).contains("Set as ringtone"));
    }

    @Test
    public void shareSendsTheListeningToText() {
        longPress(1, "Share");
        assertEquals("Listening to Ring Ring", sharedText());
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it, so two sources can be compared
     * byte for byte.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void notificationSoundBecomesTheDefaultWithWriteSettingsAndStorage() throws IOException {
        // Sets all three conditions: mounted external storage, the storage permission and
        // write-settings allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
        longPress(2, "Set as notification sound");
        // Runs any service the menu choice started before the default is read.
        Host.runStartedServices();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        // The new default must point at a media-store entry titled with the track and filed under
        // the notifications directory.
        assertTrue(entry.moveToFirst());
        assertEquals("Wake Up", entry.getString(0));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", entry.getString(1));
        entry.close();
        // The stored sound must be a byte-for-byte copy of this asset.
        assertArrayEquals(read(app.getAssets().open("Audio322598/playlist_798648_671848_322598/alarm.ogg")),
                read(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void withoutWriteSettingsTheRequestLeadsToTheSettingsScreen() {
        setCanWriteSettings(false);
        longPress(2, "Set as notification sound");
        // With write-settings denied, a dialog explaining the request is shown instead.
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) request).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button's effect is picked up once the looper idles.
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only, through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void optionsMenuShareSendsTheNowPlayingText() {
        click(row(2));
        // The options-menu Share sends the track now playing, row 2 (Wake Up).
        chooseFromMenu(R.id.share);
        assertEquals("Listening to Wake Up", sharedText());
    }

    private void assertInfoDialogShows(String title, String description) {
        // The latest dialog must already be showing when this is called.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsProgressThenTheTitleAndDescription() {
        longPress(0, "Track info");
        // Since only the posted result waits for the looper, the progress dialog stays the latest
        // until the idle below.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.idle();
        assertInfoDialogShows("Hello", "A voice saying hello");
    }

    @Test
    @Config(qualifiers = "w280dp-h280dp")
    public void turningTheDeviceKeepsTheInfoDialogAndTheListPosition() {
        // The 280x280 dp screen cannot fit all three rows. Scrolling to 2 therefore leaves a first
        // fully visible row above position 0.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        Host.idle();
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);
        longPress(position, "Track info");
        Host.idle();

        // Turned, the activity is rebuilt from its saved state, as Android rebuilds it.
        Bundle saved = new Bundle();
        // State is saved before teardown, as in a configuration change. setup(saved) then hands
        // the bundle to the new instance.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // "+land" switches the qualifiers to landscape before the new instance is built.
        RuntimeEnvironment.setQualifiers("+land");
        controller = Robolectric.buildActivity(Audio322598.class).setup(saved);
        activity = controller.get();
        Host.runStartedServices();
        Host.idle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The scroll position must survive the rebuild.
        assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        String[] titles = activity.getResources().getStringArray(R.array.Audio322598_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio322598_track_descriptions);
        // The expected texts come from the same string arrays, indexed by the row that was first
        // visible.
        assertInfoDialogShows(titles[position], descriptions[position]);
    }
}
