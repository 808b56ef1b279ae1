/*
 * Tests the path from the discovery screen through the device check. They cover which devices are
 * listed, that a nameless paired device is skipped, that a swipe refresh ends with the scan, that
 * auto-connect reuses the saved player, what the check reads from the player and which screen it
 * opens with and without a data file, what a failed link does, and that one frame from the player
 * is handled once while two screens are open.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvonia.devices.HM1000;
import com.ixvonia.hifimanremote.activities.DeviceCheckActivity;
import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.hifimanremote.activities.DeviceInfoActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateSelectActivity;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.utils.App;
import com.ixvonia.utils.SettingOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Pick a player, connect and check it. */
public class DeviceConnectTest extends AppTestBase {

    @Test
    public void listsPairedAndFoundPlayersAndConnectsTheChosenOne() throws Exception {
        // The screen is built first so its receiver exists when the found-device broadcasts are
        // sent.
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice found = adapter.getRemoteDevice("00:1A:7D:DA:71:14");
        shadowOf(found).setName("IXVONIA-HM901R");
        shadowOf(found).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice other = adapter.getRemoteDevice("00:1A:7D:DA:71:15");
        shadowOf(other).setName("Headphones");
        // Both devices are broadcast, but only the model-named one is expected in the list, giving
        // two rows with the paired player.
        for (BluetoothDevice device : new BluetoothDevice[]{found, other}) {
            discovery.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Idling the main looper delivers the broadcasts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = discovery.findViewById(R.id.rv_device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(NAME, ((TextView) row(list, 0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) row(list, 0).findViewById(R.id.tv_device_address)).getText().toString());
        // The found device's row shows the hm901r picture, chosen from its advertised name.
        assertEquals(R.drawable.hm901r, shadowOf(((android.widget.ImageView) row(list, 1).findViewById(R.id.iv_device_main)).getDrawable()).getCreatedFromResId());
        // Connecting stays disabled until a row is chosen.
        assertFalse(discovery.findViewById(R.id.bt_connect_br_edr).isEnabled());

        row(list, 0).performClick();
        assertTrue(discovery.findViewById(R.id.bt_connect_br_edr).isEnabled());
        discovery.findViewById(R.id.bt_connect_br_edr).performClick();

        // Pressing connect sets the connected device at once and starts the check screen.
        assertTrue(App.ConnectedDevice instanceof HM1000);
        next(DeviceCheckActivity.class);
    }

    @Test
    public void aNamelessPairedDeviceIsSkippedAndASwipeDuringTheScanEndsWithIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice nameless = adapter.getRemoteDevice("00:1A:7D:DA:71:16");
        // Bonded with a classic type but no name, so only the name is missing.
        shadowOf(nameless).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(nameless);
        shadowOf(adapter).setBondedDevices(bonded);
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
        // Only the host's player is listed; the nameless device adds no row.
        assertEquals(1, ((RecyclerView) discovery.findViewById(R.id.rv_device_list)).getAdapter().getItemCount());

        SwipeRefreshLayout refresh = discovery.findViewById(R.id.refresh_layout);
        // The refresh listener is a private field, read by reflection to start a refresh as a
        // swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(adapter.isDiscovering());
        // Ten seconds of main-looper time pass, after which the indicator is expected to be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void autoConnectGoesStraightToTheSavedPlayer() throws Exception {
        writeDataFile();
        // Connecting with the box ticked stores the player's address under saved_device.
        connect(true);
        assertEquals(ADDRESS, App.Settings.Get("saved_device", "", SettingOption.OptionType.STRING));
        // Cleared so that the next discovery screen has to connect on its own.
        App.ConnectedDevice = null;

        // No row is chosen here; building the screen alone connects to the saved address.
        Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup();
        assertEquals(ADDRESS, App.ConnectedDevice.btDevice.getAddress());
        next(DeviceCheckActivity.class);
    }

    @Test
    public void checkReadsThePlayerRestoresTheVolumeAndOpensTheLibrary() throws Exception {
        writeDataFile();
        // Settings are stored as strings, so the saved volume is "20".
        App.Settings.Update("is_save_volume", "true");
        App.Settings.Update("saved_volume", "20");

        Activity opened = connect(false);

        assertTrue(opened instanceof MediaLibActivity);
        // These values come from the host's properties, each read during the check.
        assertEquals("HM1K0001", App.ConnectedDevice.SN);
        assertEquals("1.06.21", App.ConnectedDevice.firmwareVersion);
        assertEquals("2.1.05", App.ConnectedDevice.btFirmwareVersion);
        assertEquals(FLAG, App.ConnectedDevice.TF_FLAG);
        assertEquals(62367744L, App.ConnectedDevice.TF_Capacity);
        assertEquals(41234432L, App.ConnectedDevice.TF_Available);
        assertEquals(3750, App.ConnectedDevice.battery_1);
        // battery1 3750 gives 55 percent through the model's tables.
        assertEquals(55, App.ConnectedDevice.battery);
        // 20 is the saved volume, not the player's 15, so the check sent the stored level to the
        // player.
        assertEquals(20, App.ConnectedDevice.volume);
        assertTrue(host.player.codes().contains(24));
        // Four tracks and three folders, matching the card written in the test base.
        assertEquals(4, App.fp.FileList.size());
        assertEquals("Tracks and folders of the card", 3, App.fp.DirList.size());
    }

    @Test
    public void checkWithoutDataOpensTheUpdateChoice() throws Exception {
        // No data file was written, so the check opens the update choice instead of the library.
        assertTrue(connect(false) instanceof MdbUpdateSelectActivity);
        assertEquals(0, App.fp.FileList.size());
        // The provider exists with no tracks and a single playlist.
        assertEquals(1, App.fp.Playlists.size());
    }

    @Test
    public void aFailingLinkSaysSoAndReturnsToDiscovery() throws Exception {
        // The player will refuse the link while a player address is saved.
        host.player.failConnect();
        App.Settings.Update("saved_device", ADDRESS);
        App.ConnectedDevice = new HM1000(host.device);
        Robolectric.buildActivity(DeviceCheckActivity.class).setup();
        settle();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_connect_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the device is dropped, the saved address cleared and discovery shown
        // again.
        assertNull(App.ConnectedDevice);
        assertEquals("", App.Settings.Get("saved_device", "", SettingOption.OptionType.STRING));
        next(DeviceDiscoveryActivity.class);
    }

    @Test
    public void aFrameFromThePlayerIsHandledOnceWithTwoScreensOpen() throws Exception {
        writeDataFile();
        // Two screens are then open: the library and the device info screen.
        MediaLibActivity library = (MediaLibActivity) connect(false);
        library.findViewById(R.id.medialib_ib_device_info).performClick();
        next(DeviceInfoActivity.class);
        // The queue holds the four card tracks, starting at the first.
        App.PlayingList.Files.addAll(App.fp.FileList);
        App.PlayingList.Position = 0;

        // One "next" frame from the player; a position of 1 rather than 2 shows it was handled
        // once, not once per open screen.
        host.player.sendNext();
        settle();

        assertEquals(1, App.PlayingList.Position);
    }
}
