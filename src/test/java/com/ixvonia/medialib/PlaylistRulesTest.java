/*
 * Checks how Playlist.NextFile and PrevFile move Position through a list of named files in each
 * App.PlayMode, and how Playlist.GetAllFiles gathers the files of a folder tree. NextFile takes
 * the mode as an argument, PrevFile takes none, and each test sets the static App.playMode before
 * calling it. The shuffle test adds every new position to PlayedFiles itself after each step.
 */
package com.ixvonia.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixvonia.utils.App;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Moving through a playlist in each play mode, and collecting a folder's files. */
public class PlaylistRulesTest {

    private static File file(String name) {
        File f = new File();
        f.Name = name;
        return f;
    }

    private static Playlist list(int size) {
        Playlist pl = new Playlist();
        for (int i = 0; i < size; i++)
            pl.Files.add(file("f" + i));
        return pl;
    }

    @Test
    public void playListModeStepsAndWrapsAtBothEnds() {
        // Position starts at 0, so the first NextFile gives index 1; after index 2 it wraps to 0.
        Playlist pl = list(3);
        assertSame(pl.Files.get(1), pl.NextFile(App.PlayMode.PlayList));
        pl.NextFile(App.PlayMode.PlayList);
        assertSame(pl.Files.get(0), pl.NextFile(App.PlayMode.PlayList));
        assertEquals(0, pl.Position);

        App.playMode = App.PlayMode.PlayList;
        // From position 0 PrevFile wraps to the last file, then steps back to index 1.
        assertSame(pl.Files.get(2), pl.PrevFile());
        assertSame(pl.Files.get(1), pl.PrevFile());
    }

    @Test
    public void oneModeStaysOnTheFile() {
        Playlist pl = list(3);
        pl.Position = 1;
        App.playMode = App.PlayMode.One;
        assertSame(pl.Files.get(1), pl.NextFile(App.PlayMode.One));
        assertSame(pl.Files.get(1), pl.PrevFile());
        pl.Position = 5;
        assertSame("a position past the end starts over", pl.Files.get(0), pl.NextFile(App.PlayMode.One));
    }

    @Test
    public void shufflePlaysEveryFileOnceBeforeRepeating() {
        int size = 6;
        Playlist pl = list(size);
        App.playMode = App.PlayMode.Shuffle;
        pl.PlayedFiles.add(pl.Position);  // as Device.Play does for the first file
        // order[0] stays 0, the starting position; each later slot holds the position after one
        // step, PrevFile on odd and NextFile on even steps, and both must pick a file not yet
        // played in the round.
        int[] order = new int[size * 5];
        for (int i = 1; i < order.length; i++) {
            if (i % 2 == 0)
                pl.NextFile(App.PlayMode.Shuffle);
            else
                pl.PrevFile();
            pl.PlayedFiles.add(pl.Position);
            order[i] = pl.Position;
            assertNotEquals("never the same file twice in a row", order[i - 1], order[i]);
        }
        // Thirty steps make five rounds of six; each round must hold all six positions, so no file
        // repeats before every file has played. The neighbour check above also spans the end of
        // one round and the start of the next.
        for (int round = 0; round < 5; round++) {
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < size; i++)
                seen.add(order[round * size + i]);
            assertEquals("round " + round + " of " + Arrays.toString(order), size, seen.size());
        }

        // With one file, shuffle has nowhere else to go and gives that file both ways.
        Playlist single = list(1);
        single.PlayedFiles.add(0);
        assertSame(single.Files.get(0), single.NextFile(App.PlayMode.Shuffle));
        assertSame(single.Files.get(0), single.PrevFile());
    }

    @Test
    public void anEmptyListHasNoNextOrPreviousFileInAnyMode() {
        // Each mode gets a new empty list, and both directions return null rather than failing.
        for (App.PlayMode mode : App.PlayMode.values()) {
            Playlist pl = new Playlist();
            App.playMode = mode;
            assertNull(mode.name(), pl.NextFile(mode));
            assertNull(mode.name(), pl.PrevFile());
        }
    }

    @Test
    public void allFilesOfAFolderIncludeItsSubFolders() {
        Directory root = new Directory();
        Directory rock = new Directory();
        Directory live = new Directory();
        root.SubDirectories.add(rock);
        rock.SubDirectories.add(live);
        File intro = file("intro"), storm = file("storm"), calm = file("calm"), encore = file("encore");
        root.Files.add(intro);
        rock.Files.add(storm);
        rock.Files.add(calm);
        live.Files.add(encore);

        // Depth first, each folder's own files before those of its subfolders; from rock, root's
        // Intro is left out.
        assertEquals(Arrays.asList(intro, storm, calm, encore), Playlist.GetAllFiles(root).Files);
        assertEquals(Arrays.asList(storm, calm, encore), Playlist.GetAllFiles(rock).Files);
    }
}
