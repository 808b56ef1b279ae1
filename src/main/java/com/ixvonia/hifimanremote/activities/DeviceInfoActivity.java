/*
 * Shows the connected device's name, image and settings list, and refreshes the setting values
 * once a second while the screen is visible. Everything is read from App.ConnectedDevice, whose
 * settings list backs DeviceSettingAdapter by position. onResume runs the timer runnable at once;
 * it reschedules itself every 1000 ms until onPause or onDestroy removes it, or until no device is
 * connected. Taps on Button and Switch rows call the setting's own click listener.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.devices.SettingOption;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.adapters.DeviceSettingAdapter;
import com.ixvonia.utils.App;

public class DeviceInfoActivity extends ServiceActivity {
    private DeviceSettingAdapter deviceSettingAdapter;
    /**
     * Kept as a field so the anonymous runnable and click listener can pass the activity as a
     * Context.
     */
    private final Context context = this;
    private final Handler mTimerHandler = new Handler();
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(App.ConnectedDevice ==null)
            {
                // Returning without rescheduling ends the refresh loop once the device is gone.
                return;
            }
            App.ConnectedDevice.FillSettingValues(context);
            deviceSettingAdapter.notifyDataSetChanged();
            mTimerHandler.postDelayed(mTimerRunnable, 1000);
        }
    };
    public DeviceInfoActivity()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("xxx","DeviceInfoActivity Created");
        setContentView(R.layout.activity_device_info);
        TextView device_name =findViewById(R.id.device_name);
        // Requires App.ConnectedDevice to be set before this activity is created.
        device_name.setText(App.ConnectedDevice.Name);
        ((ImageView)findViewById(R.id.device_info_iv_main)).setImageResource(App.ConnectedDevice.imageId);
        App.ConnectedDevice.FillSettingValues(this);
        findViewById(R.id.device_info_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.device_info_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceSettingAdapter = new DeviceSettingAdapter();
        deviceSettingAdapter.setOnItemClickListener(new DeviceSettingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position indexes directly into the device's settings list.
                SettingOption settingOption = App.ConnectedDevice.settings.get(position);
                switch (settingOption.type)
                {
                    case Button:
                        settingOption.onClickListener.onClick(view);
                        break;
                    case Switch:
                        // A Switch refreshes its values right after the click so the new state
                        // shows immediately; a Button does not. Other types do nothing, but the
                        // list is still redrawn.
                        settingOption.onClickListener.onClick(view);
                        App.ConnectedDevice.FillSettingValues(context);
                        break;
                }
                deviceSettingAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(deviceSettingAdapter);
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
    protected void onResume() {
        super.onResume();
        // Called directly rather than posted, so the first refresh happens at once and then
        // repeats every second.
        mTimerRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }
    @Override
    protected void onDestroy() {
        mTimerHandler.removeCallbacks(mTimerRunnable);
        super.onDestroy();
    }
}
