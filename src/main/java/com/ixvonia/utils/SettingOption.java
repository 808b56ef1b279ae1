package com.ixvonia.utils;

/**
 * Value types of the settings store.
 */
public class SettingOption {
    /**
     * SettingStore.Get returns a Boolean, an Integer or a String for these.
     */
    public enum OptionType {
        BOOLEAN,
        STRING,
        INT
    }
}
