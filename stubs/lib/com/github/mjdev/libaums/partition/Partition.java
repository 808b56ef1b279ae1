/*
 * Small stand-in, in this repo's stubs/, for libaums' Partition: just holds its file system.
 */
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;

public class Partition {
    private final FileSystem mFileSystem;

    public Partition(FileSystem fileSystem) {
        mFileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }
}
