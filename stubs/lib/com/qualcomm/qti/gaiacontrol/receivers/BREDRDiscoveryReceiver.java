/*
 * Small replacement, in this repo's stubs/, for the BR/EDR discovery receiver of Qualcomm's GAIA
 * control library: hands each device found by a classic Bluetooth scan to its listener.
 */
package com.qualcomm.qti.gaiacontrol.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BREDRDiscoveryReceiver extends BroadcastReceiver {
    private final BREDRDiscoveryListener mListener;

    public BREDRDiscoveryReceiver(BREDRDiscoveryListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && mListener != null) {
            mListener.onDeviceFound(device);
        }
    }

    public interface BREDRDiscoveryListener {
        void onDeviceFound(BluetoothDevice device);
    }
}
