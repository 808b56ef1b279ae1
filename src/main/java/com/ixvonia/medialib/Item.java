package com.ixvonia.medialib;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base of every media library entry. id is the entry's index in its FileProvider list.
 */
public abstract class Item {

    // MediaLibAdapter uses the ordinal as the row view type, so the order matters.
    public enum ItemType {
        Directory,
        File,
        Album,
        Artist,
        Genre,
        Playlist,
        Button
    }

    /**
     * Drives the row view type through its ordinal; ItemList sorts on this value, never on the
     * ordinal.
     */
    public ItemType type;
    public int id;
    /**
     * Starts empty, not null; ItemList still sorts a null Name as empty and never matches it in a
     * search.
     */
    public String Name = "";
    public Image image;

    public String GetName(Context context) {
        return Name;
    }

    /**
     * Cover picture holder; nothing fills it yet, so image stays null.
     */
    public static class Image {
        public Bitmap bm;
    }
}
