/*
 * Small stand-in, in this repo's stubs/, for libaums' FileSystem, backed by a folder on this
 * machine.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;

public class FileSystem {
    private static final int CHUNK_SIZE = 4096;

    private final File mFolder;

    public FileSystem(File folder) {
        mFolder = folder;
    }

    public String getVolumeLabel() {
        return mFolder.getName();
    }

    public long getCapacity() {
        return mFolder.getTotalSpace();
    }

    public long getOccupiedSpace() {
        return getCapacity() - getFreeSpace();
    }

    public long getFreeSpace() {
        return mFolder.getUsableSpace();
    }

    /**
     * Fixed here; libaums reports the cluster size.
     */
    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(mFolder);
    }
}
