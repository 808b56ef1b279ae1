/*
 * Holds the files that share one genre name; FileProvider.buildGroups fills Files in FileList
 * order.
 */
package com.ixvonia.medialib;

import java.util.ArrayList;

/**
 * Genre grouping of files.
 */
public class Genre extends Item {
    public ArrayList<File> Files;

    Genre() {
        type = ItemType.Genre;
        Files = new ArrayList<File>();
    }
}
