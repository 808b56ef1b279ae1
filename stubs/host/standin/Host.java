/*
 * The host's part of a Robolectric run, a stand-in for the phone's Bluetooth side, shared by
 * AppStart and the tests: Bluetooth on, one paired classic device, the player stand-in at the far
 * end of its socket, and bindService answered with the GAIA service (GAIABREDRService).
 * Call start() inside a running Robolectric test; one player per test (Robolectric has one
 * static Bluetooth socket).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Host {
    public final BluetoothDevice device;
    public final PlayerDevice player;
    public final GAIABREDRService service;

    private Host(BluetoothDevice device, PlayerDevice player, GAIABREDRService service) {
        this.device = device;
        this.player = player;
        this.service = service;
    }

    public static Host start(String name, String address, File card, Properties props) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        PlayerDevice player = new PlayerDevice(device, card, props);

        GAIABREDRService service = Robolectric.buildService(GAIABREDRService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GAIABREDRService.class), binder);
        return new Host(device, player, service);
    }

    /** The card's database in the data-file layout, as a finished update leaves it. */
    public static byte[] dataFile(File card) throws IOException {
        return CardModel.read(card).dataFile();
    }

    /** Player properties from a file of key=value lines. */
    public static Properties properties(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Runs the main looper until the link has been quiet for a while: everything the app sent was
     * answered, and every answer was read by the app's service thread and handled on the main
     * looper. Does not move the clock.
     */
    public void settle() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = player.idle() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the player's thread; the app then reads the end of its stream. */
    public void cleanup() {
        player.stop();
    }
}
