/*
 * Shares one main-thread handler and one poll timer among all device screens. Each screen that
 * binds adds the static handler to GAIABREDRService. The handler parses every packet through
 * DeviceControlService, starts the tick on connection, then passes the message to each open
 * ServiceActivity listed in ActivityCollector. Each second the tick asks for the battery every
 * fifth tick and for the play position while playing, and it ages the switching, receiving and
 * charging-change flags. Subclasses react through onServiceBound and onServiceMessage.
 */
package com.ixvonia.hifimanremote.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixvonia.services.DeviceControlService;
import com.ixvonia.utils.ActivityCollector;
import com.ixvonia.utils.App;
import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import java.util.ArrayList;

/**
 * Base of the device screens: binds the GAIA service, hands every frame the player sends to
 * DeviceControlService once, on the main thread, and runs the poll tick while a player is connected.
 */
public class ServiceActivity extends BluetoothActivity {
    private static final int TICK_MS = 1000;
    private static final int BATTERY_TICKS = 5;
    private static final int SWITCHING_TICKS = 2;
    private static final int RECEIVING_TICKS = 3;

    /**
     * Replaced by each onCreate; the static handler outlives any single screen and needs a context
     * for parsing, so it uses the application context.
     */
    private static Context sAppContext;
    /**
     * Counts ticks for the whole app; with BATTERY_TICKS at 5, the battery is asked on ticks 5,
     * 10, 15 and so on.
     */
    private static int sTicks = 0;

    /**
     * One handler for every screen, so each frame is parsed once however many screens are open.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GAIABREDRService.MESSAGE_PACKET) {
                DeviceControlService.ParseReceiveData((byte[]) msg.obj, sAppContext);
            } else if (msg.what == GAIABREDRService.MESSAGE_CONNECTED) {
                startTick();
            }
            // Iterates over a copy, so a screen that opens or finishes inside onServiceMessage
            // does not change the list during the loop.
            for (Activity activity : new ArrayList<>(ActivityCollector.sActivities)) {
                if (activity instanceof ServiceActivity) {
                    ((ServiceActivity) activity).onServiceMessage(msg.what, msg.obj);
                }
            }
        }
    };

    private static final Runnable sTick = new Runnable() {
        @Override
        public void run() {
            // With no player or no service, the tick returns without posting itself again, so
            // polling stops until startTick runs.
            if (App.ConnectedDevice == null || App.ConnectedDevice.btService == null) {
                return;
            }
            sTicks++;
            if (sTicks % BATTERY_TICKS == 0) {
                App.ConnectedDevice.GetBatteryState();
            }
            if (App.ConnectedDevice.playing) {
                App.ConnectedDevice.GetPlayingPos();
            }
            // Device.Play and the battery frame raise these flags; they drop after a few ticks.
            if (App.ConnectedDevice.switching && ++App.ConnectedDevice.switchingCounter >= SWITCHING_TICKS) {
                App.ConnectedDevice.switching = false;
            }
            if (App.ConnectedDevice.receiving && ++App.ConnectedDevice.receivingCounter >= RECEIVING_TICKS) {
                App.ConnectedDevice.receiving = false;
            }
            // This counter counts down instead: a value of 3 clears the flag on the third tick,
            // and a value of 0 or less clears it on the next tick.
            if (App.ConnectedDevice.batteryChargingStateChanged && --App.ConnectedDevice.batteryChargingStateChangedCounter <= 0) {
                App.ConnectedDevice.batteryChargingStateChanged = false;
            }
            sHandler.postDelayed(sTick, TICK_MS);
        }
    };

    private static void startTick() {
        // Removing any pending tick first keeps a single chain of ticks when a connection is
        // reported again or another screen binds.
        sHandler.removeCallbacks(sTick);
        sHandler.postDelayed(sTick, TICK_MS);
    }

    protected GAIABREDRService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((GAIABREDRService.LocalBinder) binder).getService();
            // Every screen adds the same static handler, which is how a frame is parsed in one
            // place rather than by each screen.
            mService.addHandler(sHandler);
            if (App.ConnectedDevice != null) {
                // Device commands go out through btService, and the tick does nothing while it is
                // null, so it is set before polling starts.
                App.ConnectedDevice.btService = mService;
                if (mService.isConnected()) {
                    startTick();
                }
            }
            // Called after mService and the device's btService are set, so subclasses can use
            // both.
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, mService is null, and code in subclasses that uses it would see null.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAppContext = getApplicationContext();
        ActivityCollector.addActivity(this);
        Intent intent = new Intent(this, GAIABREDRService.class);
        // Starting the service as well as binding to it keeps it running when the last screen
        // unbinds.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Called once the GAIA service is bound.
     */
    protected void onServiceBound() {
    }

    /**
     * Called after each message of the GAIA service has been handled; a frame is already parsed.
     */
    protected void onServiceMessage(int what, Object obj) {
    }
}
