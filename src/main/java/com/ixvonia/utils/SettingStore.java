package com.ixvonia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept as strings in SharedPreferences, so they last across starts; Get converts them to
 * the asked type.
 */
public class SettingStore {
    private final SharedPreferences preferences;

    public SettingStore(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Values are always read as strings. INT throws NumberFormatException on text that is not a
     * number; BOOLEAN gives false for anything but "true" in any case.
     */
    public Object Get(String key, String defaultValue, SettingOption.OptionType type) {
        String value = preferences.getString(key, defaultValue);
        switch (type) {
            case BOOLEAN:
                return Boolean.valueOf(value);
            case INT:
                return Integer.valueOf(value);
            default:
                return value;
        }
    }

    public void Update(String key, String value) {
        // apply writes in the background, but reads through this store see the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
