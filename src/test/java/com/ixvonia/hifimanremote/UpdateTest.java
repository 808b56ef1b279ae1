/*
 * Runs each way of updating the library from the update choice: wireless transfer, the speed test
 * that picks a wireless delay, manual import from an incoming folder, a USB drive, and a download
 * from a PC tool found by scanning a code. A successful path ends with the data file written and
 * the library reloaded with 4 files in 3 folders. A failed path shows an error, or returns to the
 * choice, and keeps the old data. Tests set the "libaums.drive" property or start a server as
 * needed, and @After clears both.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.activities.DownloadActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateSelectActivity;
import com.ixvonia.hifimanremote.activities.ScanActivity;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.SettingOption;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import standin.Host;
import standin.PcToolServer;

/** The library updates, from the update choice. */
public class UpdateTest extends AppTestBase {
    private PcToolServer server;

    /**
     * Clears the drive property so a later test does not read this test's drive folder.
     */
    @After
    public void stopServerAndDrive() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("libaums.drive");
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps an update choice and returns the update screen it opens, once the player answered. */
    private MdbUpdateActivity update(int button) throws Exception {
        ((MdbUpdateSelectActivity) connect(false)).findViewById(button).performClick();
        // The update screen opens on the tap; settle lets the player answer before it is returned.
        MdbUpdateActivity screen = next(MdbUpdateActivity.class);
        settle();
        return screen;
    }

    /**
     * Shared success check: the data file exists, and the reloaded library has 4 files, 3 folders
     * and "01 Intro.flac" first.
     */
    private void assertLibraryReloaded() throws Exception {
        assertTrue(new File(DATA_FILE).exists());
        assertEquals(4, App.fp.FileList.size());
        assertEquals(3, App.fp.DirList.size());
        assertEquals("01 Intro.flac", App.fp.FileList.get(0).Name);
    }

    @Test
    public void wirelessUpdateShowsCountsAndTimeAndReloadsTheLibrary() throws Exception {
        // The stored 40 ms delay reaches the player, which the later wirelessDelay assertion
        // confirms.
        App.Settings.Update("wireless_speed", "40");
        ((MdbUpdateSelectActivity) connect(false)).findViewById(R.id.mdb_update_selete_btn_wireless).performClick();
        MdbUpdateActivity screen = next(MdbUpdateActivity.class);
        // The player sends a package every 40 ms, so the first poll sees the transfer running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String elapsed = text(screen, R.id.mdb_update_elapsed_time);
        // Elapsed time shows minutes, then seconds with two digits, such as "0:01".
        assertTrue("elapsed time shown: \"" + elapsed + "\"", elapsed.matches("Elapsed time: \\d+:\\d\\d"));
        settle();
        advance(2);

        assertEquals(Integer.valueOf(40), host.player.wirelessDelay());
        assertEquals("3 folders, 4 files", text(screen, R.id.mdb_update_status));
        // The written data file must match Host.dataFile(card) byte for byte.
        assertArrayEquals(Host.dataFile(card), Files.readAllBytes(new File(DATA_FILE).toPath()));
        assertLibraryReloaded();
    }

    @Test
    public void wirelessUpdateThatLosesPackagesSaysSoAndWritesNoData() throws Exception {
        // At 5 ms the transfer loses packages, so the screen shows the error title and no data
        // file is written.
        App.Settings.Update("wireless_speed", "5");
        MdbUpdateActivity screen = update(R.id.mdb_update_selete_btn_wireless);
        advance(2);
        assertEquals(screen.getString(R.string.mdb_updating_error_title), text(screen, R.id.mdb_update_title));
        assertFalse(new File(DATA_FILE).exists());
    }

    private MdbUpdateSelectActivity speedTest() throws Exception {
        return speedTest((MdbUpdateSelectActivity) connect(false));
    }

    /** Runs the speed test on the update choice until it ends, half a second at a time. */
    private MdbUpdateSelectActivity speedTest(MdbUpdateSelectActivity choice) throws Exception {
        // The loop stops once the tip ends in "...OK\n" or shows the failure text. It allows at
        // most 40 rounds of 500 ms, which is 20 s of looper time.
        choice.findViewById(R.id.mdb_update_btn_run_test).performClick();
        String failed = choice.getString(R.string.msg_speed_test_failed);
        for (int i = 0; i < 40 && !text(choice, R.id.tv_test_tip).endsWith("...OK\n")
                && !text(choice, R.id.tv_test_tip).equals(failed); i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return choice;
    }

    @Test
    public void speedTestKeepsTheFirstDelayThatPasses() throws Exception {
        MdbUpdateSelectActivity choice = speedTest();

        // Delays step up by 5 ms from 5 ms. The first one that passes, 15, is kept on screen, in
        // settings and on the device.
        assertEquals("Testing Speed [5ms]\t ...Failed\nTesting Speed [10ms]\t ...Failed\nTesting Speed [15ms]\t ...OK\n",
                text(choice, R.id.tv_test_tip));
        assertEquals("Wireless delay: 15 ms", text(choice, R.id.tv_wireless_speed));
        assertEquals(15, App.Settings.Get("wireless_speed", "100", SettingOption.OptionType.INT));
        assertEquals(15, App.ConnectedDevice.wireLessDelay);
    }

    @Test
    public void speedTestWithEveryDelayFailingSaysSo() throws Exception {
        // A player minimum of 100 ms makes every delay from 5 to 40 fail. Each of the 8 tries is
        // seen as one code 42.
        host.player.set("minDelayMs", "100");
        MdbUpdateSelectActivity choice = speedTest();

        assertEquals(choice.getString(R.string.msg_speed_test_failed), text(choice, R.id.tv_test_tip));
        assertEquals("5, 10, ... 40 ms tried", 8, Collections.frequency(host.player.codes(), 42));

        // After the minimum drops to 15, a rerun on the same screen starts again from 5 ms.
        host.player.set("minDelayMs", "15");
        assertEquals("a second run starts again at 5 ms",
                "Testing Speed [5ms]\t ...Failed\nTesting Speed [10ms]\t ...Failed\nTesting Speed [15ms]\t ...OK\n",
                text(speedTest(choice), R.id.tv_test_tip));
    }

    @Test
    public void theUpdateScreensWithoutAPlayerDoNothing() throws Exception {
        // These screens are built without connect. Tapping their buttons and starting an update
        // screen must open no activity.
        MdbUpdateSelectActivity choice = Robolectric.buildActivity(MdbUpdateSelectActivity.class).setup().get();
        choice.findViewById(R.id.mdb_update_btn_run_test).performClick();
        choice.findViewById(R.id.mdb_update_selete_btn_wireless).performClick();
        Robolectric.buildActivity(MdbUpdateActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void manualUpdateImportsTheFilePutIntoTheIncomingFolder() throws Exception {
        MdbUpdateActivity screen = update(R.id.mdb_update_selete_btn_manual);
        // The manual path first shows its done title. A file copied into INCOMING_DIR is imported
        // within a second and then removed.
        advance(1);
        assertEquals(screen.getString(R.string.mdb_updating_manual_done_title), text(screen, R.id.mdb_update_title));

        File incoming = new File(Consts.INCOMING_DIR + "IXVONIA0.DAT");
        Files.copy(new File(card, "IXVONIA0.DAT").toPath(), incoming.toPath());
        advance(1);

        assertFalse(incoming.exists());
        assertLibraryReloaded();
    }

    @Test
    public void leavingTheManualUpdateStopsItsPollAndItsUsbReceiver() throws Exception {
        ((MdbUpdateSelectActivity) connect(false)).findViewById(R.id.mdb_update_selete_btn_manual).performClick();
        // The screen is built from the captured intent so its lifecycle can be driven step by
        // step.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MdbUpdateActivity> screen = Robolectric.buildActivity(MdbUpdateActivity.class, intent).setup();
        settle();
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // Pause then resume keeps the receiver count the same. Destroying the screen removes two
        // receivers.
        screen.pause().resume();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        screen.pause().stop().destroy();
        assertEquals(receivers - 2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        File incoming = new File(Consts.INCOMING_DIR + "IXVONIA0.DAT");
        Files.copy(new File(card, "IXVONIA0.DAT").toPath(), incoming.toPath());
        // A file dropped in after destroy is still there two seconds later, so the poll has
        // stopped.
        advance(2);
        assertTrue("no import after the screen is gone", incoming.exists());
    }

    /** A USB device with one mass-storage interface (SCSI, bulk-only). */
    private static UsbDevice usbDrive() {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        // The serial reader returns the same serial the builder was given.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "SanDisk", "Cruzer", "1.00",
                new UsbConfiguration[]{config}, "4C530001", false, false, false, false, false).build(new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return "4C530001";
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    private static void attachDrive(Activity screen) {
        UsbDevice drive = usbDrive();
        // The drive is registered with permission granted, then the attach broadcast is sent and
        // handled.
        shadowOf((UsbManager) screen.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(drive, true);
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, drive));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbDriveUpdateCopiesTheDrivesFile() throws Exception {
        // The card folder serves as the drive's content.
        System.setProperty("libaums.drive", card.getPath());
        MdbUpdateActivity screen = update(R.id.mdb_update_selete_btn_otg);
        advance(1);
        assertEquals(screen.getString(R.string.mdb_updating_otg_done_title), text(screen, R.id.mdb_update_title));

        attachDrive(screen);

        assertArrayEquals(Files.readAllBytes(new File(card, "IXVONIA0.DAT").toPath()), Files.readAllBytes(new File(DATA_FILE).toPath()));
        assertLibraryReloaded();
    }

    @Test
    public void aFailedCopyFromTheUsbDriveKeepsTheOldData() throws Exception {
        File drive = tmp.newFolder("drive");
        // A directory with the data file's name makes the copy fail, so the 3 bytes written
        // beforehand must remain.
        new File(drive, "IXVONIA0.DAT").mkdir();
        System.setProperty("libaums.drive", drive.getPath());
        MdbUpdateActivity screen = update(R.id.mdb_update_selete_btn_otg);
        Files.write(new File(DATA_FILE).toPath(), new byte[]{1, 2, 3});

        attachDrive(screen);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(DATA_FILE).toPath()));
    }

    /** Scans the PC tool's code; the download screen it opens starts the download. */
    private DownloadActivity scan(boolean corrupt) throws Exception {
        // The server serves the card's data. The corrupt flag makes the transfer fail the hash
        // check.
        server = new PcToolServer(card);
        server.setCorruptTransfer(corrupt);
        ((MdbUpdateSelectActivity) connect(false)).findViewById(R.id.mdb_update_selete_btn_pc).performClick();
        ScanActivity scan = next(ScanActivity.class);
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The scan result handed back to ScanActivity carries the server's info URL as
        // SCAN_RESULT.
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", server.infoUrl()));

        // While the info reply is held, the download screen must already be open with no answer
        // given. Releasing the reply lets the download start.
        server.holdInfo();
        DownloadActivity download = next(DownloadActivity.class);
        assertFalse("the screen waits on the info on the main thread", server.infoAnswered());
        server.releaseInfo();
        return download;
    }

    /** Scans the PC tool's code, then waits until its file is downloaded and handled. */
    private DownloadActivity download(boolean corrupt) throws Exception {
        DownloadActivity download = scan(corrupt);
        // the file is complete once its last chunk is written, before its last progress message
        File file = new File(Consts.INCOMING_DIR + "IXVONIA0.DAT");
        // The download runs off the main looper, so the loop waits in real time, up to 20 s in 10
        // ms steps, until the file reaches its full size. It then idles the looper to handle the
        // result.
        int size = server.data().length;
        long deadline = System.currentTimeMillis() + 20000;
        while (file.length() != size && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return download;
    }

    @Test
    public void pcUpdateDownloadsChecksAndImportsTheFile() throws Exception {
        DownloadActivity download = download(false);
        int size = server.data().length;

        // The status reads "size / size bytes". The file then goes through the manual import and
        // reloads the library.
        assertEquals(size + " / " + size + " bytes", text(download, R.id.tvDownloadStatus));
        next(MdbUpdateActivity.class);
        assertEquals(Device.UpdateType.Manual, App.ConnectedDevice.mdbUpdateType);
        assertArrayEquals(server.data(), Files.readAllBytes(new File(DATA_FILE).toPath()));
        assertLibraryReloaded();
    }

    @Test
    public void pcUpdateWithAWrongHashSaysSoAndReturnsToTheChoice() throws Exception {
        DownloadActivity download = download(true);

        // A failed hash gives the download-failed toast, finishes the screen and returns to the
        // update choice.
        assertEquals(download.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(download.isFinishing());
        next(MdbUpdateSelectActivity.class);
    }

    @Test
    public void pcUpdateThatCannotWriteItsFileSaysSoAndReturnsToTheChoice() throws Exception {
        // A directory at the incoming file's path makes the write fail. The loop waits up to 500 ×
        // 10 ms for the screen to finish.
        new File(Consts.INCOMING_DIR + "IXVONIA0.DAT").mkdirs();
        DownloadActivity download = scan(false);
        for (int i = 0; i < 500 && !download.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(download.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        next(MdbUpdateSelectActivity.class);
    }
}
