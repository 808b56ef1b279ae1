package com.ixvonia.devices;

import android.view.View;

/**
 * One row of the device-info list: a string resource as its name, a shown value, and for switch
 * and button rows the action run on a tap.
 */
public class SettingOption {
    public enum OptionType {
        Info,
        Switch,
        Button,
        Radio
    }

    /**
     * A string resource id, not text.
     */
    public int Name;
    public OptionType type;
    public String value;
    /**
     * Left null on rows that take no tap.
     */
    public View.OnClickListener onClickListener;
}
