/*
 * Battery indicator that inflates its layout and starts a self-repeating 5-second refresh as soon
 * as it is built. Each tick reads App.ConnectedDevice: batteryCharging shows or hides the charging
 * icon, and battery divided by 10 picks the level picture in steps of ten. DisableTimer stops the
 * loop, and EnableTimer restarts it with an immediate refresh.
 */
package com.ixvonia.hifimanremote.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;

public class DeviceBatteryView extends RelativeLayout {
    private Context context;


    public DeviceBatteryView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    public DeviceBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context=context;
        init();
    }
    public DeviceBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context=context;
        init();
    }

    private void init(){
        View view = View.inflate(context, R.layout.view_devicebattery, null);
        addView(view,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        EnableTimer();
    }

    private Handler mTimerHandler = new Handler();
    /**
     * DoTimer checks this flag before refreshing and reposting, so a run already under way after
     * DisableTimer schedules nothing more.
     */
    private boolean mTimerEnabled=false;

    private Runnable mtimerCountRunable = new Runnable() {
        public void run() {
            DoTimer();
        }
    };
    public void DisableTimer()
    {
        Log.d("xxx", "BatteryView :I'm dead!");
        // Removing the pending callback and clearing the flag together end the loop; the next
        // EnableTimer starts it again.
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        mTimerEnabled = false;
    }
    public void EnableTimer() {
        mTimerEnabled = true;
        DoTimer();
    }
    public void DoTimer()
    {
        if (!mTimerEnabled) return;
        refreshView();
        // Reposts even when no device is connected, so the view picks one up within 5 seconds.
        mTimerHandler.postDelayed(mtimerCountRunable, 5000);
    }
    private void refreshView(){
        // With no connected device, both icons stay as they were.
        if (App.ConnectedDevice==null) return;
        if (App.ConnectedDevice.batteryCharging) findViewById(R.id.battery_iv_charge).setVisibility(View.VISIBLE);
        else findViewById(R.id.battery_iv_charge).setVisibility(View.INVISIBLE);
        // Integer division picks the band: 87 gives 8 and battery_80, 100 gives 10, and 5 gives 0.
        // Values from -9 to 109 reach a case (-9/10 is 0); any other value matches none and keeps
        // the current picture.
        switch (App.ConnectedDevice.battery/10){
            case 10:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_100);
                break;
            case 9:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_90);
                break;
            case 8:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_80);
                break;
            case 7:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_70);
                break;
            case 6:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_60);
                break;
            case 5:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_50);
                break;
            case 4:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_40);
                break;
            case 3:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_30);
                break;
            case 2:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_20);
                break;
            case 1:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_10);
                break;
            case 0:
                findViewById(R.id.battery_iv_level).setBackgroundResource(R.drawable.battery_0);
                break;
        }
    }
}
