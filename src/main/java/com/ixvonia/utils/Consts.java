package com.ixvonia.utils;

import android.os.Environment;

/**
 * Folders on shared storage: the player data files, and the folder a user copies IXVONIA.DAT into.
 */
public class Consts {
    /**
     * Ends with a slash so file names append directly, as INCOMING_DIR does.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IXVONIA/";
    public static final String INCOMING_DIR = DATA_DIR + "INCOMING/";
}
