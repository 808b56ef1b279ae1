/*
 * Lists nearby Bluetooth devices whose names carry one of the two model tags that CheckDeviceName
 * accepts, and lets the user connect to one. Each resume registers the ACTION_FOUND receiver,
 * clears the list, loads bonded devices and starts a combined LE scan and classic discovery that
 * stops itself after 10 seconds or on pause. Results from the LE callback and from the discovery
 * receiver both feed the shared DevicesListAdapter. Connecting builds a Device model with
 * GetDevice, stores it in App.ConnectedDevice and opens DeviceCheckActivity in a cleared task. A
 * connection starts either automatically, when a bonded device matches the saved address, or from
 * the BR/EDR button.
 */
package com.ixvonia.hifimanremote.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvonia.devices.Device;
import com.ixvonia.devices.HM1000;
import com.ixvonia.devices.HM901R;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.adapters.DevicesListAdapter;
import com.ixvonia.utils.App;
import com.ixvonia.utils.SettingOption;
import com.qualcomm.qti.gaiacontrol.receivers.BREDRDiscoveryReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class DeviceDiscoveryActivity extends BluetoothActivity implements
        DevicesListAdapter.IDevicesListAdapterListener,
        BREDRDiscoveryReceiver.BREDRDiscoveryListener{
    private static final String TAG = "DeviceDiscoveryActivity";
    /**
     * Created on the thread that constructs the activity, so the posted timeout runs stopScan on
     * that same thread, where it can touch the refresh view.
     */
    private final Handler mHandler = new Handler();
    /**
     * Guards scanDevices so a start while scanning, or a stop while idle, does nothing; a swipe
     * refresh during a running scan therefore only clears the list.
     */
    private boolean mIsScanning = false;
    private SwipeRefreshLayout mRefreshLayout;
    private DevicesListAdapter mDevicesAdapter;
    private Button mBtConnectBREDR;
    /**
     * One instance is kept because stopLeScan must receive the same callback object that was
     * passed to startLeScan.
     */
    private final LeScanCallback mLeScanCallback = new LeScanCallback();
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    /**
     * Reports classic discovery results through onDeviceFound; it is registered in onResume and
     * unregistered in onPause.
     */
    private final BREDRDiscoveryReceiver mDiscoveryReceiver = new BREDRDiscoveryReceiver(this);
    private class LeScanCallback implements BluetoothAdapter.LeScanCallback{

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // getName is null-checked before CheckDeviceName, which calls toUpperCase on it
            // directly; LE results must also contain the fixed tag that GetDevice checks, not just
            // a model name.
            if (mDevicesAdapter !=null && device != null && device.getName() != null && device.getName().length() >0 &&
                    device.getName().toUpperCase().contains("IXVONIA") && CheckDeviceName(device))
            {
                // The LE path passes the real RSSI, while discovery results are added with 0.
                mDevicesAdapter.add(device, rssi);
            }
        }
    }
    public DeviceDiscoveryActivity()
    {

    }

    @Override
    public void onBluetoothEnabled() {
        super.onBluetoothEnabled();

    }

    public void startScan() {
        scanDevices(true);

    }
    @Override
    public void onItemSelected(boolean furtherClick) {
        // The adapter reports whether a row is selected; true enables the connect button depending
        // on the selected device's type.
        enableButtons(furtherClick);
    }
    @Override
    public void onDeviceFound(BluetoothDevice device) {

            Log.d("DVH", "found : " + device.getName());
            // Unlike the LE path, discovery results only need a model name, not the extra tag.
            if (mDevicesAdapter != null && device != null && device.getName() != null && device.getName().length() > 0 &&CheckDeviceName(device))
            {
                Log.d("DVH", "add : " + device.getName());
                mDevicesAdapter.add(device, 0);
            }


    }


    @Override
    public void onResume() {
        // The receiver is registered before scanning starts so that discovery broadcasts from this
        // scan are caught. getBondedDevices may already launch DeviceCheckActivity for a saved
        // device, but the scan is still started afterwards.
        registerReceiver();
        super.onResume();
        mDevicesAdapter.reset();
        mRefreshLayout.setRefreshing(true);
        getBondedDevices();
        startScan();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_discovery);
        init();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            //Hide the support action bar
            ab.hide();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The scan is stopped only when the adapter exists and is enabled; the receiver is always
        // unregistered, which pairs with the registration in onResume.
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            scanDevices(false);
        }
        unregisterReceiver();
    }



    private void enableButtons(boolean enabled) {
        if (!enabled) {
            mBtConnectBREDR.setEnabled(false);
        } else {
            // Expects a non-null selection whenever enabled is true. Only classic or dual devices
            // enable the button, since it connects over BR/EDR; LE-only devices leave it disabled.
            final int type = mDevicesAdapter.getSelectedItem().getType();
            mBtConnectBREDR.setEnabled(type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL);
        }
    }

    private void getBondedDevices() {
        final Set<BluetoothDevice> bondSet;

        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            bondSet = mBtAdapter.getBondedDevices();
        } else {
            // With Bluetooth off, an empty set is used, so the list is replaced with nothing.
            bondSet = Collections.emptySet();
        }
        final ArrayList<BluetoothDevice> devicesList = new ArrayList<>();
        for (BluetoothDevice device : bondSet) {
            // Devices of unknown type are skipped, as are nameless ones, before the model-name
            // check.
            if ((device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
                    || device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
                    || device.getType() == BluetoothDevice.DEVICE_TYPE_LE) && device.getName() != null && CheckDeviceName(device)) {
                Log.d("DVH", "add : " + device.getName());
                devicesList.add(device);
            }
        }
        mDevicesAdapter.setListDevices(devicesList);

        // The first bonded match is preselected, so the connect button can be used without tapping
        // a row.
        if(devicesList.size()>=1)
        {
            mDevicesAdapter.Select(0);
        }
        App.checkPath();
        // Holds the address written by onConnectButtonClicked when the auto-connect box is
        // checked; an empty value means no auto-connect.
        String saved_device = (String) App.Settings.Get("saved_device","",SettingOption.OptionType.STRING);
        if(!saved_device.equals(""))
        {

            for(int i =0;i<devicesList.size();i++) {
                BluetoothDevice device =devicesList.get(i);
                if(saved_device.equals(devicesList.get(i).getAddress()))
                {
                    // Selects the matching row, then connects to it. For example, if the saved
                    // address belongs to the third listed device, onClickItem(2) runs and
                    // initialed is reset so the device is set up again.
                    mDevicesAdapter.onClickItem(i);
                    Device dev=GetDevice(device);
                    if(dev!=null) {
                        Log.d("XXX", "Connected to A " + dev.getClass().toString());
                        App.ConnectedDevice = dev;
                        App.ConnectedDevice.initialed=false;
                        App.ConnectedDevice.wireLessDelay = (int) App.Settings.Get("wireless_speed","100", SettingOption.OptionType.INT);
                        startMainActivity();
                    }

                }
            }
        }
    }
    private Device GetDevice(BluetoothDevice bt)
    {
        // The name must contain the fixed tag, then a model tag. HM1000 is tested first, so a name
        // holding both tags yields HM1000. Any other name returns null and no connection is made.
        if(bt.getName().toUpperCase().contains("IXVONIA")) {
            if (bt.getName().toUpperCase().contains("HM1000")) {
                return new HM1000(bt);
            } else if (bt.getName().toUpperCase().contains("HM901R")) {
                Log.d("xxx","Connect to a HM901R");
                return new HM901R(bt);
            }
        }
        return null;
    }
    private void scanDevices(boolean enable) {
        if (enable && !mIsScanning) {
            Log.i(TAG, "mIsScanning is false,begin scan");
            mIsScanning = true;
            // The LE scan and the classic discovery start and stop together, under one 10000 ms
            // timeout.
            mHandler.postDelayed(mStopScanRunnable, 10000);
            mBtAdapter.startLeScan(mLeScanCallback);
            mBtAdapter.startDiscovery();
        } else if (!enable && mIsScanning) {
            mIsScanning = false;
            Log.i(TAG, "mIsScanning is true,end scan");
            mHandler.removeCallbacks(mStopScanRunnable);
            mBtAdapter.stopLeScan(mLeScanCallback);
            mBtAdapter.cancelDiscovery();
        }
    }

    private void stopScan() {
        Log.i(TAG, "Stop scan hit");
        // The spinner is stopped even if scanning was already stopped, for example by onPause.
        stopRefreshing();
        scanDevices(false);
    }
    public void stopRefreshing()
    {
        mRefreshLayout.setRefreshing(false);
    }
    private void startMainActivity() {

        Intent intent = new Intent(this, DeviceCheckActivity.class);
        // Clearing the task removes this screen, so Back from the next screen does not return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    private void init()
    {
        RecyclerView rv_device_list =  findViewById(R.id.rv_device_list);
        // The adapter is created only here, so onResume relies on onCreate having run init first.
        rv_device_list.setAdapter(mDevicesAdapter =new DevicesListAdapter(this));
        rv_device_list.setLayoutManager(new LinearLayoutManager(this));
        rv_device_list.setHasFixedSize(true);
        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only scan results refill the list after a swipe; bonded devices are reloaded
                // only in onResume.
                mDevicesAdapter.reset();
                startScan();
            }
        });
        mBtConnectBREDR = findViewById(R.id.bt_connect_br_edr);
        mBtConnectBREDR.setEnabled(false);
        mBtConnectBREDR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnectButtonClicked(BluetoothDevice.TRANSPORT_BREDR);
            }
        });
    }
    private boolean CheckDeviceName(BluetoothDevice device)
    {
        // Matching ignores case; the caller must ensure the name is non-null.
        if(device.getName().toUpperCase().contains("HM1000"))
        {
            return true;
        }
        else if(device.getName().toUpperCase().contains("HM901R"))
        {
            return true;
        }

        return false;
    }
    private void onConnectButtonClicked(int transport) {
        final BluetoothDevice device = mDevicesAdapter.getSelectedItem();

        if (device == null) {
            return;
        }
        // Scanning is stopped before connecting, which also stops the refresh spinner.
        stopScan();
        // Transport and address are saved before the model check, so they are written even when
        // GetDevice returns null.
        SharedPreferences preferences = getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Transport type", transport);
        editor.putString("Device Bluetooth address", device.getAddress());
        editor.apply();

        Device dev=GetDevice(device);
        if(dev!=null) {
            App.checkPath();
            CheckBox checkBox_auto = findViewById(R.id.cb_autoconnect);
            // When checked, the address is saved so the next getBondedDevices connects
            // automatically; leaving it unchecked keeps any earlier saved address.
            if(checkBox_auto.isChecked())
            {
                Log.d("xxx","checked");
                App.Settings.Update("saved_device",device.getAddress());
            }
            else
            {
                Log.d("xxx","not checked");

            }
            Log.d("XXX", "Connected to A " + dev.getClass().toString());
            App.ConnectedDevice = dev;
            App.ConnectedDevice.wireLessDelay = (int) App.Settings.Get("wireless_speed","100", SettingOption.OptionType.INT);
            // App.fp is reset to null before the next screen opens.
            App.fp =null;
            startMainActivity();
        }
    }

    private void registerReceiver(){
        // Register for broadcasts of found Bluetooth devices
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mDiscoveryReceiver, filter);
    }

    private void unregisterReceiver(){
        this.unregisterReceiver(mDiscoveryReceiver);
    }

    @Override
    public Context getContext(){
        return this;
    }
}
