/*
 * Builds playlists from the player's add button and from the library rows' more menus. It checks
 * that duplicates are skipped, that user lists can be deleted after a confirm, and that lists come
 * back after a reconnect. Each test first plays all tracks and keeps the library screen in a field
 * for the tab and menu helpers. App.fp.Playlists holds favourites first and the now-playing list
 * second, so a list made here is third.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.hifimanremote.activities.PlayerActivity;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Playlists from the player and from an item's "more" menu, kept across a reconnect. */
public class PlaylistTest extends AppTestBase {

    private MediaLibActivity library;

    /**
     * Writes the data, connects and plays all, so a now-playing list exists before any playlist
     * work starts.
     */
    private PlayerActivity playAll() throws Exception {
        writeDataFile();
        library = (MediaLibActivity) connect(false);
        row(library.findViewById(R.id.item_list), 0).performClick();
        PlayerActivity player = next(PlayerActivity.class);
        settle();
        return player;
    }

    /** Taps a row of the add-to-playlist panel shown in the container; row 0 creates a list. */
    private static void addTo(View container, int row) {
        row(container.findViewById(R.id.playlist_rv_list), row).performClick();
    }

    /**
     * Fills the name dialog opened by row 0 of the panel and confirms it. Idling the looper runs
     * the posted work.
     */
    private static void nameNewPlaylist(String name) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the "more" menu of a library row and taps its option at index. */
    private static void more(RecyclerView list, int position, int option) {
        row(list, position).findViewById(R.id.ib_item_more).performClick();
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        menu.getListView().getAdapter().getView(option, null, menu.getListView()).findViewById(R.id.tv_more_item).performClick();
    }

    /**
     * Switches the library tab by opening the type selector first, because the tab buttons sit
     * inside it.
     */
    private void showTab(int tab) {
        library.findViewById(R.id.medialib_bt_type_select).performClick();
        library.findViewById(tab).performClick();
    }

    @Test
    public void filesAndGroupsGoIntoNewAndExistingPlaylistsOnceAndComeBackAfterAReconnect() throws Exception {
        PlayerActivity player = playAll();
        View popup = player.findViewById(R.id.player_popuplist_container);
        player.findViewById(R.id.player_ib_add2playlist).performClick();
        // Row 0 creates "Mine", which becomes playlist 2 and holds the one playing track.
        addTo(popup, 0);
        nameNewPlaylist("Mine");
        Playlist mine = App.fp.Playlists.get(2);
        assertEquals("Mine", mine.Name);
        assertEquals(1, mine.Files.size());

        player.findViewById(R.id.player_ib_add2playlist).performClick();
        // Row 2 of the panel is Mine. Adding the same playing track again leaves it with 1 file.
        addTo(popup, 2);
        assertEquals("no duplicate", 1, mine.Files.size());

        showTab(R.id.medialib_selector_ib_album);
        RecyclerView list = library.findViewById(R.id.item_list);
        assertEquals("Thunder", ((TextView) row(list, 2).findViewById(R.id.name)).getText().toString());
        // The album Thunder is added twice through option 1 of its more menu. The count goes from
        // 1 to 3, so the second pass adds nothing.
        for (int i = 0; i < 2; i++) {
            more(list, 2, 1);
            addTo(library.findViewById(R.id.medialib_popuplist_container), 2);
        }
        assertEquals(3, mine.Files.size());

        showTab(R.id.medialib_selector_ib_playlist);
        // Opening row 1 of the playlist tab shows 3 items. After a reconnect, Mine is back as
        // playlist 2 with its 3 files.
        row(list, 1).performClick();
        RecyclerView opened = next(MediaLibActivity.class).findViewById(R.id.item_list);
        assertEquals(3, opened.getAdapter().getItemCount());

        reconnect();
        assertEquals("Mine", App.fp.Playlists.get(2).Name);
        assertEquals(3, App.fp.Playlists.get(2).Files.size());
    }

    @Test
    public void aUserPlaylistIsDeletedAfterConfirming() throws Exception {
        playAll();
        RecyclerView list = library.findViewById(R.id.item_list);
        // The Rock folder, library row 1, goes into a new list named "Rock", which gives the
        // playlist tab 3 rows.
        more(list, 1, 1);
        addTo(library.findViewById(R.id.medialib_popuplist_container), 0);
        nameNewPlaylist("Rock");
        showTab(R.id.medialib_selector_ib_playlist);
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 0's menu has a single option, so that list offers no delete.
        row(list, 0).findViewById(R.id.ib_item_more).performClick();
        assertEquals("system lists cannot be deleted", 1,
                shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView().getAdapter().getCount());
        // Option 1 on row 2 asks for a confirmation. Confirming leaves 2 playlists, and that stays
        // so after a reconnect.
        more(list, 2, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, App.fp.Playlists.size());
        assertEquals(2, list.getAdapter().getItemCount());
        reconnect();
        assertEquals(2, App.fp.Playlists.size());
    }

    @Test
    public void aClosedPanelStopsRedrawing() throws Exception {
        // Runs the same redraw check as the queue, this time on the add-to-playlist panel.
        PlayerActivity player = playAll();
        player.findViewById(R.id.player_ib_add2playlist).performClick();
        int[] redraws = redraws(player.findViewById(R.id.playlist_rv_list));
        player.findViewById(R.id.playlist_ib_close).performClick();
        advance(2);
        assertEquals(0, redraws[0]);
    }
}
