/*
 * Lets the user pick how the MDB update runs, and runs a wireless speed test. The three update
 * buttons store the chosen Device.UpdateType on App.ConnectedDevice, clear its error flag and open
 * MdbUpdateActivity, which reads those fields. The test button starts mtimerCountRunable, which
 * checks every 500 ms whether the device has finished its current test and, while none has passed,
 * starts the next one with a delay 5 ms longer. Each delay it tries is stored in wireLessDelay and
 * the settings. isTesting blocks the update buttons while the test runs.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;

public class MdbUpdateSelectActivity extends ServiceActivity {
    /**
     * The activity itself, for use inside the click listeners and the runnable.
     */
    public Context context = this;
    /**
     * True from the test button until the test passes or gives up; the poll keeps posting only
     * while it is true.
     */
    private boolean isTesting = false;
    /**
     * Step number of the speed test; the delay tried is curSpeed * 5 ms, so step 1 is 5 ms and
     * step 8 is 40 ms.
     */
    private int curSpeed = 1;
    /**
     * Highest step tried; once curSpeed goes past it the test gives up.
     */
    private int minSpeed = 8;
    private  final Handler mTimerHandler = new Handler();

    private final Runnable mtimerCountRunable = new Runnable() {
        @Override
        public void run() {
            if(isTesting)
            {
                // While the device is still running a test (mdbTesting true), the tick only waits
                // and checks again in 500 ms.
                if(App.ConnectedDevice.mdbTesting == false)
                {
                    // After the 8th step (40 ms) fails, curSpeed is 9 and the test gives up. The
                    // last value tried stays in wireLessDelay and in the settings, and curSpeed is
                    // reset, so a later run starts again at 5 ms.
                    if(curSpeed > minSpeed)
                    {
                        isTesting = false;
                        curSpeed = 1;
                        ( (TextView)findViewById(R.id.tv_test_tip)).setText(R.string.msg_speed_test_failed);
                        return;
                    }
                    else
                    {
                        // A passing result ends the test, and the flags and counter are reset so
                        // the next run starts clean.
                        if(Device.isTestingOk)
                        {
                            ( (TextView)findViewById(R.id.tv_test_tip)).setText( ( (TextView)findViewById(R.id.tv_test_tip)).getText() + "...OK\n");
                            App.ConnectedDevice.mdbTesting = false;
                            isTesting = false;
                            curSpeed = 1;
                            Device.isTestingOk = false;
                            return;
                        }
                        else
                        {
                            // For example, the first tick adds only "Testing Speed [5ms]"; if the
                            // next idle tick finds no pass, it adds "...Failed" and a new line,
                            // then "Testing Speed [10ms]".
                            if(curSpeed != 1)
                            {
                                ( (TextView)findViewById(R.id.tv_test_tip)).setText( ( (TextView)findViewById(R.id.tv_test_tip)).getText() + "...Failed\n");
                            }

                            ( (TextView)findViewById(R.id.tv_test_tip)).setText( ( (TextView)findViewById(R.id.tv_test_tip)).getText() +
                                    "Testing Speed [" + (curSpeed * 5) + "ms]\t ");
                            // The delay is stored before the result is known, so the one in use is
                            // always the one last tried.
                            App.ConnectedDevice.wireLessDelay = curSpeed * 5;
                            ((TextView)findViewById(R.id.tv_wireless_speed)).setText(String.format(context.getString(R.string.string_update_speed_format),App.ConnectedDevice.wireLessDelay));

                            App.Settings.Update("wireless_speed", Integer.toString(curSpeed * 5));

                            Log.d("XXX", "Test Start : " + curSpeed +"ms");
                            App.ConnectedDevice.StartSpeedTest(curSpeed * 5);
                            curSpeed++;
                        }
                    }
                }

                // Posted again in 500 ms for every tick that did not end the test.
                mTimerHandler.postDelayed(mtimerCountRunable, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdb_update_select);

        findViewById(R.id.mdb_update_selete_btn_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ScanActivity.class);
                context.startActivity(intent);
            }
        });

        findViewById(R.id.mdb_update_selete_btn_wireless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update buttons do nothing while a speed test runs.
                if(isTesting)
                    return;
                showUpdate(Device.UpdateType.Wireless);
            }
        });

        findViewById(R.id.mdb_update_selete_btn_otg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTesting)
                    return;
                showUpdate(Device.UpdateType.OTG);
            }
        });

        findViewById(R.id.mdb_update_selete_btn_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTesting)
                    return;
                showUpdate(Device.UpdateType.Manual);
            }
        });

        findViewById(R.id.mdb_update_btn_run_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTesting || App.ConnectedDevice == null)
                    return;

                isTesting = true;
                ((TextView)findViewById(R.id.tv_test_tip)).setText("");
                // run is called directly so the first step starts at once instead of 500 ms later;
                // testResult[0] is set only after that first StartSpeedTest call.
                mtimerCountRunable.run();
                Device.testResult[0] = 1;
            }
        });

        // Shows the delay currently stored on the device, from a past test or its starting value.
        if(App.ConnectedDevice != null) {
            ((TextView) findViewById(R.id.tv_wireless_speed)).setText(String.format(context.getString(R.string.string_update_speed_format), App.ConnectedDevice.wireLessDelay));
        }

       findViewById(R.id.mdb_update_select_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll so it does not touch views after the screen is gone.
        mTimerHandler.removeCallbacks(mtimerCountRunable);
    }

    /**
     * The type and the cleared error flag are set on the device before the update screen opens,
     * since that screen reads them to choose its path.
     */
    private void showUpdate(Device.UpdateType type) {
        if (App.ConnectedDevice == null)
            return;
        Intent intent = new Intent(MdbUpdateSelectActivity.this, MdbUpdateActivity.class);
        App.ConnectedDevice.mdbUpdateType = type;
        App.ConnectedDevice.mdbUpdatingError = false;
        startActivity(intent);
    }
}
