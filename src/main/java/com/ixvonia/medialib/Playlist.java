package com.ixvonia.medialib;

import com.ixvonia.utils.App;

import java.util.ArrayList;
import java.util.Random;

/**
 * Ordered list of files with a playing position; also used as the now-playing queue.
 */
public class Playlist extends Item {

    public ArrayList<File> Files;
    public int Position = 0;
    public boolean isSys = false;
    // Positions already played, used by shuffle.
    public ArrayList<Integer> PlayedFiles;
    public int PlayingFilePlayTime = 0;
    public int PlayingFileTotalTime = 0;

    /**
     * One generator shared by every playlist.
     */
    private static final Random random = new Random();

    public Playlist() {
        type = ItemType.Playlist;
        Files = new ArrayList<File>();
        PlayedFiles = new ArrayList<Integer>();
    }

    /**
     * The file at Position, or null when Position is out of range.
     */
    public File GetPlayingFile() {
        if (Position < 0 || Position >= Files.size())
            return null;
        return Files.get(Position);
    }

    /**
     * Moves Position forward by mode and returns the file there, or null for an empty list.
     */
    public File NextFile(App.PlayMode mode) {
        // An empty list returns null and leaves Position as it was.
        if (Files.size() == 0)
            return null;
        if (mode == App.PlayMode.Shuffle) {
            Position = shufflePosition();
        } else if (mode == App.PlayMode.One) {
            // One repeats the current file; Position only moves when it is out of range, e.g.
            // after the list shrank.
            if (Position < 0 || Position >= Files.size())
                Position = 0;
        } else {
            // Wraps from the last file to the first: 3 files, Position 2 gives 0.
            Position++;
            if (Position < 0 || Position >= Files.size())
                Position = 0;
        }
        return GetPlayingFile();
    }

    /**
     * Moves Position back by App.playMode and returns the file there, or null for an empty list.
     */
    public File PrevFile() {
        if (Files.size() == 0)
            return null;
        if (App.playMode == App.PlayMode.Shuffle) {
            Position = shufflePosition();
        } else if (App.playMode == App.PlayMode.One) {
            if (Position < 0 || Position >= Files.size())
                Position = 0;
        } else {
            // Wraps from the first file to the last: 3 files, Position 0 gives 2; a negative
            // Position also lands on the last.
            Position--;
            if (Position < 0 || Position >= Files.size())
                Position = Files.size() - 1;
        }
        return GetPlayingFile();
    }

    /**
     * A random position not in PlayedFiles and not the current one; once every position is played
     * the history starts over. A single-file list stays on its file.
     */
    private int shufflePosition() {
        // The current position is never picked, so shuffle over two files always alternates
        // between them.
        ArrayList<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < Files.size(); i++) {
            if (i != Position && !PlayedFiles.contains(i))
                left.add(i);
        }
        if (left.size() == 0) {
            PlayedFiles.clear();
            for (int i = 0; i < Files.size(); i++) {
                if (i != Position)
                    left.add(i);
            }
        }
        // Only reached with a one-file list and Position 0, as callers reject an empty list.
        if (left.size() == 0)
            return 0;
        return left.get(random.nextInt(left.size()));
    }

    /**
     * A new playlist with every file under a folder: its own files first, then each sub-folder's
     * in turn.
     */
    public static Playlist GetAllFiles(Item item) {
        Playlist pl = new Playlist();
        // item must be a Directory; any other Item throws ClassCastException.
        addFiles(pl, (Directory) item);
        return pl;
    }

    private static void addFiles(Playlist pl, Directory dir) {
        pl.Files.addAll(dir.Files);
        for (Directory sub : dir.SubDirectories)
            addFiles(pl, sub);
    }
}
