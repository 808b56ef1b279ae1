/*
 * Base for the Robolectric screen tests. Before each test it clears the app's static state and the
 * shared data folder, writes a card folder of small track description files, sets the player's
 * properties and starts a Host over them; after each test the host is cleaned up. Helpers then
 * drive the app: connect taps through discovery into the device check, check and next build
 * whichever activity the app started, settle and advance let the player answer, and row, find and
 * redraws inspect views.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.devices.Device;
import com.ixvonia.devices.HM1000;
import com.ixvonia.hifimanremote.activities.DeviceCheckActivity;
import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.ActivityCollector;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import standin.Host;

/**
 * Runs the app under Robolectric with the player stand-in on a small card: three folders, four
 * tracks, two artists, three albums, two genres.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String NAME = "IXVONIA-HM1000";
    protected static final String ADDRESS = "00:1A:7D:DA:71:13";
    protected static final String FLAG = "3A5F00C1D2E4B708";
    /**
     * The name joins ADDRESS without its colons with FLAG, the same value given to the player as
     * cardFlag, so the data file belongs to this player and this card.
     */
    protected static final String DATA_FILE = Consts.DATA_DIR + "001A7DDA7113." + FLAG + ".data.dat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File card;
    protected Properties props = new Properties();
    protected Host host;

    @Before
    public void startHost() throws Exception {
        // These statics live for the whole app, so each test starts with nothing connected, an
        // empty now-playing list, no open screens and no data files left by an earlier test.
        App.ConnectedDevice = null;
        App.fp = null;
        App.PlayingList = new Playlist();
        App.powerOnResume = false;
        ActivityCollector.sActivities.clear();
        Device.isTestingOk = false;
        deleteTree(new File(Consts.DATA_DIR));

        // Created under the TemporaryFolder rule, so it is removed after each test.
        card = tmp.newFolder("card");
        // Folders card, Rock and Rock/Live hold one, two and one tracks; track creates each folder
        // it writes into.
        track(card, "01 Intro.flac", "Intro", "Alpha", "First Light", "Jazz", 95, 44100, 16, 1411200);
        File rock = new File(card, "Rock");
        track(rock, "01 Storm.flac", "Storm", "Beta", "Thunder", "Rock", 200, 96000, 24, 4608000);
        track(rock, "02 Calm.ape", "Calm", "Beta", "Thunder", "Rock", 180, 44100, 16, 900000);
        track(new File(rock, "Live"), "03 Encore.flac", "Encore", "Alpha", "Live Set", "Rock", 240, 48000, 24, 2304000);

        // The device-check tests expect these values back: serial, both firmware versions,
        // battery1, cardFlag and the two sizes in kilobytes.
        props.setProperty("serial", "HM1K0001");
        props.setProperty("firmware", "1.06.21");
        props.setProperty("btVersion", "2.1.05");
        props.setProperty("battery1", "3750");
        props.setProperty("battery2", "3900");
        props.setProperty("chargeable", "true");
        props.setProperty("charging", "false");
        props.setProperty("cardFlag", FLAG);
        props.setProperty("capacityKb", "62367744");
        props.setProperty("freeKb", "41234432");
        props.setProperty("minDelayMs", "15");
        props.setProperty("volume", "15");
        // Started only after every property is set, so the player answers with these values from
        // the start.
        host = Host.start(NAME, ADDRESS, card, props);
    }

    @After
    public void stopHost() {
        host.cleanup();
    }

    /**
     * Writes a key=value text description of a track, not audio; each entry ends in a newline.
     */
    static void track(File folder, String file, String title, String artist, String album, String genre,
                      int seconds, int rate, int bits, int bitrate) throws IOException {
        folder.mkdirs();
        String text = "title=" + title + "\nartist=" + artist + "\nalbum=" + album + "\ngenre=" + genre
                + "\nyear=2021\nseconds=" + seconds + "\nrate=" + rate + "\nbits=" + bits + "\nbitrate=" + bitrate + "\n";
        Files.write(new File(folder, file).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty folder; listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The data file a finished update leaves for this player and card. */
    protected void writeDataFile() throws IOException {
        // Recreates DATA_DIR, which startHost deleted, before the file is written into it.
        App.checkPath();
        Files.write(new File(DATA_FILE).toPath(), Host.dataFile(card));
    }

    /** Lets the player answer and the app handle every answer. */
    protected void settle() throws Exception {
        host.settle();
    }

    /** Moves the clock a second at a time, letting the player answer in between. */
    protected void advance(int seconds) throws Exception {
        // One-second steps with a settle after each let anything the app schedules during the span
        // get its answer handled before the clock moves on.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Creates the next started activity of this class, skipping the ones started before it. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so started activities of other
        // classes are skipped and cannot be found by a later call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                // setup drives the activity through create, start and resume, as the app would.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Picks the player on the discovery screen and connects, through the device check. */
    protected Activity connect(boolean autoConnect) throws Exception {
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
        // Row 0 is the paired player the host provides; choosing it enables the connect button.
        row(discovery.findViewById(R.id.rv_device_list), 0).performClick();
        if (autoConnect) {
            // Ticked before connecting, so the choice is in place when the connection is made.
            discovery.findViewById(R.id.cb_autoconnect).performClick();
        }
        ((Button) discovery.findViewById(R.id.bt_connect_br_edr)).performClick();
        return check();
    }

    /** Runs the device check that was started and returns the screen it opens. */
    protected Activity check() throws Exception {
        // The check runs against the player during settle; the next started intent then names the
        // screen it chose, which is built by class name.
        next(DeviceCheckActivity.class);
        settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the device check opened no screen", intent);
        return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Disconnects keeping the saved player, then connects again through the device check. */
    protected MediaLibActivity reconnect() throws Exception {
        // The host link is restored and a fresh HM1000 over host.device becomes the connected
        // device before the check screen is built directly, without going through discovery.
        App.ConnectedDevice.Disconnect(RuntimeEnvironment.getApplication(), true);
        host.player.relink();
        App.ConnectedDevice = new HM1000(host.device);
        Robolectric.buildActivity(DeviceCheckActivity.class).setup();
        settle();
        return next(MediaLibActivity.class);
    }

    /** The view of a list row, after laying the list out. */
    protected static View row(View list, int position) {
        RecyclerView rv = (RecyclerView) list;
        // An exact 1080 by 10000 layout makes the RecyclerView bind enough rows; a row not laid
        // out has no view holder and fails the assertion.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Counts the times a list's adapter tells it to redraw, from now on. */
    protected static int[] redraws(View list) {
        // A one-element array lets the anonymous observer increment the count; only onChanged is
        // counted, not item-range notifications.
        final int[] count = {0};
        ((RecyclerView) list).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count[0]++;
            }
        });
        return count;
    }

    /** The first view of this type below root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Preorder search: the root itself is checked first, then each child in order; null when
        // nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
