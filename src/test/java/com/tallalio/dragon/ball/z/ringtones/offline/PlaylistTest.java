/*
 * Exercises Playlist's index movement under each repeat and shuffle mode, the check and expansion
 * of list entries, and the loader's handling of a damaged file. The playlist helper builds a list
 * of numbered asset tracks, and next records the index after each moveToNext call, so one list of
 * integers shows where playback goes and where it stops (-1). Robolectric supplies the Application
 * used for resource lookups and private files.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that the managers and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Used for resource arrays in isExpandable and for openFileOutput in the loader test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Row i is named trackI.ogg; size 0 gives an empty playlist.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode mode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
        }
        String[] types = new String[size];
        Arrays.fill(types, "asset");
        // The one names array is passed for three of the expand arguments, so each of those
        // columns of row i holds the same trackI.ogg.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(files, files, files, types).build();
        // The mode is set as a field after build, so expansion does not depend on it.
        playlist.repeatMode = mode;
        return playlist;
    }

    /** The indexes that moveToNext visits, starting from the given one. */
    private static List<Integer> next(Playlist playlist, int from, Playlist.AdvanceReason reason, int steps) {
        // A start of -1 means no current track, as the empty and shuffle cases use.
        playlist.setCurrentIndex(from);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            playlist.moveToNext(reason);
            // Recorded after every step, so a -1 shows the step where playback stopped.
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // Trace for three tracks, OFF, from 0: 1, 2, then past the last gives -1, and moving on
        // from -1 starts again at 0.
        assertEquals(Arrays.asList(1, 2, -1, 0), next(off, 0, ended, 4));
        // A manual step off the last track also ends at -1, and then there is no current item.
        assertEquals(Arrays.asList(-1), next(off, 2, manual, 1));
        assertNull(off.getCurrentItem());
        // ALL_TRACKS wraps the last row back to 0: from 1 the steps give 2, 0, 1.
        assertEquals(Arrays.asList(2, 0, 1), next(playlist(3, Playlist.RepeatMode.ALL_TRACKS), 1, ended, 3));
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK holds a track that ended (1, 1), but a manual step advances like OFF (2, then
        // -1).
        assertEquals(Arrays.asList(1, 1), next(one, 1, ended, 2));
        assertEquals(Arrays.asList(2, -1), next(one, 1, manual, 2));
        // An empty list stays at -1 even when all tracks repeat.
        assertEquals(Arrays.asList(-1), next(playlist(0, Playlist.RepeatMode.ALL_TRACKS), -1, manual, 1));
    }

    @Test
    public void previousStopsAtTheFirstUnlessAllTracksRepeat() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Without ALL_TRACKS, previous stops at row 0 instead of wrapping.
        one.moveToPrevious();
        assertEquals(0, one.getCurrentIndex());
        one.moveToPrevious();
        assertEquals(0, one.getCurrentIndex());
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from a freshly built playlist lands on the last row, 2.
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerRoundAndLeavesTheRowsInPlace() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        // Twenty tracks make a shuffled order that matches the rows very unlikely, which the
        // assertFalse checks below rely on.
        Playlist shuffled = playlist(20, Playlist.RepeatMode.ALL_TRACKS);
        Playlist rows = playlist(20, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> round = next(shuffled, -1, manual, 20);
        // Twenty distinct indexes in twenty steps means each track came once.
        assertEquals(20, new HashSet<>(round).size());
        assertFalse(round.equals(next(rows, -1, manual, 20)));
        assertFalse(shuffled.isSameOrder(rows));
        // Under ALL_TRACKS a step after the round repeats the same order, from round.get(0).
        shuffled.moveToNext(manual);
        assertEquals(round.get(0), Integer.valueOf(shuffled.getCurrentIndex()));
        // Previous from the first of the round wraps to the round's last track.
        shuffled.moveToPrevious();
        assertEquals(round.get(19), Integer.valueOf(shuffled.getCurrentIndex()));

        // A chosen track starts a round; without repeat the round ends after the others.
        shuffled.repeatMode = Playlist.RepeatMode.OFF;
        // Starting on the round's sixth track, with OFF, the twentieth step is -1.
        List<Integer> fromChosen = next(shuffled, round.get(5), manual, 20);
        assertEquals(Integer.valueOf(-1), fromChosen.get(19));
        // Putting the chosen track in place of the -1 must give the whole round, so the nineteen
        // steps covered every other track.
        fromChosen.set(19, round.get(5));
        assertEquals(new HashSet<>(round), new HashSet<>(fromChosen));
        // Shuffling changes only the visiting order; row i keeps its URI.
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.getTrackUri(i), shuffled.getTrackUri(i));
        }

        // SEQUENTIAL visits the rows in row order.
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(next(rows, -1, manual, 20), next(shuffled, -1, manual, 20));
    }

    @Test
    public void listEntriesMakeAListExpandableAndAnUnreadableOneFailsTheExpansion() {
        // Audio322600's arrays are expected to be expandable and Audio322598's not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio322600_track_types, R.array.Audio322600_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio322598_track_types, R.array.Audio322598_track_files));
        Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("Audio322600/none", "none");
        String[] entry = {"missing.m3u"};
        // A playlist-typed entry naming a file that cannot be read makes build return null for the
        // whole expansion.
        assertNull(broken.expand(entry, entry, entry, new String[] {"playlist"}).build());
    }

    @Test
    public void loaderFailsOnABrokenTrackList() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the first line is a header with timestamp 5, and the
        // second breaks off mid-object.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"timestamp\":5}\n[{\"uri\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "broken.json");
        // The header is read by open, before the track list.
        assertEquals(5, loader.timestamp);
        try {
            // readPlaylist must throw IOException, and the loader must then report that it failed.
            loader.readPlaylist(app);
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
