/*
 * Feeds battery frames built by frame through DeviceControlService.ParseReceiveData and reads the
 * results from App.ConnectedDevice: the raw readings, a percentage for each from the model's
 * discharging or charging table, and battery as the lower of the two. Each test installs a new
 * HM1000 or HM901R with fresh before sending. A switch to charging raises
 * batteryChargingStateChanged, and frames are not read while it is up, so startCharging clears it
 * before the charging readings are checked.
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
import com.ixvonia.devices.HM901R;
import com.ixvonia.utils.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Battery frames (0x55): the percentage from each model's tables, and the pause after a charging change. */
@RunWith(RobolectricTestRunner.class)
public class BatteryFrameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;

    @Before
    public void reset() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("IXVONIA-HM1000");
    }

    /** A player battery frame: [10] chargeable, [11] charging, [12..13] reading 1 BE16, [14..17] reading 2 BE32. */
    static byte[] frame(boolean charging, int reading1, int reading2) {
        // Bytes 0 to 9 are a fixed header ending in 0x55; a reading1 of 3750 is written as 0x0E,
        // 0xA6.
        return new byte[]{(byte) 0xff, 0x01, 0x00, 10, 0x00, 0x0a, (byte) 0x80, 0x01, 0x00, 0x55,
                1, (byte) (charging ? 1 : 0), (byte) (reading1 >> 8), (byte) reading1,
                (byte) (reading2 >> 24), (byte) (reading2 >> 16), (byte) (reading2 >> 8), (byte) reading2};
    }

    /**
     * Parses the frame and returns the connected device, whose fields the frame updates.
     */
    private Device send(boolean charging, int reading1, int reading2) {
        DeviceControlService.ParseReceiveData(frame(charging, reading1, reading2), context);
        return App.ConnectedDevice;
    }

    /** A new device each time, so the smoothing of the readings does not carry over. */
    private Device fresh(Device d) {
        App.ConnectedDevice = d;
        return d;
    }

    /** Switches the device to charging and lets the pause run out, as the service tick does. */
    private void startCharging() {
        // This first charging frame only raises the flag and sets batteryCharging, without taking
        // its readings; clearing the flag lets the next frame be read.
        send(true, 3750, 3900);
        App.ConnectedDevice.batteryChargingStateChanged = false;
    }

    @Test
    public void hm1000DischargingInterpolatesBetweenRowsAndShowsTheLowerCell() {
        fresh(new HM1000(device));
        // 3750 lies between {3700,45} and {3800,65}: 45 + 50 * 20 / 100 = 55; 3900 gives 65 + 2000
        // / 150 = 78 with integer division.
        Device d = send(false, 3750, 3900);
        assertTrue(d.batteryChargeable);
        assertEquals(3750, d.battery_1);
        assertEquals(3900, d.battery_2);
        assertEquals(55, d.battery_1_percentage);          // {3700,45}..{3800,65}
        assertEquals(65 + 20 * 100 / 150, d.battery_2_percentage); // {3800,65}..{3950,85}
        assertEquals(55, d.battery);

        d = fresh(new HM1000(device));
        // 3710 lies between {3700,45} and {3800,65}: 45 + 10 * 20 / 100 = 47, below the first
        // cell's 78.
        send(false, 3950, 3710);
        assertEquals("the second cell is lower", 47, d.battery);

        // below the first row, on the first row and above the last row
        d = fresh(new HM1000(device));
        // Readings at or past either end of the table give 0 or 100, not values beyond them.
        send(false, 3200, 4200);
        assertEquals(0, d.battery_1_percentage);
        assertEquals(100, d.battery_2_percentage);
        assertEquals(0, d.battery);
        d = fresh(new HM1000(device));
        send(false, 3300, 4100);
        assertEquals(0, d.battery_1_percentage);
        assertEquals(100, d.battery_2_percentage);
    }

    @Test
    public void hm1000ChargingUsesTheChargingTables() {
        fresh(new HM1000(device));
        startCharging();
        // 3900 lies between {3850,45} and {3950,65}: 45 + 50 * 20 / 100 = 55; 3750 falls on the
        // upper row of {3650,10}..{3750,25}, giving 25 exactly.
        Device d = send(true, 3750, 3900);
        assertTrue(d.batteryCharging);
        assertEquals(25, d.battery_1_percentage);  // {3650,10}..{3750,25}
        assertEquals(55, d.battery_2_percentage);  // {3850,45}..{3950,65}
        assertEquals(25, d.battery);

        d = fresh(new HM1000(device));
        startCharging();
        send(true, 3350, 4250);
        assertEquals(0, d.battery_1_percentage);
        assertEquals(100, d.battery_2_percentage);
    }

    @Test
    public void hm901rReadsItsSecondValueAsATwoCellPack() {
        Device d = fresh(new HM901R(device));
        // The HM901R's second reading uses rows in the 7400 to 8400 range: 7500 gives 50 + 100 *
        // 20 / 250 = 58, and 3750 lands on the row giving 50.
        send(false, 3750, 7500);
        assertEquals(50, d.battery_1_percentage);  // {3650,30}..{3750,50}
        assertEquals(58, d.battery_2_percentage);  // {7400,50}..{7650,70}
        assertEquals(50, d.battery);

        d = fresh(new HM901R(device));
        startCharging();
        // 3750 gives 10 + 50 * 20 / 100 = 20 and 8300 gives 90 + 150 * 10 / 250 = 96.
        send(true, 3750, 8300);
        assertEquals(20, d.battery_1_percentage);  // {3700,10}..{3800,30}
        assertEquals(96, d.battery_2_percentage);  // {8150,90}..{8400,100}
        assertEquals(20, d.battery);
    }

    @Test
    public void aChargingChangePausesTheReadingsUntilTheFlagDrops() {
        Device d = fresh(new HM1000(device));
        send(false, 3750, 3900);
        assertEquals(55, d.battery);
        assertFalse(d.batteryChargingStateChanged);

        // Switching to charging raises the flag; this frame's 4000 readings are not taken.
        send(true, 4000, 4000);
        assertTrue(d.batteryChargingStateChanged);
        assertTrue(d.batteryCharging);
        assertEquals("the frame that changes charging keeps the level", 55, d.battery);
        assertEquals(3750, d.battery_1);

        send(false, 3300, 3300);
        assertTrue("frames are ignored while paused", d.batteryCharging);
        assertEquals(55, d.battery);
        assertEquals(3750, d.battery_1);

        // Clearing the flag by hand does what the service tick would; the next charging frame is
        // read with the charging table, 3750 giving 25.
        d.batteryChargingStateChanged = false;
        send(true, 3750, 3900);
        assertEquals(25, d.battery);
    }
}
