/*
 * Sends card size frames through DeviceControlService.ParseReceiveData and checks when the
 * connected HM1000 is marked with needUpdate and which sizes it keeps. The needUpdate helper
 * resets capacity, free space and mdbSize to known values before every frame, so each call
 * compares one frame with the same starting point. A change of capacity, or of free space by more
 * than TOLERANCE, asks for an update, while a frame with either size zero leaves both sizes as
 * they were.
 */
package com.ixvonia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixvonia.devices.Device;
import com.ixvonia.devices.HM1000;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card size frames (0x58) decide whether the library needs an update. */
@RunWith(RobolectricTestRunner.class)
public class CardSizeFrameTest {
    // KB; a big card, so the free space can move by the whole tolerance both ways
    private static final long CAPACITY = 250000000L;
    private static final long FREE = 120000000L;
    private static final int MDB_SIZE = 1000;
    /**
     * 1000 * 100 + 50 * 1024 * 1024 = 100000 + 52428800 = 52528800 KB, so free space may range
     * from 67471200 to 172528800 without an update.
     */
    private static final long TOLERANCE = MDB_SIZE * 100L + 50L * 1024 * 1024;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // App fields are static, so each test starts from a new device with a known card flag.
        App.fp = null;
        App.PlayingList = new Playlist();
        App.playMode = App.PlayMode.PlayList;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("IXVONIA-HM1000");
        App.ConnectedDevice = new HM1000(device);
        App.ConnectedDevice.TF_FLAG = "3A5F00C1D2E4B708";
    }

    /** A card size frame with a non-zero card flag: capacity LE32 at 10..13, free LE32 at 14..17 (KB). */
    static byte[] frame(long capacity, long free) {
        // Bytes 0 to 9 are a fixed header ending in 0x58; the eight size bytes start at zero and
        // are filled below.
        byte[] f = {(byte) 0xff, 0x01, 0x00, 10, 0x00, 0x0a, (byte) 0x80, 0x01, 0x00, 0x58,
                0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            // Least significant byte first: byte i of each field takes bits 8i to 8i+7, and higher
            // bits of the long are dropped.
            f[10 + i] = (byte) (capacity >> (8 * i));
            f[14 + i] = (byte) (free >> (8 * i));
        }
        return f;
    }

    /** needUpdate after one frame, starting from the known sizes. */
    private boolean needUpdate(long capacity, long free) {
        Device d = App.ConnectedDevice;
        d.TF_Capacity = CAPACITY;
        d.TF_Available = FREE;
        d.mdbSize = MDB_SIZE;
        // Cleared so that a true result can only come from this frame.
        d.needUpdate = false;
        DeviceControlService.ParseReceiveData(frame(capacity, free), context);
        return d.needUpdate;
    }

    @Test
    public void sizesTakenAndUpdateNeededOnlyWhenTheCardChanged() {
        // Same sizes need no update; a capacity one KB larger counts as another card, and the new
        // capacity is stored.
        assertFalse(needUpdate(CAPACITY, FREE));
        assertTrue("another card", needUpdate(CAPACITY + 1, FREE));
        assertEquals(CAPACITY + 1, App.ConnectedDevice.TF_Capacity);

        // A move of exactly TOLERANCE either way is still accepted, one KB more is not; the new
        // free space is stored even when no update follows.
        assertFalse(needUpdate(CAPACITY, FREE + TOLERANCE));
        assertFalse(needUpdate(CAPACITY, FREE - TOLERANCE));
        assertEquals(FREE - TOLERANCE, App.ConnectedDevice.TF_Available);
        assertTrue("files deleted", needUpdate(CAPACITY, FREE + TOLERANCE + 1));
        assertTrue("files added", needUpdate(CAPACITY, FREE - TOLERANCE - 1));
    }

    @Test
    public void aZeroSizeIsIgnored() {
        // A zero capacity leaves needUpdate false even with free space moved by twice the
        // tolerance, and a zero free space does so even with a new capacity; both sizes stay at
        // the values needUpdate set.
        assertFalse(needUpdate(0, FREE + 2 * TOLERANCE));
        assertFalse(needUpdate(CAPACITY + 1, 0));
        assertEquals(CAPACITY, App.ConnectedDevice.TF_Capacity);
        assertEquals(FREE, App.ConnectedDevice.TF_Available);
    }

    @Test
    public void exFatSizesOfABigCardAreCountedInLong() {
        App.ConnectedDevice.TF_FLAG = "0000000000000000";
        // cluster counts of 128 KB: free first, then the whole card
        DeviceControlService.ParseReceiveData(frame(3000000, 20000000), context);
        // 3000000 * 128 * 8 = 3072000000 and 20000000 * 128 = 2560000000 both exceed
        // Integer.MAX_VALUE, 2147483647, so these values come out only if the products are formed
        // in long.
        assertEquals(3000000L * 128 * 8, App.ConnectedDevice.TF_Available);
        assertEquals(20000000L * 128, App.ConnectedDevice.TF_Capacity);
    }
}
