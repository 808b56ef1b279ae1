/*
 * Builds the connected player's browsable library in memory from its binary data file. It keeps
 * the playlists and the last card sizes in a JSON file that shares the same base path, made from
 * the address without colons and TF_FLAG. LoadData reads the records, links them into a folder
 * tree, groups files by artist, album and genre, then rebuilds the playlists by looking each saved
 * file up again. SaveData writes the JSON back. The six public lists are cleared and refilled in
 * place, never reassigned.
 */
package com.ixvonia.medialib;

import android.content.Context;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The connected player's media library, read from its data file, and the playlists kept beside it
 * in a JSON file.
 */
public class FileProvider {

    private static final String TAG = "FileProvider";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Data file layout: a 0x200-byte header, then folder records of 0x200 bytes and track records
    // of 1024 bytes, each starting with its 5-char tag.
    private static final int HEADER_SIZE = 0x200;
    /**
     * These sizes include the tag, so a folder record leaves 0x200 - 5 = 507 bytes for
     * Directory.Read and a track record leaves 1024 - 5 = 1019 bytes for File.Read.
     */
    private static final int DIR_RECORD_SIZE = 0x200;
    private static final int FILE_RECORD_SIZE = 1024;
    private static final int TAG_SIZE = 5;

    public ItemList<Directory> DirList;
    public ItemList<File> FileList;
    public ItemList<Artist> ArtistList;
    public ItemList<Album> AlbumList;
    public ItemList<Genre> GenreList;
    public ItemList<Playlist> Playlists;

    public FileProvider() {
        DirList = new ItemList<Directory>();
        FileList = new ItemList<File>();
        ArtistList = new ItemList<Artist>();
        AlbumList = new ItemList<Album>();
        GenreList = new ItemList<Genre>();
        Playlists = new ItemList<Playlist>();
    }

    /**
     * Rebuilds the library from the data file, then the playlists: from the JSON file on the first
     * load, from the ones held in memory on a later load (after an update). Playlist files are found
     * again with File.getFile, so App.fp must be this library; the saved now-playing list becomes
     * App.PlayingList.
     */
    public void LoadData(Context context) throws JSONException {
        JSONObject saved;
        // A non-empty Playlists means an earlier load has run, so the in-memory lists, with any
        // edits, are captured before they are cleared; the JSON file and the saved card sizes are
        // read only on the first load.
        if (Playlists.size() > 0) {
            saved = toJson();
        } else {
            saved = readJson();
            restoreCardSizes(saved);
        }

        DirList.clear();
        FileList.clear();
        ArtistList.clear();
        AlbumList.clear();
        GenreList.clear();
        // Playlists is cleared only after saved has been taken from it, which is why that capture
        // must come first.
        Playlists.clear();

        // The order matters: buildTree and buildGroups work on the freshly read FileList, and
        // restorePlaylists looks files up in the new lists.
        readDataFile();
        buildTree();
        buildGroups();
        restorePlaylists(context, saved);
    }

    /**
     * Writes the playlists and the card sizes last seen to the JSON file.
     */
    public void SaveData(Context context) throws JSONException {
        String path = basePath();
        if (path == null) {
            Util.log(TAG, "SaveData: no connected device");
            return;
        }
        App.checkPath();
        // try-with-resources closes the stream even when the write fails; an IOException is only
        // logged, while a JSONException from toJson reaches the caller.
        try (OutputStream out = new FileOutputStream(path + ".playlists.json")) {
            out.write(toJson().toString().getBytes(UTF8));
        } catch (IOException e) {
            Util.log(TAG, "SaveData: " + e.toString());
        }
    }

    /**
     * Data file path without ".data.dat", or null with no connected device.
     */
    private String basePath() {
        if (App.ConnectedDevice == null || App.ConnectedDevice.btDevice == null)
            return null;
        // For example, address 00:11:22:33:44:55 becomes 001122334455, followed by a dot and
        // TF_FLAG.
        return Consts.DATA_DIR + App.ConnectedDevice.btDevice.getAddress().replace(":", "") + "."
                + App.ConnectedDevice.TF_FLAG;
    }

    private void readDataFile() {
        String path = basePath();
        if (path == null)
            return;
        java.io.File file = new java.io.File(path + ".data.dat");
        // With no data file the library stays empty; LoadData still restores playlists, but every
        // saved file then drops out.
        if (!file.exists()) {
            Util.log(TAG, "No data file " + file.getPath());
            return;
        }

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The header is skipped without being read into any field.
            in.readFully(new byte[HEADER_SIZE]);

            byte[] tag = new byte[TAG_SIZE];
            int fileNo = 0;
            while (true) {
                try {
                    // End of file exactly at a tag boundary ends the loop normally; end of file
                    // inside a record body goes to the outer catch.
                    in.readFully(tag);
                } catch (EOFException e) {
                    break;
                }
                String t = new String(tag, "US-ASCII");
                if (t.equals("MDDIR")) {
                    byte[] data = new byte[DIR_RECORD_SIZE - TAG_SIZE];
                    in.readFully(data);
                    Directory d = new Directory();
                    d.Read(data);
                    // The folder number is a little-endian 16-bit value from bytes 6 and 7 of the
                    // record (data[1], data[2]); bytes 0x34, 0x12 give 0x1234 = 4660.
                    d.No = (data[1] & 0xFF) + (data[2] & 0xFF) * 256;
                    DirList.add(d);
                } else if (t.equals("MDBNO")) {
                    byte[] data = new byte[FILE_RECORD_SIZE - TAG_SIZE];
                    in.readFully(data);
                    File f = new File();
                    f.Read(data);
                    // Tracks are numbered in file order from 0, counting only MDBNO records.
                    f.No = fileNo++;
                    FileList.add(f);
                } else {
                    // Any other tag ends reading, and the records read before it are kept.
                    break;
                }
            }
        } catch (IOException e) {
            // A damaged or short file keeps the records read so far.
            Util.log(TAG, "Reading " + file.getPath() + ": " + e.toString());
        }
    }

    /**
     * Links every record to the folder whose subclus equals its clus. DirList.get(0) is the root;
     * a record whose folder is missing is put under the root.
     */
    private void buildTree() {
        // ids equal list indexes and are set before the root check, so they are assigned even when
        // there are no folders.
        for (int i = 0; i < DirList.size(); i++)
            DirList.get(i).id = i;
        for (int i = 0; i < FileList.size(); i++)
            ((Item) FileList.get(i)).id = i;

        // With no folders there is no root, and files keep no Parent.
        if (DirList.size() == 0)
            return;
        Directory root = DirList.get(0);

        HashMap<Long, Directory> bySubclus = new HashMap<Long, Directory>();
        for (int i = 0; i < DirList.size(); i++) {
            Directory d = DirList.get(i);
            // When several folders share a subclus, the first one in file order is the one that
            // children link to.
            if (!bySubclus.containsKey(d.subclus))
                bySubclus.put(d.subclus, d);
        }

        // Starts at 1 so the root gets no parent; a folder that would be its own parent is put
        // under the root instead.
        for (int i = 1; i < DirList.size(); i++) {
            Directory d = DirList.get(i);
            Directory parent = bySubclus.get(d.clus);
            if (parent == null || parent == d)
                parent = root;
            d.Parent = parent;
            parent.SubDirectories.add(d);
        }

        for (int i = 0; i < FileList.size(); i++) {
            File f = FileList.get(i);
            // A file whose clus matches no folder's subclus goes directly under the root.
            Directory parent = bySubclus.get(f.clus);
            if (parent == null)
                parent = root;
            f.Parent = parent;
            parent.Files.add(f);
        }
    }

    /**
     * Groups the files by artist, by album (name and artist) and by genre, in first-seen order.
     * Files with an empty tag join no group for it.
     */
    private void buildGroups() {
        HashMap<String, Artist> artists = new HashMap<String, Artist>();
        // Albums are keyed per artist, so the same album name under two artists gives two Album
        // entries; albums without an artist share one map.
        HashMap<Artist, HashMap<String, Album>> albums = new HashMap<Artist, HashMap<String, Album>>();
        HashMap<String, Album> albumsWithoutArtist = new HashMap<String, Album>();
        HashMap<String, Genre> genres = new HashMap<String, Genre>();

        for (int i = 0; i < FileList.size(); i++) {
            File f = FileList.get(i);

            Artist artist = null;
            if (!isEmpty(f.ArtistName)) {
                artist = artists.get(f.ArtistName);
                if (artist == null) {
                    artist = new Artist();
                    artist.Name = f.ArtistName;
                    // The id is taken from the size before add, so artists get 0, 1, 2 in the
                    // order first seen; Id mirrors it.
                    artist.id = ArtistList.size();
                    artist.Id = artist.id;
                    ArtistList.add(artist);
                    artists.put(f.ArtistName, artist);
                    albums.put(artist, new HashMap<String, Album>());
                }
                artist.Files.add(f);
            }
            f.Artist = artist;

            Album album = null;
            if (!isEmpty(f.AlbumName)) {
                HashMap<String, Album> map = artist == null ? albumsWithoutArtist : albums.get(artist);
                album = map.get(f.AlbumName);
                if (album == null) {
                    album = new Album();
                    album.Name = f.AlbumName;
                    album.Artist = artist;
                    album.id = AlbumList.size();
                    album.Id = album.id;
                    AlbumList.add(album);
                    map.put(f.AlbumName, album);
                    // An album without an artist is listed only in AlbumList, never under an
                    // artist.
                    if (artist != null)
                        artist.Albums.add(album);
                }
                album.Files.add(f);
            }
            f.Album = album;

            Genre genre = null;
            if (!isEmpty(f.GenreName)) {
                genre = genres.get(f.GenreName);
                if (genre == null) {
                    genre = new Genre();
                    genre.Name = f.GenreName;
                    genre.id = GenreList.size();
                    GenreList.add(genre);
                    genres.put(f.GenreName, genre);
                }
                genre.Files.add(f);
            }
            f.Genre = genre;
        }
    }

    private static boolean isEmpty(String s) {
        // A name of only whitespace counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The JSON file's content, or an empty object when there is none or it cannot be read.
     */
    private JSONObject readJson() {
        String path = basePath();
        if (path == null)
            return new JSONObject();
        java.io.File file = new java.io.File(path + ".playlists.json");
        if (!file.exists())
            return new JSONObject();

        try {
            // The whole file is read into memory and decoded as UTF-8 before parsing.
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF8));
        } catch (IOException e) {
            Util.log(TAG, "Reading " + file.getPath() + ": " + e.toString());
        } catch (JSONException e) {
            Util.log(TAG, "Bad playlist file " + file.getPath() + ": " + e.toString());
        }
        // Both read errors and parse errors end here, so a bad file behaves like no file: no
        // playlists and no card sizes.
        return new JSONObject();
    }

    private JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        if (App.ConnectedDevice != null) {
            // Card sizes are stored with the playlists so that the next first load can put them
            // back on the device.
            root.put("TF_Available", App.ConnectedDevice.TF_Available);
            root.put("TF_Capacity", App.ConnectedDevice.TF_Capacity);
        }

        JSONArray lists = new JSONArray();
        for (int i = 0; i < Playlists.size(); i++) {
            Playlist pl = Playlists.get(i);
            JSONObject o = new JSONObject();
            o.put("Name", pl.Name);
            o.put("isSys", pl.isSys);
            o.put("Position", pl.Position);
            o.put("PlayingFilePlayTime", pl.PlayingFilePlayTime);
            o.put("PlayingFileTotalTime", pl.PlayingFileTotalTime);
            JSONArray files = new JSONArray();
            for (int j = 0; j < pl.Files.size(); j++) {
                File f = pl.Files.get(j);
                if (f == null)
                    continue;
                JSONObject fo = new JSONObject();
                fo.put("Name", f.Name);
                // Name, No, clus and index are the four values File.getFile uses to find the track
                // again on load.
                fo.put("No", f.No);
                fo.put("clus", f.clus);
                fo.put("index", f.index);
                files.put(fo);
            }
            o.put("Files", files);
            lists.put(o);
        }
        root.put("Playlists", lists);
        return root;
    }

    private void restoreCardSizes(JSONObject saved) {
        if (App.ConnectedDevice == null)
            return;
        // The has check keeps the device's value when a key is missing, and optLong falls back to
        // it when the value is not a number.
        if (saved.has("TF_Available"))
            App.ConnectedDevice.TF_Available = saved.optLong("TF_Available", App.ConnectedDevice.TF_Available);
        if (saved.has("TF_Capacity"))
            App.ConnectedDevice.TF_Capacity = saved.optLong("TF_Capacity", App.ConnectedDevice.TF_Capacity);
    }

    /**
     * Fills Playlists from saved, keeping only the files still in FileList. Playlists.get(0) is
     * the favourites list, created when missing.
     */
    private void restorePlaylists(Context context, JSONObject saved) {
        String nowPlayingName = context.getString(R.string.tag_sys_nowplaying);
        Playlist nowPlaying = null;

        // A missing "Playlists" array restores no lists, but favourites are still created below.
        JSONArray lists = saved.optJSONArray("Playlists");
        if (lists != null) {
            for (int i = 0; i < lists.length(); i++) {
                JSONObject o = lists.optJSONObject(i);
                if (o == null)
                    continue;
                Playlist pl = new Playlist();
                pl.Name = o.optString("Name", "");
                pl.isSys = o.optBoolean("isSys", false);
                int position = o.optInt("Position", 0);
                pl.Position = position;
                pl.PlayingFilePlayTime = o.optInt("PlayingFilePlayTime", 0);
                pl.PlayingFileTotalTime = o.optInt("PlayingFileTotalTime", 0);

                // The saved position is moved to where its file lands once missing files drop out.
                boolean playingFound = false;
                JSONArray fa = o.optJSONArray("Files");
                if (fa != null) {
                    for (int j = 0; j < fa.length(); j++) {
                        JSONObject fo = fa.optJSONObject(j);
                        File f = null;
                        if (fo != null)
                            f = File.getFile(fo.optString("Name", ""), fo.optInt("No", 0), fo.optLong("clus", 0), fo.optLong("index", 0));
                        // The position is mapped to the file's new index; for example, with saved
                        // position 3 and the file at index 1 missing, it becomes 2 and
                        // playingFound is true.
                        if (j == position) {
                            pl.Position = pl.Files.size();
                            playingFound = f != null;
                        }
                        if (f != null)
                            pl.Files.add(f);
                    }
                }
                // If the playing file is gone, its saved play time and total time no longer apply,
                // so both are zeroed.
                if (!playingFound) {
                    pl.PlayingFilePlayTime = 0;
                    pl.PlayingFileTotalTime = 0;
                }
                // Clamped to 0..size-1, or to 0 for an empty list; a position past the saved
                // array, such as 7 with 3 files kept, becomes 2.
                if (pl.Position >= pl.Files.size())
                    pl.Position = pl.Files.size() > 0 ? pl.Files.size() - 1 : 0;
                if (pl.Position < 0)
                    pl.Position = 0;

                Playlists.add(pl);
                // The first list whose name matches the now-playing tag becomes the now-playing
                // list.
                if (nowPlaying == null && nowPlayingName.equals(pl.Name))
                    nowPlaying = pl;
            }
        }

        // Favourites are inserted at index 0 when the first list is not a system list or is the
        // now-playing list, which pushes that list to index 1.
        if (Playlists.size() == 0 || !Playlists.get(0).isSys || Playlists.get(0) == nowPlaying) {
            Playlist favorites = new Playlist();
            favorites.Name = context.getString(R.string.tag_sys_favorites);
            favorites.isSys = true;
            Playlists.add(0, favorites);
        }

        // Renumbered after the possible insert so each id equals its index.
        for (int i = 0; i < Playlists.size(); i++)
            Playlists.get(i).id = i;

        // With no saved now-playing list, App.PlayingList is a new empty Playlist that is not in
        // Playlists.
        App.PlayingList = nowPlaying != null ? nowPlaying : new Playlist();
    }
}
