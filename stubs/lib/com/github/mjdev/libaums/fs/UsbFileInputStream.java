/*
 * Small stand-in, in this repo's stubs/, for libaums' UsbFileInputStream: reads a file of the
 * drive folder on this machine.
 */
package com.github.mjdev.libaums.fs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UsbFileInputStream extends InputStream {
    private final InputStream mIn;

    public UsbFileInputStream(UsbFile file) throws FileNotFoundException {
        mIn = new FileInputStream(file.getFile());
    }

    @Override
    public int read() throws IOException {
        return mIn.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mIn.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
