/*
 * Checks how Audio322600 handles a list that contains an .m3u entry. That entry is expanded on
 * first start, reused from the saved file on a later start and expanded again by Refresh. The
 * expanded entries can then be played and inspected. Rather than run every started service at
 * once, the helpers hand queued intents to Host.start one at a time and record the last segment of
 * each action. This lets a test stop just before EXPAND and see the refresh spinner while
 * expansion is still pending. Rows are read after a forced measure and layout at 720x1280 px.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio322600's list holds an .m3u entry, so it is expanded by its playlist manager, saved, loaded
 * again on a later start, and expanded anew by Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio322600Test {

    /**
     * The titles the .m3u entry must expand into, in order.
     */
    private static final List<String> EXPANDED = asList("One", "Two", "Three", "Four");

    private static ActivityController<Audio322600> open() {
        Host.bind(AudioService.class);
        return Robolectric.buildActivity(Audio322600.class).setup();
    }

    /** The last word of the action of the next intent that the app started, or null when none waits. */
    private static String nextAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // peekNextStartedService leaves the intent queued; the action is cut after its last dot.
        return intent == null ? null : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    /**
     * Hands the started intents over one by one, until the next one carries the action (null: all
     * of them), and returns the actions handed over.
     */
    private static List<String> runServicesUntil(String stop) {
        List<String> actions = new ArrayList<>();
        // The loop stops at the first intent whose action equals stop and leaves it queued. With
        // null, equals is never true, so every intent runs, including ones queued by intents
        // already run.
        for (String action; (action = nextAction()) != null && !action.equals(stop); ) {
            actions.add(action);
            // getNextStartedService removes the intent just peeked, so the queue moves on.
            Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
        return actions;
    }

    private static List<String> runServices() {
        return runServicesUntil(null);
    }

    private static boolean spinning(Activity activity) {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner is the refresh item's expanded action view.
        return refresh.isActionViewExpanded();
    }

    /** The row titles, laid out as on the screen. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsTheM3uEntryWithTheSpinnerAndSavesTheFile() {
        Audio322600 activity = open().get();
        // Stopping before EXPAND shows that LOAD was handled first, and the spinner is up while
        // expansion waits.
        assertTrue(runServicesUntil("EXPAND").contains("LOAD"));
        assertTrue(spinning(activity));

        runServices();
        assertFalse(spinning(activity));
        assertEquals(EXPANDED, rows(activity));
        // The expanded list is saved to this JSON file in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "Audio322600_playlist.json").exists());
    }

    @Test
    public void laterStartWithinADayLoadsTheSavedList() {
        ActivityController<Audio322600> first = open();
        runServices();
        first.pause().stop().destroy();
        // Runs any services that the teardown queued before the second start.
        runServices();
        // A new process starts without the manager's playlist in memory.
        Audio322600_PlaylistManager.setCurrentPlaylist(null);

        Audio322600 later = open().get();
        List<String> actions = runServices();
        // On the later start LOAD comes first and no EXPAND follows, so the rows come from the
        // saved list.
        assertEquals("LOAD", actions.get(0));
        assertFalse(actions.contains("EXPAND"));
        assertFalse(spinning(later));
        assertEquals(EXPANDED, rows(later));
    }

    @Test
    public void refreshInTheOptionsMenuExpandsAgainWithTheSpinner() {
        Audio322600 activity = open().get();
        runServices();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Refresh only queues EXPAND, and the spinner stays expanded until that intent runs.
        assertEquals("EXPAND", nextAction());
        assertTrue(spinning(activity));

        runServices();
        assertFalse(spinning(activity));
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void tapOnASoundOfTheM3uPlaysIt() {
        Audio322600 activity = open().get();
        runServices();
        // rows() lays the list out, so getChildAt can find the fourth row.
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
        runServices();
        assertEquals("Four", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void trackInfoOfASoundOfTheM3uShowsItsTitleAndDescription() {
        // Runnable::run makes the AsyncTask background work execute inline, so only its posted
        // result waits for the idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio322600 activity = open().get();
        runServices();
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The idle delivers the lookup result that replaces the progress dialog with the info
        // dialog.
        Host.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Three", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A voice counting on", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
