/*
 * Builds a small tree of tagged track files on a temporary card, writes the library data file from
 * it with Host.dataFile, and checks what FileProvider.LoadData makes of it: the folder tree, the
 * numbering, the artist, album and genre groups, saved playlists and card sizes, and playlists
 * kept across a reload. The tests share static App state (the provider, connected device, playing
 * list and play mode), so setUp resets all four and deletes the data folder before anything is
 * written. A test writes the data file, loads a new provider through load, and compares its lists
 * by record index with the files helper.
 */
package com.ixvonia.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixvonia.devices.HM1000;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.Host;

/** The library read from the data file, and the playlists saved beside it. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    /**
     * The same string is set as the device's card flag in setUp and is part of DATA_FILE, so the
     * file written and the device being loaded for carry the same flag.
     */
    private static final String FLAG = "3A5F00C1D2E4B708";
    /**
     * The name holds the address given to the device in setUp, without its colons, then the card
     * flag; the load tests expect LoadData to find the file written under this name.
     */
    private static final String DATA_FILE = Consts.DATA_DIR + "001A7DDA7113." + FLAG + ".data.dat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private java.io.File card;

    @Before
    public void setUp() throws IOException {
        // The empty-library test needs no data file present, and playlists saved by an earlier
        // test must not reach the next one; deleteTree copes with a missing folder.
        deleteTree(new java.io.File(Consts.DATA_DIR));
        App.fp = null;
        App.PlayingList = new Playlist();
        App.playMode = App.PlayMode.PlayList;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(device).setName("IXVONIA-HM1000");
        App.ConnectedDevice = new HM1000(device);
        App.ConnectedDevice.TF_FLAG = FLAG;

        // records: card(dir 0), Intro, Rock(dir 1), Storm, Calm, Live(dir 2), Encore, Cover
        card = tmp.newFolder("card");
        // Intro sits directly on the card, so it is the root folder's only file; Cover has no
        // genre tag, and only Encore carries start and end times.
        track(card, "01 Intro.flac", "title=Intro", "artist=Alpha", "album=First Light", "genre=Jazz");
        java.io.File rock = new java.io.File(card, "Rock");
        track(rock, "01 Storm.flac", "title=Storm", "artist=Beta", "album=Thunder", "genre=Rock");
        track(rock, "02 Calm.ape", "title=Calm", "artist=Beta", "album=Thunder", "genre=Rock");
        java.io.File live = new java.io.File(rock, "Live");
        track(live, "03 Encore.flac", "title=Encore", "artist=Alpha", "album=Live Set", "genre=Rock", "start=120", "end=360");
        track(live, "04 Cover.flac", "title=Cover", "artist=Gamma", "album=Thunder");
    }

    /**
     * Creates the folder and any missing parents, then writes the tags as key=value lines joined
     * by newlines in UTF-8; the load tests find these values again in each File's Title, times and
     * groups.
     */
    private static void track(java.io.File folder, String name, String... lines) throws IOException {
        folder.mkdirs();
        Files.write(new java.io.File(folder, name).toPath(), String.join("\n", lines).getBytes("UTF-8"));
    }

    /**
     * Children are deleted before their folder, since File.delete fails on a folder that is not
     * empty. listFiles gives null for a plain file or a missing path, so those go straight to
     * delete, whose result is ignored.
     */
    private static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children)
                deleteTree(child);
        }
        file.delete();
    }

    /** The data file as a finished wireless update leaves it for the card. */
    private void writeDataFile() throws IOException {
        // setUp deleted the data folder and Files.write makes no missing folders, so the folder
        // has to exist again before the write below.
        App.checkPath();
        // Files.write truncates an existing file, which the reload test relies on when it writes a
        // second data file.
        Files.write(new java.io.File(DATA_FILE).toPath(), Host.dataFile(card));
    }

    private static FileProvider load(Context context) throws Exception {
        // A new provider replaces the global one before loading, so nothing from an earlier load
        // is kept.
        App.fp = new FileProvider();
        App.fp.LoadData(context);
        return App.fp;
    }

    /**
     * Picks FileList entries by index in the order given, for assertEquals against a folder's or
     * group's Files.
     */
    private static List<File> files(FileProvider fp, int... indexes) {
        File[] result = new File[indexes.length];
        for (int i = 0; i < indexes.length; i++)
            result[i] = fp.FileList.get(indexes[i]);
        return Arrays.asList(result);
    }

    @Test
    public void loadBuildsTheFolderTreeInRecordOrder() throws Exception {
        writeDataFile();
        FileProvider fp = load(context);

        assertEquals(3, fp.DirList.size());
        Directory root = fp.DirList.get(0), rock = fp.DirList.get(1), live = fp.DirList.get(2);
        assertEquals("card", root.Name);
        assertEquals("Rock", rock.Name);
        assertEquals("Live", live.Name);
        assertNull(root.Parent);
        assertSame(root, rock.Parent);
        assertSame(rock, live.Parent);
        assertEquals(Arrays.asList(rock), root.SubDirectories);
        assertEquals(Arrays.asList(live), rock.SubDirectories);

        assertEquals(5, fp.FileList.size());
        String[] names = {"01 Intro.flac", "01 Storm.flac", "02 Calm.ape", "03 Encore.flac", "04 Cover.flac"};
        for (int i = 0; i < names.length; i++) {
            File f = fp.FileList.get(i);
            assertEquals(names[i], f.Name);
            assertEquals(i, f.No);
            assertEquals(i, f.id);
            // Fields are chosen by the static type, so the cast reads the id declared in Item; if
            // File declares its own id it hides Item's, and both must hold the record index.
            assertEquals(i, ((Item) f).id);
        }
        for (int i = 0; i < fp.DirList.size(); i++)
            assertEquals(i, fp.DirList.get(i).id);
        assertEquals(files(fp, 0), root.Files);
        assertEquals(files(fp, 1, 2), rock.Files);
        assertEquals(files(fp, 3, 4), live.Files);
        assertSame(live, fp.FileList.get(3).Parent);

        File encore = fp.FileList.get(3);
        assertEquals("Encore", encore.Title);
        assertEquals(120, encore.StartTime);
        assertEquals(360, encore.EndTime);
        assertEquals(0, fp.FileList.get(0).StartTime);
        assertEquals(0, fp.FileList.get(0).EndTime);
    }

    @Test
    public void aRecordIdWithALowByteFrom128UpIsRead() {
        File f = new File();
        // A Java byte 0x80 is -128; the id 0x180 = 0x01 * 256 + 0x80 = 384 comes out only if byte
        // 1 is taken as 0..255, as sign extension would give 256 - 128 = 128, or -128 when ORed.
        f.Read(new byte[]{0, (byte) 0x80, 0x01});
        assertEquals(0x180, f.id);
    }

    @Test
    public void loadGroupsFilesByArtistAlbumAndGenre() throws Exception {
        writeDataFile();
        FileProvider fp = load(context);

        // Artists come in order of first appearance: Alpha with Intro, Beta with Storm, Gamma with
        // Cover; Alpha's files come from two different folders.
        assertEquals(3, fp.ArtistList.size());
        Artist alpha = fp.ArtistList.get(0), beta = fp.ArtistList.get(1), gamma = fp.ArtistList.get(2);
        assertEquals("Alpha", alpha.Name);
        assertEquals(files(fp, 0, 3), alpha.Files);
        assertEquals(files(fp, 1, 2), beta.Files);

        // In record order: First Light (Intro), Thunder by Beta (Storm, Calm), Live Set (Encore),
        // then a second Thunder by Gamma (Cover).
        assertEquals("the same album name under two artists is two albums", 4, fp.AlbumList.size());
        Album firstLight = fp.AlbumList.get(0), thunder = fp.AlbumList.get(1), liveSet = fp.AlbumList.get(2),
                cover = fp.AlbumList.get(3);
        assertEquals(Arrays.asList(firstLight, liveSet), alpha.Albums);
        assertEquals(Arrays.asList(thunder), beta.Albums);
        assertEquals(Arrays.asList(cover), gamma.Albums);
        assertEquals("Thunder", cover.Name);
        assertSame(beta, thunder.Artist);
        assertSame(gamma, cover.Artist);
        assertEquals(files(fp, 1, 2), thunder.Files);
        assertSame(thunder, fp.FileList.get(2).Album);
        assertSame(alpha, fp.FileList.get(3).Artist);

        // Jazz comes first from Intro, then Rock holds Storm, Calm and Encore.
        assertEquals(2, fp.GenreList.size());
        assertEquals("Rock", fp.GenreList.get(1).Name);
        assertEquals(files(fp, 1, 2, 3), fp.GenreList.get(1).Files);
        assertNull("no genre tag, no genre", fp.FileList.get(4).Genre);

        for (int i = 0; i < fp.ArtistList.size(); i++)
            assertEquals(i, fp.ArtistList.get(i).id);
        for (int i = 0; i < fp.AlbumList.size(); i++)
            assertEquals(i, fp.AlbumList.get(i).id);
        for (int i = 0; i < fp.GenreList.size(); i++)
            assertEquals(i, fp.GenreList.get(i).id);
    }

    @Test
    public void savedPlaylistsAndCardSizesComeBackOnTheNextStart() throws Exception {
        writeDataFile();
        FileProvider fp = load(context);
        // Right after load, playlist 0 already exists as the favourites; Calm is added to it.
        fp.Playlists.get(0).Files.add(fp.FileList.get(2));
        Playlist trip = new Playlist();
        trip.Name = "Road trip";
        trip.Files.addAll(files(fp, 1, 3));
        fp.Playlists.add(trip);
        // Marked isSys with the now-playing name, this list becomes App.PlayingList on the next
        // load, together with its position and times.
        Playlist nowPlaying = new Playlist();
        nowPlaying.Name = context.getString(R.string.tag_sys_nowplaying);
        nowPlaying.isSys = true;
        nowPlaying.Files.addAll(files(fp, 0, 1, 2));
        nowPlaying.Position = 2;
        nowPlaying.PlayingFilePlayTime = 42;
        nowPlaying.PlayingFileTotalTime = 180;
        fp.Playlists.add(nowPlaying);
        App.ConnectedDevice.TF_Available = 41234432L;
        App.ConnectedDevice.TF_Capacity = 62367744L;
        fp.SaveData(context);

        // Sizes and playing list are cleared, so matching values after the reload can only come
        // from the saved data.
        App.ConnectedDevice.TF_Available = 0;
        App.ConnectedDevice.TF_Capacity = 0;
        App.PlayingList = new Playlist();
        fp = load(context);

        assertEquals(3, fp.Playlists.size());
        Playlist favourites = fp.Playlists.get(0);
        assertTrue(favourites.isSys);
        assertEquals(context.getString(R.string.tag_sys_favorites), favourites.Name);
        assertEquals(files(fp, 2), favourites.Files);
        // assertSame checks that the restored entry is the reloaded FileList object, not an equal
        // copy.
        assertSame("files are the new library's", fp.FileList.get(2), favourites.Files.get(0));

        Playlist trip2 = fp.Playlists.get(1);
        assertEquals("Road trip", trip2.Name);
        assertFalse(trip2.isSys);
        assertEquals(files(fp, 1, 3), trip2.Files);
        assertEquals(1, trip2.id);

        assertSame(fp.Playlists.get(2), App.PlayingList);
        assertEquals(context.getString(R.string.tag_sys_nowplaying), App.PlayingList.Name);
        assertEquals(files(fp, 0, 1, 2), App.PlayingList.Files);
        assertEquals(2, App.PlayingList.Position);
        assertEquals(42, App.PlayingList.PlayingFilePlayTime);
        assertEquals(180, App.PlayingList.PlayingFileTotalTime);

        assertEquals(41234432L, App.ConnectedDevice.TF_Available);
        assertEquals(62367744L, App.ConnectedDevice.TF_Capacity);
    }

    @Test
    public void reloadAfterAnUpdateDropsFilesGoneFromTheCardAndFollowsThePlayingFile() throws Exception {
        writeDataFile();
        FileProvider fp = load(context);
        // Intro goes into the favourites and the now-playing list, which plays Storm at position
        // 1.
        fp.Playlists.get(0).Files.add(fp.FileList.get(0));
        Playlist nowPlaying = new Playlist();
        nowPlaying.Name = context.getString(R.string.tag_sys_nowplaying);
        nowPlaying.Files.addAll(files(fp, 0, 1, 2));
        nowPlaying.Position = 1;
        nowPlaying.PlayingFilePlayTime = 42;
        nowPlaying.PlayingFileTotalTime = 200;
        fp.Playlists.add(nowPlaying);

        // Intro leaves the card and the data file is rewritten; the second LoadData runs on the
        // same provider with no SaveData call in between.
        assertTrue(new java.io.File(card, "01 Intro.flac").delete());
        writeDataFile();
        fp.LoadData(context);

        // With Intro gone the records shift down, Storm to 0 and Calm to 1, so the favourites lose
        // their only file and the playing list keeps Storm and Calm, now at position 0, with its
        // play and total times unchanged.
        assertEquals(4, fp.FileList.size());
        assertEquals(0, fp.Playlists.get(0).Files.size());
        assertEquals(files(fp, 0, 1), App.PlayingList.Files);
        assertEquals("01 Storm.flac", App.PlayingList.GetPlayingFile().Name);
        assertEquals(42, App.PlayingList.PlayingFilePlayTime);
        assertEquals(200, App.PlayingList.PlayingFileTotalTime);
    }

    @Test
    public void withoutADataFileTheLibraryIsEmptyWithItsFavourites() throws Exception {
        FileProvider fp = load(context);

        assertEquals(0, fp.DirList.size());
        assertEquals(0, fp.FileList.size());
        assertEquals(0, fp.ArtistList.size());
        assertEquals(1, fp.Playlists.size());
        assertTrue(fp.Playlists.get(0).isSys);
        assertEquals(context.getString(R.string.tag_sys_favorites), fp.Playlists.get(0).Name);
        assertEquals(0, App.PlayingList.Files.size());
    }
}
