/*
 * Runs the start-up of a link to App.ConnectedDevice. Once the GAIA service is bound, the screen
 * either connects or, if already connected, sends the information requests. The first parsed frame
 * after TF_FLAG is known loads the library and asks for card info. A later frame whose byte 9 is
 * 0x58 opens the media library, or the update choice when no data file exists for this address and
 * TF_FLAG. A failed connection forgets the saved player and returns to discovery.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.medialib.FileProvider;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.SettingOption;
import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import org.json.JSONException;

import java.io.File;

/**
 * Opens the link to the chosen player, asks its information, loads its library data and opens the
 * library, or the update choice when there is no data for this player and card yet.
 */
public class DeviceCheckActivity extends ServiceActivity {
    /**
     * Set before loadLibrary runs, so that later frames take the openLibrary branch instead of
     * loading the library a second time.
     */
    private boolean mLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_check);
        ((TextView) findViewById(R.id.device_check_status)).setText(R.string.msg_connecting);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    @Override
    protected void onServiceBound() {
        // Without a chosen player there is nothing to connect to, so the screen stays on its
        // connecting message.
        if (App.ConnectedDevice == null) {
            return;
        }
        // The service may already hold the link from an earlier screen, so the information is
        // asked at once instead of waiting for MESSAGE_CONNECTED.
        if (mService.isConnected()) {
            askDeviceInfo();
        } else {
            mService.connectToDevice(App.ConnectedDevice.btDevice);
        }
    }

    @Override
    protected void onServiceMessage(int what, Object obj) {
        // Every open ServiceActivity receives each message, so a screen that is finishing, or has
        // no player left, ignores it.
        if (App.ConnectedDevice == null || isFinishing()) {
            return;
        }
        switch (what) {
            case GAIABREDRService.MESSAGE_CONNECTED:
                askDeviceInfo();
                break;
            case GAIABREDRService.MESSAGE_CONNECTION_FAILED:
                Toast.makeText(this, R.string.msg_connect_failed, Toast.LENGTH_LONG).show();
                // Forget the player so the next start does not retry the failing link at once.
                App.Settings.Update("saved_device", "");
                App.ConnectedDevice = null;
                Intent intent = new Intent(this, DeviceDiscoveryActivity.class);
                // Clearing the task leaves discovery as the only screen, so Back cannot return to
                // this failed check.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case GAIABREDRService.MESSAGE_PACKET:
                // ServiceActivity parses the frame before this call, so TF_FLAG is already set
                // when the frame carried the card flag; the data file path depends on that flag.
                if (!mLoaded && App.ConnectedDevice.TF_FLAG != null) {
                    mLoaded = true;
                    loadLibrary();
                } else if (mLoaded && ((byte[]) obj)[9] == 0x58) {
                    // The card sizes have been compared, so the library sees any update reminder.
                    openLibrary();
                }
                break;
        }
    }

    private void askDeviceInfo() {
        ((TextView) findViewById(R.id.device_check_status)).setText(R.string.msg_checking_device);
        // The requests are only sent here; their replies arrive later as MESSAGE_PACKET frames and
        // are handled in onServiceMessage.
        App.ConnectedDevice.GetSN();
        App.ConnectedDevice.GetFirmwareVersion();
        App.ConnectedDevice.GetBluetoothFwVersion();
        App.ConnectedDevice.GetTFFlag();
        App.ConnectedDevice.GetBatteryState();
        // When volume saving is on, the stored volume is sent to the player; the player's current
        // volume is used as the default when none has been stored.
        if ((Boolean) App.Settings.Get("is_save_volume", Boolean.toString(false), SettingOption.OptionType.BOOLEAN)) {
            App.ConnectedDevice.SetVolume((int) App.Settings.Get("saved_volume", Integer.toString(App.ConnectedDevice.volume), SettingOption.OptionType.INT));
        }
    }

    private void loadLibrary() {
        ((TextView) findViewById(R.id.device_check_status)).setText(R.string.msg_loading_library);
        App.fp = new FileProvider();
        try {
            // A JSON error is only printed, and GetTFInfo below is still sent, so the check goes
            // on with whatever LoadData filled in.
            App.fp.LoadData(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Asked after the load, so the card sizes are compared with the ones kept with the data.
        App.ConnectedDevice.GetTFInfo();
    }

    private void openLibrary() {
        // The same path that FileProvider.basePath builds plus ".data.dat": the address without
        // colons, a dot, then TF_FLAG.
        File data = new File(Consts.DATA_DIR + App.ConnectedDevice.btDevice.getAddress().replace(":", "") + "." +
                App.ConnectedDevice.TF_FLAG + ".data.dat");
        Intent intent;
        if (data.exists()) {
            intent = new Intent(this, MediaLibActivity.class);
        } else {
            intent = new Intent(this, MdbUpdateSelectActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
