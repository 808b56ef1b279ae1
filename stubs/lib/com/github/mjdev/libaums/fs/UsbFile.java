/*
 * Small stand-in, in this repo's stubs/, for libaums' UsbFile: a file or folder of the drive
 * folder on this machine.
 */
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class UsbFile {
    private final File mFile;

    public UsbFile(File file) {
        mFile = file;
    }

    /**
     * The entries of this folder, in name order.
     */
    public UsbFile[] listFiles() throws IOException {
        File[] files = mFile.listFiles();
        if (files == null) {
            throw new IOException("not a readable folder: " + mFile);
        }
        // Sorted here; libaums gives entries in on-disk order.
        Arrays.sort(files);
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new UsbFile(files[i]);
        }
        return result;
    }

    public String getName() {
        return mFile.getName();
    }

    File getFile() {
        return mFile;
    }
}
