/*
 * Checks for a Bluetooth adapter when a screen is created and, if one exists but is off, asks the
 * system to switch it on. Subclasses override onBluetoothEnabled to act once the user has agreed.
 */
package com.ixvonia.hifimanremote.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that need Bluetooth: asks the user to switch it on when it is off.
 */
public class BluetoothActivity extends AppCompatActivity {
    private static final int REQUEST_ENABLE_BT = 1;
    protected BluetoothAdapter mBtAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has a null adapter, so no request is made and mBtAdapter
        // stays null for subclasses.
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The hook runs only for this screen's own request code and only when the user accepted; a
        // refusal leaves it uncalled.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            onBluetoothEnabled();
        }
    }

    public void onBluetoothEnabled() {
    }
}
