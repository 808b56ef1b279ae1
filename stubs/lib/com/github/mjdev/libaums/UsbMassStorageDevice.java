/*
 * Small stand-in, in this repo's stubs/, for libaums' UsbMassStorageDevice: a USB drive whose
 * content is a folder on this machine, named by the system property "libaums.drive".
 */
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {
    private static final String DRIVE_PROPERTY = "libaums.drive";

    private final UsbDevice mUsbDevice;
    private List<Partition> mPartitions = Collections.emptyList();

    private UsbMassStorageDevice(UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
    }

    /**
     * One entry per attached USB device that has a mass-storage interface.
     */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        List<UsbMassStorageDevice> result = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // Only the interface class is checked here; libaums also requires the SCSI
                    // subclass and the bulk-only protocol.
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        result.add(new UsbMassStorageDevice(device));
                        break;
                    }
                }
            }
        }
        return result.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Opens the drive: one partition holding the folder named by "libaums.drive".
     */
    public void init() throws IOException {
        String path = System.getProperty(DRIVE_PROPERTY);
        if (path == null) {
            throw new IOException("no drive folder set (" + DRIVE_PROPERTY + ")");
        }
        File folder = new File(path);
        if (!folder.isDirectory()) {
            throw new IOException("drive folder missing: " + path);
        }
        mPartitions = Collections.singletonList(new Partition(new FileSystem(folder)));
    }

    public List<Partition> getPartitions() {
        return mPartitions;
    }

    /**
     * Closes the drive: its partitions are gone until the next init.
     */
    public void close() {
        // libaums also releases the USB interface and connection here.
        mPartitions = Collections.emptyList();
    }
}
