package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.FileNotFoundException;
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

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int size, Playlist.RepeatMode mode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
        }
        String[] types = new String[size];
        Arrays.fill(types, "asset");
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(files, files, files, types).build();
        playlist.repeatMode = mode;
        return playlist;
    }

    /** The indexes that moveToNext visits, starting from the given one. */
    private static List<Integer> next(Playlist playlist, int from, Playlist.AdvanceReason reason, int steps) {
        playlist.setCurrentIndex(from);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            playlist.moveToNext(reason);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertEquals(Arrays.asList(1, 2, -1, 0), next(off, 0, ended, 4));
        assertEquals(Arrays.asList(-1), next(off, 2, manual, 1));
        assertNull(off.getCurrentItem());
        assertEquals(Arrays.asList(2, 0, 1), next(playlist(3, Playlist.RepeatMode.ALL_TRACKS), 1, ended, 3));
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Arrays.asList(1, 1), next(one, 1, ended, 2));
        assertEquals(Arrays.asList(2, -1), next(one, 1, manual, 2));
        assertEquals(Arrays.asList(-1), next(playlist(0, Playlist.RepeatMode.ALL_TRACKS), -1, manual, 1));
    }

    @Test
    public void previousStopsAtTheFirstUnlessAllTracksRepeat() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.moveToPrevious();
        assertEquals(0, one.getCurrentIndex());
        one.moveToPrevious();
        assertEquals(0, one.getCurrentIndex());
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist shuffled = playlist(20, Playlist.RepeatMode.OFF);
        Playlist original = playlist(20, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(7);
        AudioItem current = shuffled.getCurrentItem();
        shuffled.shuffle();
        assertSame(current, shuffled.getCurrentItem());
        assertFalse(shuffled.isSameOrder(original));
        HashSet<String> uris = new HashSet<>();
        for (int i = 0; i < shuffled.size(); i++) {
            uris.add(shuffled.getTrackUri(i));
        }
        for (int i = 0; i < original.size(); i++) {
            assertTrue(uris.remove(original.getTrackUri(i)));
        }
    }

    @Test
    public void listEntriesExpandIntoTheirTracksAndEveryTrackIsAnAsset() throws IOException {
        assertTrue(Playlist.isExpandable(app, R.array.Audio322600_track_types, R.array.Audio322600_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio322598_track_types, R.array.Audio322598_track_files));
        Playlist counting = expand("Audio322600");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < counting.size(); i++) {
            titles.add(counting.getItem(i).title);
        }
        assertEquals(Arrays.asList("One", "Two", "Three", "Four"), titles);
        assertEquals("three.ogg", counting.getTrackUri(2));

        for (String section : new String[] {"Audio317423", "Audio322598", "Audio322599", "Audio322600"}) {
            Playlist playlist = expand(section);
            assertTrue(section, playlist.size() >= 3);
            for (int i = 0; i < playlist.size(); i++) {
                assertTrue(playlist.getItem(i).isAsset());
                app.getAssets().open(playlist.folder + "/" + playlist.getTrackUri(i)).close();
            }
        }

        Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("Audio322600/none", "none");
        String[] entry = {"missing.m3u"};
        assertNull(broken.expand(entry, entry, entry, new String[] {"playlist"}).build());
    }

    private Playlist expand(String section) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = section + "/playlist_798648_671848_" + section.substring(5);
        return expander.fromResources(app, array(section, "files"), array(section, "titles"),
                array(section, "descriptions"), array(section, "types")).build();
    }

    private int array(String section, String kind) {
        return app.getResources().getIdentifier(section + "_track_" + kind, "array", app.getPackageName());
    }

    @Test
    public void loaderReadsTheHeaderFirstAndReportsMissingAndBrokenFiles() throws Exception {
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist(2, Playlist.RepeatMode.OFF)).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "list.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

        try {
            new Playlist.PlaylistLoader().open(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"timestamp\":5}\n[{\"uri\":".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.open(app, "broken.json");
        assertEquals(5, loader.timestamp);
        try {
            loader.readPlaylist(app);
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
