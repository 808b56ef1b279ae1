/*
 * Checks that settings written through one SettingStore are read back by a fresh one on the same
 * context, each converted to the asked OptionType. It also checks that a key never written yields
 * its default text converted the same way. The second test checks that App.onCreate sets the
 * static play mode from the stored play_mode value, and to PlayList when none is stored.
 */
package com.ixvonia.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings last across a restart and come back as the asked type. */
@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachTypeIsKeptAcrossARestartAndTheDefaultComesBackAsTheAskedType() {
        SettingStore before = new SettingStore(context);
        before.Update("is_save_volume", "true");
        before.Update("saved_device", "00:1A:7D:DA:71:13");
        before.Update("saved_volume", "20");

        SettingStore after = new SettingStore(context);
        assertEquals(Boolean.TRUE, after.Get("is_save_volume", "false", SettingOption.OptionType.BOOLEAN));
        assertEquals("00:1A:7D:DA:71:13", after.Get("saved_device", "", SettingOption.OptionType.STRING));
        assertEquals(20, after.Get("saved_volume", "15", SettingOption.OptionType.INT));

        assertEquals(Boolean.FALSE, after.Get("missing_flag", "false", SettingOption.OptionType.BOOLEAN));
        assertEquals("", after.Get("missing_text", "", SettingOption.OptionType.STRING));
        assertEquals(15, after.Get("missing_number", "15", SettingOption.OptionType.INT));
    }

    @Test
    public void startingTheAppRestoresThePlayMode() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Shuffle is set first so the assert below shows that onCreate replaced it rather than
        // leaving it as it was.
        App.playMode = App.PlayMode.Shuffle;
        app.onCreate();
        assertEquals("no saved mode", App.PlayMode.PlayList, App.playMode);

        // The mode is stored as its ordinal, written as decimal text.
        new SettingStore(app).Update("play_mode", Integer.toString(App.PlayMode.One.ordinal()));

        app.onCreate();

        assertEquals(App.PlayMode.One, App.playMode);
    }
}
