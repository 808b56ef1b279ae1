package com.ixvonia.devices;

import android.bluetooth.BluetoothDevice;

import com.ixvonia.hifimanremote.R;

/**
 * The HM1000 player. Raw reading 1 is the main cell in mV, raw reading 2 the second cell in mV.
 */
public class HM1000 extends Device {
    public HM1000(BluetoothDevice btDevice) {
        super(btDevice);
        Name = btDevice.getName();
        imageId = R.drawable.hm1000;
        // Each row is {mV, percent}, rising in both. The charging curve starts and ends higher
        // than the discharging one. Both cells share the same pair of curves.
        BatteryRange_1_discharging = new int[][]{{3300, 0}, {3500, 10}, {3600, 25}, {3700, 45}, {3800, 65}, {3950, 85}, {4100, 100}};
        BatteryRange_1_charging = new int[][]{{3400, 0}, {3650, 10}, {3750, 25}, {3850, 45}, {3950, 65}, {4080, 85}, {4200, 100}};
        BatteryRange_2_discharging = new int[][]{{3300, 0}, {3500, 10}, {3600, 25}, {3700, 45}, {3800, 65}, {3950, 85}, {4100, 100}};
        BatteryRange_2_charging = new int[][]{{3400, 0}, {3650, 10}, {3750, 25}, {3850, 45}, {3950, 65}, {4080, 85}, {4200, 100}};
    }
}
