package com.ixvonia.devices;

import android.bluetooth.BluetoothDevice;

import com.ixvonia.hifimanremote.R;

/**
 * The HM901R player. Raw reading 1 is the digital cell in mV, raw reading 2 the two-cell analog
 * pack in mV.
 */
public class HM901R extends Device {
    public HM901R(BluetoothDevice btDevice) {
        super(btDevice);
        Name = btDevice.getName();
        imageId = R.drawable.hm901r;
        // Rows are {mV, percent}, rising in both. The charging tables begin and end above the
        // discharging ones.
        BatteryRange_1_discharging = new int[][]{{3350, 0}, {3550, 10}, {3650, 30}, {3750, 50}, {3870, 70}, {4000, 90}, {4150, 100}};
        BatteryRange_1_charging = new int[][]{{3450, 0}, {3700, 10}, {3800, 30}, {3900, 50}, {4000, 70}, {4120, 90}, {4200, 100}};
        // Range 2 is the two-cell pack, so its millivolts are about twice range 1's: 8200 mV at
        // 100% against 4150 mV.
        BatteryRange_2_discharging = new int[][]{{6700, 0}, {7000, 10}, {7200, 30}, {7400, 50}, {7650, 70}, {7900, 90}, {8200, 100}};
        BatteryRange_2_charging = new int[][]{{6900, 0}, {7300, 10}, {7500, 30}, {7700, 50}, {7900, 70}, {8150, 90}, {8400, 100}};
    }
}
