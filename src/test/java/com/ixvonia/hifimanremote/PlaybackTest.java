/*
 * Drives playback from the library, the player screen, the player's own events, the playing queue
 * and the notification. Each test checks the results through App.PlayingList, App.fp.Playlists and
 * the player's state on host. Starting playback replaces the now-playing list, which is stored
 * next to the data file. Most steps call settle after an action so the player's answer arrives
 * before the assertion. advance moves time forward so periodic refreshes and play ends happen.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.hifimanremote.activities.PlayerActivity;
import com.ixvonia.utils.App;
import com.ixvonia.utils.NotificationUtil;
import com.ixvonia.utils.SettingOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Start and control playback, favourites, the playing queue, the notification. */
public class PlaybackTest extends AppTestBase {

    /**
     * Set by library() to the screen its connect opened.
     */
    private MediaLibActivity library;

    /**
     * Writes the card data and connects. Every test that needs the library goes through this once.
     */
    private MediaLibActivity library() throws Exception {
        writeDataFile();
        library = (MediaLibActivity) connect(false);
        return library;
    }

    /** Taps "play all" on the card root and opens the player. */
    private PlayerActivity playAll() throws Exception {
        // Row 0 of the root is play all, which queues all 4 tracks. settle lets the player answer
        // before the screen is checked.
        row(library().findViewById(R.id.item_list), 0).performClick();
        PlayerActivity player = next(PlayerActivity.class);
        settle();
        return player;
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Title of the current file in App.PlayingList, compared after each skip.
     */
    private String playingTitle() {
        return App.PlayingList.GetPlayingFile().Title;
    }

    @Test
    public void playbackStartsFromAFileThePlayAllRowAndTheMoreMenu() throws Exception {
        RecyclerView list = library().findViewById(R.id.item_list);

        // Row 2 is the loose track "01 Intro.flac". Tapping it plays a one-file list, registers
        // that list as now playing in App.fp.Playlists and writes the playlists JSON.
        row(list, 2).performClick();
        next(PlayerActivity.class);
        settle();
        assertEquals(1, App.PlayingList.Files.size());
        assertEquals("Intro", playingTitle());
        assertTrue(host.player.isPlaying());
        assertTrue(App.fp.Playlists.contains(App.PlayingList));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tag_sys_nowplaying), App.PlayingList.Name);
        // The JSON path comes from DATA_FILE with its ".data.dat" suffix swapped for
        // ".playlists.json".
        assertTrue(new File(DATA_FILE.replace(".data.dat", ".playlists.json")).exists());

        row(list, 0).performClick();
        next(PlayerActivity.class);
        assertEquals(4, App.PlayingList.Files.size());

        // Row 1 is the Rock folder. Option 0 of its more menu is play all, which queues its 3
        // tracks starting with Storm.
        row(list, 1).findViewById(R.id.ib_item_more).performClick();
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        View playAll = menu.getListView().getAdapter().getView(0, null, menu.getListView());
        playAll.findViewById(R.id.tv_more_item).performClick();
        next(PlayerActivity.class);
        settle();
        assertEquals(3, App.PlayingList.Files.size());
        assertEquals("Storm", playingTitle());
        // Three starts still leave only two playlists, so each start replaces the now-playing list
        // instead of adding one.
        assertEquals("favourites and one now-playing list", 2, App.fp.Playlists.size());
    }

    @Test
    public void thePlayerScreenControlsPlayback() throws Exception {
        PlayerActivity player = playAll();
        // Three seconds of refreshes fill the screen, and a play time of at least 2 shows elapsed
        // time is being counted.
        advance(3);

        assertEquals("Intro", text(player, R.id.player_tv_title));
        assertEquals("Alpha  -  First Light", text(player, R.id.player_tv_subtitle));
        assertEquals("1 / 4", text(player, R.id.player_tv_listposition));
        assertEquals("FLAC  |  44.1kHz  |  16bit  |  1411kbps", text(player, R.id.player_tv_extrainfo));
        assertEquals("1:35", text(player, R.id.player_tv_total));
        assertTrue(App.PlayingList.PlayingFilePlayTime >= 2);

        player.findViewById(R.id.player_ib_playpause).performClick();
        settle();
        assertFalse(host.player.isPlaying());
        player.findViewById(R.id.player_ib_playpause).performClick();
        settle();
        assertTrue(host.player.isPlaying());

        // A seek is made by setting the progress and calling the stop-tracking callback directly,
        // as the end of a drag would.
        SeekBar bar = player.findViewById(R.id.player_sb_main);
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        advance(2);
        assertTrue(App.PlayingList.PlayingFilePlayTime >= 60);

        // One tap on shuffle sets the mode to One, which is stored as 2 under "play_mode".
        player.findViewById(R.id.player_ib_shuffle).performClick();
        assertEquals(App.PlayMode.One, App.playMode);
        assertEquals(2, App.Settings.Get("play_mode", "1", SettingOption.OptionType.INT));
        // Even in repeat-one, a user skip moves on to the next track.
        player.findViewById(R.id.player_ib_playnext).performClick();
        settle();
        assertEquals("a user skip leaves repeat-one", "Storm", playingTitle());
        player.findViewById(R.id.player_ib_playnext).performClick();
        settle();
        assertEquals("Calm", playingTitle());
        // Records where the last code 4 appears in the codes the player received. After seeking in
        // the APE track "Calm", that index must not change, so no new code 4 was sent.
        int seeks = host.player.codes().lastIndexOf(4);
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
        assertEquals("no seek in APE", seeks, host.player.codes().lastIndexOf(4));
        player.findViewById(R.id.player_ib_playprev).performClick();
        settle();
        assertEquals("Storm", playingTitle());

        // The auto power off button sends 1 to the player.
        player.findViewById(R.id.player_ib_autopoweroff).performClick();
        settle();
        assertEquals(Integer.valueOf(1), host.player.autoPowerOff());
    }

    @Test
    public void thePlayersOwnNextPreviousPlayEndAndErrorMoveOn() throws Exception {
        playAll();

        // Next and previous sent by the player itself move the queue the same way the app's
        // buttons do.
        host.player.sendNext();
        settle();
        assertEquals("Storm", playingTitle());
        host.player.sendPrevious();
        settle();
        assertEquals("Intro", playingTitle());

        // 100 seconds passes Intro's length of 1:35 (95 s), so the play end moves on to Storm.
        advance(100);
        assertEquals("the play end moves on", "Storm", playingTitle());

        // A play error shows the error toast, and within 3 seconds the queue moves on from Storm
        // to Calm.
        host.player.sendPlayError();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_playback_error), ShadowToast.getTextOfLatestToast());
        advance(3);
        assertEquals("Calm", playingTitle());
    }

    @Test
    public void afterATrackChangeTheOpenPlayerStillWaitsThreeRefreshesAfterASeek() throws Exception {
        PlayerActivity player = playAll();
        host.player.sendNext();
        settle();
        advance(1);
        assertEquals("Storm", text(player, R.id.player_tv_title));

        SeekBar bar = player.findViewById(R.id.player_sb_main);
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // 1500 ms gives up to three refreshes at one per 500 ms, and the seeking flag must still
        // be set afterwards, even after the track changed first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("one refresh every 500 ms", App.ConnectedDevice.seeking);
    }

    @Test
    public void thePlayerOpensAndRefreshesWithNoPlayingFile() throws Exception {
        library();
        // Builds the player screen with nothing playing and lets one refresh run. The test passes
        // if nothing throws.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        advance(1);
    }

    @Test
    public void favouritesFollowTheFavButton() throws Exception {
        PlayerActivity player = playAll();
        View fav = player.findViewById(R.id.player_ib_fav);

        // The first tap adds the playing track to playlist 0 and shows the "on" icon. The second
        // tap removes it again and shows the "off" icon.
        fav.performClick();
        assertTrue(App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()));
        assertEquals(R.drawable.player_btn_fav_on, shadowOf(fav.getBackground()).getCreatedFromResId());
        assertTrue(new File(DATA_FILE.replace(".data.dat", ".playlists.json")).exists());

        fav.performClick();
        assertEquals(0, App.fp.Playlists.get(0).Files.size());
        assertEquals(R.drawable.player_btn_fav_off, shadowOf(fav.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theQueueMarksPlaysAndDeletesRows() throws Exception {
        PlayerActivity player = playAll();
        player.findViewById(R.id.player_ib_playlist).performClick();
        RecyclerView queue = ((LinearLayout) player.findViewById(R.id.player_popuplist_container)).findViewById(R.id.playlist_rv_list);

        assertEquals(4, queue.getAdapter().getItemCount());
        // Row 0 is the playing track Intro and hides its delete button. Row 1 shows its delete
        // button.
        assertEquals(View.INVISIBLE, row(queue, 0).findViewById(R.id.ib_delete).getVisibility());
        assertEquals(View.VISIBLE, row(queue, 1).findViewById(R.id.ib_delete).getVisibility());

        row(queue, 2).performClick();
        settle();
        assertEquals("Calm", playingTitle());
        assertTrue(host.player.isPlaying());

        // Deleting row 0, which sits ahead of the playing track, leaves 3 files and moves Position
        // from 2 to 1, so Calm keeps playing.
        row(queue, 0).findViewById(R.id.ib_delete).performClick();
        assertEquals(3, App.PlayingList.Files.size());
        assertEquals(1, App.PlayingList.Position);
        assertEquals("Calm", playingTitle());
        assertEquals("the rows follow at once", "Storm", ((TextView) row(queue, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aClosedQueueStopsRedrawing() throws Exception {
        PlayerActivity player = playAll();
        player.findViewById(R.id.player_ib_playlist).performClick();
        // The counter from redraws must stay at 0 for two seconds after the queue is closed.
        int[] redraws = redraws(player.findViewById(R.id.playlist_rv_list));
        player.findViewById(R.id.playlist_ib_close).performClick();
        advance(2);
        assertEquals(0, redraws[0]);
    }

    @Test
    public void theMiniPlayerIgnoresTapsOnceThePlayerIsGone() throws Exception {
        playAll();
        // After a reconnect, the no-card message clears App.ConnectedDevice. Taps on the mini
        // player must then do nothing and must not throw.
        MediaLibActivity again = reconnect();
        host.player.sendNoCard();
        settle();
        for (int id : new int[] {R.id.miniplayer_bt_next, R.id.miniplayer_bt_prev, R.id.miniplayer_bt_playpause}) {
            again.findViewById(id).performClick();
        }
        assertEquals(null, App.ConnectedDevice);
    }

    /**
     * Looks up the broadcast PendingIntent with FLAG_NO_CREATE, so it exists only if the
     * notification made one for this action. Its saved intent is then delivered straight to a new
     * receiver.
     */
    private void press(String action) {
        Context app = RuntimeEnvironment.getApplication();
        PendingIntent sent = PendingIntent.getBroadcast(app, 0,
                new Intent(app, NotificationUtil.NotificationActionReceiver.class).setAction(action), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull("the notification holds no " + action + " button", sent);
        new NotificationUtil.NotificationActionReceiver().onReceive(app, shadowOf(sent).getSavedIntent());
    }

    @Test
    public void theNotificationShowsThePlayingTrackAndItsButtonsActOnThePlayer() throws Exception {
        playAll();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification must be ongoing. Its big view is inflated so the texts can be read.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View shown = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Intro", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpha - First Light", ((TextView) shown.findViewById(R.id.content)).getText().toString());
        assertEquals("HM1000 (55%)", ((TextView) shown.findViewById(R.id.device)).getText().toString());

        press("PAUSE_PLAY");
        settle();
        assertFalse(host.player.isPlaying());
        // PLAY_NEXT follows RESUME_PLAY with no settle in between, and the skip to Storm still
        // happens.
        press("RESUME_PLAY");
        press("PLAY_NEXT");
        settle();
        assertEquals("Storm", playingTitle());
        press("PLAY_PREV");
        settle();
        assertEquals("Intro", playingTitle());
        press("FAV");
        assertTrue(App.fp.Playlists.get(0).Files.contains(App.PlayingList.GetPlayingFile()));
        // CLOSE sends 255 as the auto power off value and leaves no connected device.
        press("CLOSE");
        assertEquals(Integer.valueOf(255), host.player.autoPowerOff());
        assertEquals(null, App.ConnectedDevice);
    }

    @Test
    public void theNotificationsFavButtonWaitsWhileANewConnectionLoadsTheLibrary() throws Exception {
        // Plays a track, then starts a new connection from discovery. FAV pressed while that
        // connection loads the library must leave favourites empty.
        row(library().findViewById(R.id.item_list), 2).performClick();
        settle();
        DeviceDiscoveryActivity discovery = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
        row(discovery.findViewById(R.id.rv_device_list), 0).performClick();
        discovery.findViewById(R.id.bt_connect_br_edr).performClick();
        press("FAV");
        check();
        assertTrue(App.fp.Playlists.get(0).Files.isEmpty());
    }
}
