/*
 * Tests the device info screen and the player's own events after a connection with a data file.
 * They check the battery level and its picture while charging changes, the info rows and their
 * settings actions, power off, a volume change reported by the player, and the disconnect when the
 * player reports no card.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.hifimanremote.activities.DeviceInfoActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateSelectActivity;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.utils.App;
import com.ixvonia.utils.SettingOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Battery, device info and settings, events from the player. */
public class DeviceInfoTest extends AppTestBase {

    private MediaLibActivity library;

    /**
     * Connects with a data file, opens the info screen from the library's button and returns its
     * list.
     */
    private RecyclerView info() throws Exception {
        writeDataFile();
        library = (MediaLibActivity) connect(false);
        library.findViewById(R.id.medialib_ib_device_info).performClick();
        return next(DeviceInfoActivity.class).findViewById(R.id.device_info_list);
    }

    /**
     * Reads the value column of one row.
     */
    private static String value(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void batteryFollowsTheModelsTablesWhileConnected() throws Exception {
        writeDataFile();
        library = (MediaLibActivity) connect(false);
        View level = library.findViewById(R.id.battery_iv_level);
        View charge = library.findViewById(R.id.battery_iv_charge);
        assertEquals(55, App.ConnectedDevice.battery);
        // 55 percent is shown with the battery_50 picture.
        assertEquals(R.drawable.battery_50, shadowOf(level.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, charge.getVisibility());

        // Charging with higher cell readings; the app only sees them when it next asks the player.
        host.player.set("charging", "true");
        host.player.set("battery1", "4000");
        host.player.set("battery2", "4100");
        // Twenty seconds, one at a time, give the app time to ask again and handle the answers.
        advance(20);

        assertTrue(App.ConnectedDevice.batteryCharging);
        // 4000 and 4100 while charging give 72 percent, shown as battery_70 with the charge icon
        // visible.
        assertEquals("charging tables", 72, App.ConnectedDevice.battery);
        assertEquals(R.drawable.battery_70, shadowOf(level.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, charge.getVisibility());
    }

    @Test
    public void deviceInfoShowsThePlayerAndItsSettingsAct() throws Exception {
        RecyclerView list = info();

        assertEquals("HM1K0001", value(list, 0));
        assertEquals("1.06.21", value(list, 1));
        assertEquals("2.1.05", value(list, 3));
        assertEquals("55%", value(list, 4));
        // The sizes are kilobytes divided by 1048576: 41234432 gives 39.32 GB free and 62367744
        // gives 59.48 GB in all.
        assertEquals("39.32 GB / 59.48 GB", value(list, 6));
        // The row's name carries the player's current volume, 15.
        assertEquals("Save volume (15)", ((TextView) row(list, 5).findViewById(R.id.name)).getText().toString());
        assertEquals("No", value(list, 5));

        // Tapping saves the current volume along with the flag, and the row then reads Yes.
        row(list, 5).performClick();
        assertEquals(true, App.Settings.Get("is_save_volume", "false", SettingOption.OptionType.BOOLEAN));
        assertEquals(15, App.Settings.Get("saved_volume", "0", SettingOption.OptionType.INT));
        assertEquals("Yes", value(list, 5));

        // Row 7 opens the update choice.
        row(list, 7).performClick();
        next(MdbUpdateSelectActivity.class);

        // Row 8 clears the saved address, disconnects, closes the library and returns to
        // discovery.
        App.Settings.Update("saved_device", ADDRESS);
        row(list, 8).performClick();
        assertEquals("", App.Settings.Get("saved_device", "", SettingOption.OptionType.STRING));
        assertNull(App.ConnectedDevice);
        assertTrue(library.isFinishing());
        next(DeviceDiscoveryActivity.class);
    }

    @Test
    public void powerOffTurnsThePlayerOffAndReturnsToDiscovery() throws Exception {
        RecyclerView list = info();
        // Row 9 powers off; settle lets the player receive the command, after which it holds 255
        // as its auto power-off value.
        row(list, 9).performClick();
        settle();
        assertEquals(Integer.valueOf(255), host.player.autoPowerOff());
        assertNull(App.ConnectedDevice);
        next(DeviceDiscoveryActivity.class);
    }

    @Test
    public void theVolumeIsStoredAndNoCardDisconnects() throws Exception {
        writeDataFile();
        connect(false);

        // A volume change from the player is stored and marked as changed.
        host.player.sendVolume(25);
        settle();
        assertEquals(25, App.ConnectedDevice.volume);
        assertTrue(App.ConnectedDevice.volumeChanged);

        // The player reports no card: a message is shown, the player is turned off and the app
        // returns to discovery.
        host.player.sendNoCard();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_error_no_tf_card), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(255), host.player.autoPowerOff());
        assertNull(App.ConnectedDevice);
        next(DeviceDiscoveryActivity.class);
    }
}
