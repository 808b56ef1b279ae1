/*
 * Small replacement, in this repo's stubs/, for the BR/EDR GAIA service of Qualcomm's GAIA control
 * library: one RFCOMM (SPP) link to a player, whole GAIA frames in, raw frames out.
 */
package com.qualcomm.qti.gaiacontrol.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GAIABREDRService extends Service {
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_CONNECTION_FAILED = 2;
    public static final int MESSAGE_DISCONNECTED = 3;
    public static final int MESSAGE_PACKET = 4;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int HEADER_LENGTH = 8;
    private static final int READ_BUFFER_LENGTH = 1024;

    private final IBinder mBinder = new LocalBinder();
    private final Set<Handler> mHandlers = new LinkedHashSet<>();
    private final Object mLinkLock = new Object();
    private Link mLink;
    private volatile OutputStream mOutput;

    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        super.onDestroy();
    }

    public boolean addHandler(Handler handler) {
        if (handler == null) {
            return false;
        }
        synchronized (mHandlers) {
            mHandlers.add(handler);
        }
        return true;
    }

    public boolean removeHandler(Handler handler) {
        synchronized (mHandlers) {
            return mHandlers.remove(handler);
        }
    }

    /**
     * Opens the link on its own thread; the result arrives as MESSAGE_CONNECTED or
     * MESSAGE_CONNECTION_FAILED. False when there is no device or a link is already open or opening.
     */
    public boolean connectToDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        synchronized (mLinkLock) {
            if (mLink != null) {
                return false;
            }
            mLink = new Link(device);
            mLink.start();
        }
        return true;
    }

    public boolean isConnected() {
        return mOutput != null;
    }

    public synchronized boolean sendGAIAPacket(byte[] packet) {
        OutputStream out = mOutput;
        if (out == null || packet == null) {
            return false;
        }
        try {
            out.write(packet);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void disconnectDevice() {
        Link link;
        synchronized (mLinkLock) {
            link = mLink;
            mLink = null;
            mOutput = null;
        }
        if (link == null) {
            return;
        }
        link.close();
        send(MESSAGE_DISCONNECTED, null);
    }

    private void send(int what, Object obj) {
        List<Handler> handlers;
        synchronized (mHandlers) {
            handlers = new ArrayList<>(mHandlers);
        }
        for (Handler handler : handlers) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Cuts whole GAIA frames out of buf[0..length) into frames, skipping bytes up to the next 0xFF
     * when out of sync. Returns how many bytes were used up; the bytes after that are the start
     * of a frame not complete yet.
     */
    static int cutFrames(byte[] buf, int length, List<byte[]> frames) {
        int pos = 0;
        while (pos < length) {
            if (buf[pos] != (byte) 0xFF) {
                pos++;
                continue;
            }
            if (length - pos < 4) {
                break;
            }
            int total = HEADER_LENGTH + (buf[pos + 3] & 0xFF);
            if ((buf[pos + 2] & 0x01) != 0) {
                total++; // checksum byte
            }
            if (length - pos < total) {
                break;
            }
            frames.add(Arrays.copyOfRange(buf, pos, pos + total));
            pos += total;
        }
        return pos;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /**
     * One connection: connects, then reads frames until the stream ends or close() is called.
     */
    private class Link extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;
        private volatile boolean mClosing;

        Link(BluetoothDevice device) {
            super("GAIABREDRService link");
            mDevice = device;
            setDaemon(true);
        }

        void close() {
            mClosing = true;
            BluetoothSocket socket;
            synchronized (this) {
                socket = mSocket;
            }
            closeQuietly(socket);
            // A read on a piped stream (Robolectric's socket) only wakes up on an interrupt.
            interrupt();
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            InputStream in;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                synchronized (this) {
                    mSocket = socket;
                }
                if (mClosing) {
                    closeQuietly(socket);
                    return;
                }
                socket.connect();
                in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                synchronized (mLinkLock) {
                    if (mLink != this) {
                        closeQuietly(socket);
                        return;
                    }
                    mOutput = out;
                }
            } catch (IOException e) {
                closeQuietly(socket);
                if (end()) {
                    send(MESSAGE_CONNECTION_FAILED, null);
                }
                return;
            }
            send(MESSAGE_CONNECTED, null);
            readFrames(in);
            closeQuietly(socket);
            if (end()) {
                send(MESSAGE_DISCONNECTED, null);
            }
        }

        private void readFrames(InputStream in) {
            byte[] buffer = new byte[READ_BUFFER_LENGTH];
            int length = 0;
            List<byte[]> frames = new ArrayList<>();
            while (!mClosing) {
                int count;
                try {
                    count = in.read(buffer, length, buffer.length - length);
                } catch (IOException e) {
                    // Also a piped stream's "Write end dead" / "Pipe broken" and an interrupt.
                    return;
                }
                if (count < 0) {
                    return;
                }
                length += count;
                int used = cutFrames(buffer, length, frames);
                System.arraycopy(buffer, used, buffer, 0, length - used);
                length -= used;
                for (byte[] frame : frames) {
                    if (mClosing) {
                        return;
                    }
                    send(MESSAGE_PACKET, frame);
                }
                frames.clear();
            }
        }

        /**
         * Drops this link from the service; true when it was still the service's link, that is
         * when it was not disconnected on purpose.
         */
        private boolean end() {
            synchronized (mLinkLock) {
                if (mLink != this) {
                    return false;
                }
                mLink = null;
                mOutput = null;
                return true;
            }
        }
    }
}
