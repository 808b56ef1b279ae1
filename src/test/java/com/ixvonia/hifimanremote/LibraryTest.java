/*
 * Checks the media library screens against the card data written before each connect. The tests
 * walk the root folder list, open a folder and an artist, and switch between the artist, album,
 * genre and playlist tabs. They also run keyword searches through a dialog and check the reminder
 * that offers a library update. That reminder depends on whether the card sizes kept with the data
 * match what the player reports. Each test calls writeDataFile before connect, so a library is
 * always present.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.activities.DeviceInfoActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateSelectActivity;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.utils.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Browse and search the library, and the update reminder. */
public class LibraryTest extends AppTestBase {

    /**
     * Reads a row's name text so each assertion compares plain strings.
     */
    static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Reads a row's second line: counts for a folder or artist, such as "1 Folders 2 Tracks", or
     * the artist and album for a track.
     */
    static String info(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.sub_info)).getText().toString();
    }

    @Test
    public void browsesFoldersArtistsAlbumsGenresAndPlaylists() throws Exception {
        writeDataFile();
        MediaLibActivity root = (MediaLibActivity) connect(false);
        RecyclerView list = root.findViewById(R.id.item_list);

        assertEquals("card", ((TextView) root.findViewById(R.id.medialib_tv_title)).getText().toString());
        // The root shows 3 rows: play all first, then the folder Rock, then the loose track at the
        // card root.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Play all", name(list, 0));
        assertEquals("Rock", name(list, 1));
        assertEquals("1 Folders 2 Tracks", info(list, 1));
        assertEquals("01 Intro.flac", name(list, 2));
        assertEquals("Alpha First Light", info(list, 2));

        // Opening a folder starts a new MediaLibActivity. Its back button finishes only that
        // screen, so the root and its list stay in use below.
        row(list, 1).performClick();
        MediaLibActivity rock = next(MediaLibActivity.class);
        RecyclerView rockList = rock.findViewById(R.id.item_list);
        assertEquals("Rock", ((TextView) rock.findViewById(R.id.medialib_tv_title)).getText().toString());
        assertEquals("Live", name(rockList, 1));
        assertEquals("01 Storm.flac", name(rockList, 2));
        assertEquals("02 Calm.ape", name(rockList, 3));
        rock.findViewById(R.id.medialib_ib_back).performClick();
        assertTrue(rock.isFinishing());

        // A tab is switched by opening the type selector and then tapping the tab. The root list
        // view is reused, so its adapter count changes in place.
        root.findViewById(R.id.medialib_bt_type_select).performClick();
        root.findViewById(R.id.medialib_selector_ib_artist).performClick();
        assertEquals("Artists", ((TextView) root.findViewById(R.id.medialib_bt_type_select)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alpha", name(list, 0));
        assertEquals("2 Albums 2 Tracks", info(list, 0));
        // Artist Alpha's screen lists its 2 albums before its 2 tracks, as its "2 Albums 2 Tracks"
        // line says.
        row(list, 0).performClick();
        RecyclerView alpha = next(MediaLibActivity.class).findViewById(R.id.item_list);
        assertEquals("First Light", name(alpha, 0));
        assertEquals("Live Set", name(alpha, 1));
        assertEquals("01 Intro.flac", name(alpha, 2));
        assertEquals("03 Encore.flac", name(alpha, 3));

        // counts[i] belongs to tabs[i]: 3 albums, 2 genres and 1 playlist, seen before anything
        // has been played.
        int[] counts = {3, 2, 1};
        int[] tabs = {R.id.medialib_selector_ib_album, R.id.medialib_selector_ib_genre, R.id.medialib_selector_ib_playlist};
        for (int i = 0; i < tabs.length; i++) {
            root.findViewById(R.id.medialib_bt_type_select).performClick();
            root.findViewById(tabs[i]).performClick();
            assertEquals(counts[i], list.getAdapter().getItemCount());
        }

        root.findViewById(R.id.medialib_ib_device_info).performClick();
        next(DeviceInfoActivity.class);
    }

    /**
     * Taps search, types the keyword into the dialog's EditText and confirms. It then idles the
     * main looper so posted work runs, and returns the results, which open as a new
     * MediaLibActivity.
     */
    private MediaLibActivity search(MediaLibActivity screen, String keyword) {
        screen.findViewById(R.id.medialib_ib_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return next(MediaLibActivity.class);
    }

    @Test
    public void searchListsOnlyMatchingItemsOfTheCurrentList() throws Exception {
        writeDataFile();
        MediaLibActivity root = (MediaLibActivity) connect(false);

        // The mixed-case "sTorm" still finds "01 Storm.flac", a track that sits inside the Rock
        // folder and not among the root rows.
        RecyclerView found = search(root, "sTorm").findViewById(R.id.item_list);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("01 Storm.flac", name(found, 0));

        root.findViewById(R.id.medialib_bt_type_select).performClick();
        root.findViewById(R.id.medialib_selector_ib_album).performClick();
        RecyclerView albums = search(root, "light").findViewById(R.id.item_list);
        assertEquals(1, albums.getAdapter().getItemCount());
        assertEquals("First Light", name(albums, 0));

        // A keyword of spaces only gives back all 3 albums, the same as the full album tab.
        RecyclerView blank = search(root, "  ").findViewById(R.id.item_list);
        assertEquals(3, blank.getAdapter().getItemCount());

        // Row 0 is taken from the root list, which is now on the album tab. That album's screen is
        // then searched twice to show the search still covers albums.
        row(root.findViewById(R.id.item_list), 0).performClick();
        MediaLibActivity album = next(MediaLibActivity.class);
        assertEquals("First Light", name(search(album, "light").findViewById(R.id.item_list), 0));
        assertEquals("a second search on the album's screen still covers albums",
                "First Light", name(search(album, "light").findViewById(R.id.item_list), 0));
    }

    @Test
    public void aChangedCardShowsTheReminderThatOpensTheUpdateChoiceAndCloses() throws Exception {
        writeDataFile();
        MediaLibActivity library = (MediaLibActivity) connect(false);
        LinearLayout reminder = library.findViewById(R.id.medialib_update_reminder_container);
        // On the first connect no sizes are kept, so the reminder has two children. Child 0 opens
        // the update choice and child 1 closes the reminder.
        assertEquals("first sizes differ from none kept", 2, reminder.getChildCount());

        reminder.getChildAt(0).performClick();
        next(MdbUpdateSelectActivity.class);
        reminder.getChildAt(1).performClick();
        // Closing empties the container and marks the connected device to skip the update.
        assertEquals(0, reminder.getChildCount());
        assertTrue(App.ConnectedDevice.skipUpdate);
    }

    @Test
    public void cardSizesKeptWithTheDataDecideTheReminder() throws Exception {
        writeDataFile();
        connect(false);

        // A reconnect with the same card keeps needUpdate false and shows no reminder. Changing
        // the player's capacityKb then turns needUpdate on.
        MediaLibActivity same = (MediaLibActivity) reconnect();
        assertFalse(App.ConnectedDevice.needUpdate);
        assertEquals(0, ((LinearLayout) same.findViewById(R.id.medialib_update_reminder_container)).getChildCount());

        host.player.set("capacityKb", "124735488");
        reconnect();
        assertTrue(App.ConnectedDevice.needUpdate);
    }
}
