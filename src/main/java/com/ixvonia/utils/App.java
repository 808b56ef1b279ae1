/*
 * Application subclass that, on start, creates the settings store, restores the play mode saved in
 * it, and registers a phone listener for call and service state. Its static fields hold the state
 * the screens share: the connected device, the file provider, the now-playing list and the play
 * mode. checkPath creates the data folder and the incoming folder inside it.
 */
package com.ixvonia.utils;

import android.app.Application;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvonia.devices.Device;
import com.ixvonia.medialib.FileProvider;
import com.ixvonia.medialib.Playlist;

import java.io.File;

/**
 * The application: holds the app-wide state the screens share.
 */
public class App extends Application {
    /**
     * playMode is restored from the "play_mode" setting by ordinal, so reordering these constants
     * changes which mode a stored number means.
     */
    public enum PlayMode {
        Shuffle,
        PlayList,
        One
    }

    public static Device ConnectedDevice = null;
    public static SettingStore Settings;
    public static FileProvider fp = null;
    /**
     * Starts as an empty playlist rather than null; the test base replaces it before each test.
     */
    public static Playlist PlayingList = new Playlist();
    public static PlayMode playMode = PlayMode.PlayList;
    public static boolean powerOnResume = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Settings = new SettingStore(this);
        // The setting is stored as a string and converted by Get; the default is the PlayList
        // ordinal, "1", and any stored value must be 0 to 2 to index values().
        playMode = PlayMode.values()[(int) Settings.Get("play_mode", Integer.toString(PlayMode.PlayList.ordinal()), SettingOption.OptionType.INT)];

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is registered only when the telephony service exists.
        if (telephonyManager != null) {
            telephonyManager.listen(new MyPhoneStateListener(this),
                    PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    public static void checkPath() {
        // mkdirs also creates missing parents, and folders that already exist are left as they
        // are.
        new File(Consts.DATA_DIR).mkdirs();
        new File(Consts.INCOMING_DIR).mkdirs();
    }
}
