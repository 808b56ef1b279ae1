/*
 * Models a Bluetooth-connected player and turns playback, volume, power, query and database-update
 * actions into commands sent through Utils.sendBtCmd on btService. It also keeps the device state
 * those commands report or change, and builds the settings rows shown for the device. Many methods
 * read or write App.ConnectedDevice instead of this, so they assume this instance is the one
 * stored there. Playback commands pack the current playlist file into a 24-byte big-endian record.
 * StartUpdateMDB must run before StopUpdateMDB, because it sets the temp file path and streams
 * that StopUpdateMDB closes and copies.
 */
package com.ixvonia.devices;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.hifimanremote.activities.MdbUpdateSelectActivity;
import com.ixvonia.utils.ActivityCollector;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.NotificationUtil;
import com.ixvonia.utils.Util;
import com.qualcomm.qti.gaiacontrol.Utils;
import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;

public abstract class Device {
    public enum UpdateType {
        Wireless,
        OTG,
        Manual
    }

    /**
     * Picks the branch taken in StartUpdateMDB and StopUpdateMDB; only Wireless opens or copies
     * files.
     */
    public UpdateType mdbUpdateType = UpdateType.Wireless;
    public BluetoothDevice btDevice;
    public int imageId;
    public String Name = "";
    /**
     * Set true, with switchingCounter reset to 0, by every Play call.
     */
    public Boolean switching = false;
    public int switchingCounter;
    public Boolean playing = false;
    public int volume = 15;
    /**
     * Set true, with receivingCounter reset to 0, by every Play call.
     */
    public boolean receiving;
    public int receivingCounter;
    public boolean nightMode;
    public boolean volumeChanged = false;
    public boolean needUpdate = false;
    /**
     * Set true at the start of StartUpdateMDB and false at the end of StopUpdateMDB.
     */
    public boolean mdbUpdating = false;
    public boolean mdbTesting = false;
    public boolean mdbHeaderGot = false;
    public boolean seeking = false;
    /**
     * Cleared by StartUpdateMDB; if it is true when StopUpdateMDB runs, the temp download is not
     * copied.
     */
    public boolean mdbUpdatingError = false;
    public boolean initialed = false;
    public int mdbUpdatingLastPackageId = 0;
    public int mdbSize;
    public int mdb_ustatus_file_count;
    public int mdb_ustatus_directory_count;
    /**
     * Sent as the byte argument of command 34 before a wireless update; the cast keeps only its
     * low eight bits.
     */
    public int wireLessDelay = 100;
    public int FAT64BytePSsec = 8;
    public int FAT64SePClus = 9;
    public int testCounter = 0;
    public boolean skipUpdate = false;
    public boolean initFinished = false;
    public String SN = null;
    public int battery = 0;
    public int battery_1 = 0;
    public int battery_1_percentage = 0;
    /**
     * Each row is {raw reading, percent}, with rows ascending by raw reading. RecalculateBattery
     * reads the first and last rows as bounds, so every table in use must be set and non-empty
     * before it runs.
     */
    public int[][] BatteryRange_1_discharging;

    public int battery_2 = 0;
    public int battery_2_percentage = 0;
    public int[][] BatteryRange_2_discharging;

    public boolean batteryCharging = false;
    public boolean batteryChargingStateChanged = false;
    public int batteryChargingStateChangedCounter;
    public boolean batteryChargeable = false;
    public int[][] BatteryRange_1_charging;
    public int[][] BatteryRange_2_charging;
    public String TF_FLAG = null;
    public long TF_Capacity = 0;
    public long TF_Available = 0;
    public String firmwareVersion;
    public static String targetFirmwareVersion = "";
    public static String targetBluetoothVersion = "";

    public String btFirmwareVersion;
    public GAIABREDRService btService;
    /**
     * Running sum of five smoothed samples per cell; 0 means no history yet, which restarts the
     * sum from the next reading.
     */
    public int lastBatterySum_1 = 0;
    public int lastBatterySum_2 = 0;
    public int autoPowerOffMinutes;
    public ArrayList<SettingOption> settings;
    public boolean gotTestFinishSignal;
    public static boolean isTestingOk;
    public FileOutputStream tempFileOutputStream = null;
    /**
     * Path chosen by StartUpdateMDB and read by StopUpdateMDB as the copy source.
     */
    private String tempMdbFile = "";
    public FileOutputStream fileOutputStream = null;
    /**
     * Shared by all instances; a wireless update start resets both to 0.
     */
    public static int readPos, writePos;
    public static FileOutputStream batteryLogStream = null;
    public static FileOutputStream bluetoothLogSendStream = null, bluetoothLogReceiveStream =null;

    /**
     * Shared 640-slot buffer that StartSpeedTest zeroes before each test.
     */
    public static int[] testResult = new int[640];

    /**
     * Builds ten settings rows in a fixed order, which is the order FillSettingValues later
     * visits. Info rows get their text there, Button rows get click listeners, and the one Switch
     * row is the save-volume toggle.
     */
    protected Device(BluetoothDevice btDevice) {
        volume = 15;
        battery = 0;
        battery_1 = 0;
        battery_2 = 0;
        batteryCharging = false;
        batteryChargeable = false;
        firmwareVersion = null;
        btFirmwareVersion = null;
        btService = null;

        nightMode = false;
        this.btDevice = btDevice;
        settings = new ArrayList<>();

        SettingOption option;

        option = new SettingOption();
        option.Name = R.string.setting_serial_number;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);
        option = new SettingOption();
        option.Name = R.string.setting_firmware_version;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_app_version;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_bluetooth_version;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_battery;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_savevolume;
        option.type = SettingOption.OptionType.Switch;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_tf_card_info;
        option.type = SettingOption.OptionType.Info;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_update_database;
        option.type = SettingOption.OptionType.Button;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_change_device;
        option.type = SettingOption.OptionType.Button;
        settings.add(option);

        option = new SettingOption();
        option.Name = R.string.setting_power_off;
        option.type = SettingOption.OptionType.Button;
        settings.add(option);
    }

    public static void NotifyPlayState(Activity activity) {
    }

    /**
     * Runs only when both raw readings are non-zero, which also keeps the divisions by battery_1
     * and battery_2 below from dividing by zero. The charging or discharging tables are chosen
     * from batteryCharging.
     */
    public void RecalculateBattery() {
        if (battery_1 != 0 && battery_2 != 0) {
            int batteryOneSubValue = 0, batteryTwoSubValue = 0;
            int[][] BatteryRange_1_sub, BatteryRange_2_sub;

            if (batteryCharging) {
                BatteryRange_1_sub = BatteryRange_1_charging;
                BatteryRange_2_sub = BatteryRange_2_charging;
            } else {
                BatteryRange_1_sub = BatteryRange_1_discharging;
                BatteryRange_2_sub = BatteryRange_2_discharging;
            }

            // Below the first row gives 0 and above the last gives 100. Otherwise the percent is
            // interpolated linearly in the segment that holds the reading, using integer division.
            // Example with {{3400,0},{3700,50},{4100,100}} and a reading of 3900: 50 + 50*200/400
            // = 75. A reading exactly equal to the first raw value matches no segment and keeps 0.
            if (battery_1 < BatteryRange_1_sub[0][0])
                batteryOneSubValue = 0;
            else if (battery_1 > BatteryRange_1_sub[BatteryRange_1_sub.length - 1][0])
                batteryOneSubValue = 100;
            else {
                for (int i = 0; i < BatteryRange_1_sub.length - 1; i++) {
                    if (battery_1 > BatteryRange_1_sub[i][0] && battery_1 <= BatteryRange_1_sub[i + 1][0]) {
                        batteryOneSubValue = BatteryRange_1_sub[i][1] +
                                (BatteryRange_1_sub[i + 1][1] - BatteryRange_1_sub[i][1])
                                        * (battery_1 - BatteryRange_1_sub[i][0])
                                        / (BatteryRange_1_sub[i + 1][0] - BatteryRange_1_sub[i][0]);
                    }
                }
            }

            if (battery_2 < BatteryRange_2_sub[0][0])
                batteryTwoSubValue = 0;
            else if (battery_2 > BatteryRange_2_sub[BatteryRange_2_sub.length - 1][0])
                batteryTwoSubValue = 100;
            else {
                for (int i = 0; i < BatteryRange_2_sub.length - 1; i++) {
                    if (battery_2 > BatteryRange_2_sub[i][0] && battery_2 <= BatteryRange_2_sub[i + 1][0]) {
                        batteryTwoSubValue = BatteryRange_2_sub[i][1] +
                                (BatteryRange_2_sub[i + 1][1] - BatteryRange_2_sub[i][1])
                                        * (battery_2 - BatteryRange_2_sub[i][0])
                                        / (BatteryRange_2_sub[i + 1][0] - BatteryRange_2_sub[i][0]);
                    }
                }
            }

            Util.log("GOT float battery ", batteryOneSubValue + " - " + batteryTwoSubValue);
            // The overall figure is the lower of the two cell percentages.
            battery = Math.min(batteryOneSubValue, batteryTwoSubValue);
            battery_1_percentage = batteryOneSubValue;
            battery_2_percentage = batteryTwoSubValue;
            // Smooth the raw readings over a running sum of five samples; restart it on jumps above 5%
            if (Math.abs((lastBatterySum_1 / 5 - battery_1) * 100 / battery_1) > 5 || lastBatterySum_1 == 0) {
                lastBatterySum_1 = battery_1 * 5;
            } else {
                lastBatterySum_1 = lastBatterySum_1 * 4 / 5 + battery_1;
                battery_1 = lastBatterySum_1 / 5;
            }
            if (Math.abs((lastBatterySum_2 / 5 - battery_2) * 100 / battery_2) > 5 || lastBatterySum_2 == 0) {
                lastBatterySum_2 = battery_2 * 5;

            } else {
                lastBatterySum_2 = lastBatterySum_2 * 4 / 5 + battery_2;
                battery_2 = lastBatterySum_2 / 5;
            }
        }
    }

    /**
     * Only rows whose label matches a case are touched, and each gets its text from the fields as
     * they are now. It therefore has to run again after the state changes for the rows to show new
     * values.
     */
    public void FillSettingValues(final Context context) {
        for (int i = 0; i < settings.size(); i++) {
            switch (settings.get(i).Name) {
                case R.string.setting_serial_number:
                    settings.get(i).value = SN;
                    break;
                case R.string.setting_firmware_version:
                    settings.get(i).value = firmwareVersion;
                    break;
                case R.string.setting_bluetooth_version:
                    settings.get(i).value = btFirmwareVersion;
                    break;
                case R.string.setting_night_mode:
                    settings.get(i).value = Boolean.toString(nightMode);
                    break;
                case R.string.setting_app_version:
                    settings.get(i).value = "1.06.211025.02";
                    break;
                case R.string.setting_battery:
                    settings.get(i).value = "" + battery + "%";
                    // Reads the charging flag from App.ConnectedDevice, not from this instance,
                    // and prefixes the charging label to the percent.
                    if (App.ConnectedDevice.batteryCharging)
                        settings.get(i).value = context.getString(R.string.setting_battery_charging) + settings.get(i).value;
                    break;
                case R.string.setting_battery_1:
                    settings.get(i).value = battery_1 + " " + battery_1_percentage + "%";
                    break;
                case R.string.setting_battery_2:
                    settings.get(i).value = "" + battery_2 + " " + battery_2_percentage + "%";
                    break;

                case R.string.setting_savevolume:
                    // The row text is fixed when this runs. The listener flips the stored setting
                    // but does not refresh the text. Turning it on also stores the current volume,
                    // so Disconnect and SetVolume have a value to keep up to date.
                    if ((Boolean) App.Settings.Get("is_save_volume", Boolean.toString(false), com.ixvonia.utils.SettingOption.OptionType.BOOLEAN)) {
                        settings.get(i).value = context.getString(R.string.word_yes);
                    } else {
                        settings.get(i).value = context.getString(R.string.word_no);
                    }
                    settings.get(i).onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.log("xxx", "option clicked : " + App.Settings.Get("is_save_volume", Boolean.toString(false), com.ixvonia.utils.SettingOption.OptionType.BOOLEAN).toString());
                            if ((Boolean) App.Settings.Get("is_save_volume", Boolean.toString(false), com.ixvonia.utils.SettingOption.OptionType.BOOLEAN)) {
                                App.Settings.Update("is_save_volume", Boolean.toString(false));
                            } else {
                                App.Settings.Update("is_save_volume", Boolean.toString(true));
                                App.Settings.Update("saved_volume", Integer.toString(App.ConnectedDevice.volume));
                            }
                        }
                    };
                    break;
                case R.string.setting_tf_card_info:
                    // Both sizes are divided by 1024*1024 as floats for the format, available
                    // first and capacity second. The all-zero check runs last, so when both sizes
                    // are 0 the dash replaces either earlier text.
                    settings.get(i).value = String.format(context.getString(R.string.string_tf_info_format), TF_Available / (1024f * 1024f), TF_Capacity / (1024f * 1024f));
                    //如果是0000000000000000 就用总容量减去可用
                    if (App.ConnectedDevice.TF_FLAG.equals("0000000000000000")) {
                        settings.get(i).value = String.format(context.getString(R.string.string_tf_info_format), (TF_Capacity - TF_Available) / (1024f * 1024f), TF_Capacity / (1024f * 1024f));
                    }
                    if (TF_Available == 0 && TF_Capacity == 0) {
                        settings.get(i).value = "-";
                    }
                    break;

                case R.string.setting_update_database:
                    settings.get(i).onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, MdbUpdateSelectActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    break;
                case R.string.setting_change_device:
                    settings.get(i).onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disconnect clears App.ConnectedDevice, so this listener and the
                            // power-off listener below must not touch it after the Disconnect
                            // call.
                            App.Settings.Update("saved_device", "");

                            App.ConnectedDevice.Disconnect(v.getContext());
                            Intent intent = new Intent(context, DeviceDiscoveryActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    break;
                case R.string.setting_power_off:
                    settings.get(i).onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends command 9 with the byte 0xFF through SetAutoPowerOff before
                            // marking playback stopped and disconnecting.
                            App.ConnectedDevice.SetAutoPowerOff(255);
                            App.ConnectedDevice.playing = false;
                            App.ConnectedDevice.Disconnect(v.getContext());
                            Intent intent = new Intent(context, DeviceDiscoveryActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    break;
            }
        }
    }

    /**
     * Same steps as the power-off row, but it does not open device discovery afterwards.
     */
    public void PowerOff(Context context) {
        App.ConnectedDevice.SetAutoPowerOff(255);
        App.ConnectedDevice.playing = false;
        App.ConnectedDevice.Disconnect(context);
    }

    /**
     * The non-forced form, which also clears the stored saved_device.
     */
    public void Disconnect(Context context) {
        Disconnect(context, false);
    }

    /**
     * With force true, saved_device is kept. If playing, the current list is written into the
     * playlist slot whose name matches the localized now-playing tag, and stop is sent. Playlists
     * are then saved and App.fp dropped. The service is stopped and all tracked activities
     * finished, and App.ConnectedDevice is cleared last.
     */
    public void Disconnect(Context context, boolean force) {
        new NotificationUtil(context).cancelNotification();
        if (!force)
            App.Settings.Update("saved_device", "");
        if (App.ConnectedDevice != null) {
            if (App.ConnectedDevice.playing && App.fp != null) {
                for (int i = 0; i < App.fp.Playlists.size(); i++) {
                    if (App.fp.Playlists.get(i).Name.equals(context.getResources().getString(R.string.tag_sys_nowplaying))) {
                        App.fp.Playlists.set(i, App.PlayingList);
                        break;
                    }
                }

                App.ConnectedDevice.Stop(context);
            }

            try {
                App.fp.SaveData(context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            App.fp = null;
        }
        Util.log("xxx", " Destroying  App.ConnectedDevice.btService is null : " + (App.ConnectedDevice.btService == null));
        if (App.ConnectedDevice.btService != null) {
            Util.log("xxx", " Destroying  App.ConnectedDevice.btService ");
            App.ConnectedDevice.btService.stopSelf();
            App.ConnectedDevice.btService.disconnectDevice();
            ActivityCollector.finishAll();
            App.ConnectedDevice.btService = null;

            if ((Boolean) App.Settings.Get("is_save_volume", Boolean.toString(false), com.ixvonia.utils.SettingOption.OptionType.BOOLEAN)) {
                // Stores this instance's volume, read after the service has been torn down.
                App.Settings.Update("saved_volume", Integer.toString(volume));
            }
        }
        App.ConnectedDevice = null;
    }

    public void WriteBatteryLog() {

    }

    /**
     * Only a wireless update has anything to close. Its streams are closed and the temp download
     * is copied into the file named after the Bluetooth address without colons plus the card flag.
     * Any old copy at that name is deleted first. After a transfer error nothing is copied.
     */
    public void StopUpdateMDB() throws IOException {
        // mdbUpdating is cleared on all three branches. If a close or the copy throws, the
        // IOException leaves before that line runs and mdbUpdating stays true. Neither temp file
        // is deleted here.
        switch (mdbUpdateType) {
            case Manual:
                break;
            case OTG:
                break;
            case Wireless:
                if (tempFileOutputStream != null)
                    tempFileOutputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (mdbUpdatingError)
                    break;
                Util.log("XXX", "Move From " + tempMdbFile + " to " + Consts.DATA_DIR + App.ConnectedDevice.btDevice.getAddress().replace(":", "") + "." +
                        App.ConnectedDevice.TF_FLAG + ".data.dat");
                // Example: address 00:11:22:33:44:55 with flag F gives 001122334455.F.data.dat
                // under DATA_DIR.
                File dataFile = new File(Consts.DATA_DIR + App.ConnectedDevice.btDevice.getAddress().replace(":", "") + "." +
                        App.ConnectedDevice.TF_FLAG + ".data.dat");
                if (dataFile.exists()) {
                    dataFile.delete();
                }
                Util.CopyFile(tempMdbFile, Consts.DATA_DIR + App.ConnectedDevice.btDevice.getAddress().replace(":", "") + "." +
                        App.ConnectedDevice.TF_FLAG + ".data.dat");
                break;
        }
        mdbUpdating = false;
    }

    public void WriteBluetoothSendLog(String packet){

    }

    public void WriteBluetoothReceiveLog(String packet){

    }

    /**
     * Manual and OTG only send command 17. Wireless sends the delay as command 34, blocks the
     * calling thread for two seconds, then prepares the temp files and sends command 40.
     */
    public void StartUpdateMDB(Context context) throws IOException {
        mdbUpdating = true;
        mdbUpdatingError = false;
        switch (mdbUpdateType) {
            case Manual:
            case OTG:
                Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 17));
                break;
            case Wireless:
                Util.log("xxx", "SET SPEED");
                Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 34,(byte) wireLessDelay));
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A Random seeded with 1 returns the same first value on every call, so the name
                // differs between runs only through its month-day-hour-minute-second stamp.
                int rand = new Random(1).nextInt(1000000);
                tempMdbFile = Consts.DATA_DIR + "TEMP_" + new SimpleDateFormat("MMddHHmmss").format(new Date()) + rand;
                File tmpFile = new File(tempMdbFile);
                if (tmpFile != null && tmpFile.exists())
                    tmpFile.delete();
                // mkdir creates only the last directory level, so the parent of DATA_DIR must
                // already exist.
                tmpFile = new File(Consts.DATA_DIR);
                if (tmpFile != null && !tmpFile.exists())
                    tmpFile.mkdir();

                tmpFile = new File(tempMdbFile);
                tmpFile.createNewFile();
                try {
                    // Both streams append: the main one to the temp path and a second to a sibling
                    // ending in .temp. If opening fails, the exception is only printed and the
                    // fields keep their previous values, which StopUpdateMDB null-checks.
                    fileOutputStream = new FileOutputStream(tmpFile, true);
                    tempFileOutputStream = new FileOutputStream(tmpFile + ".temp", true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mdbHeaderGot = false;
                mdb_ustatus_file_count = 0;
                mdb_ustatus_directory_count = 0;
                readPos = 0;
                writePos = 0;
                Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 40));
                break;
        }

    }

    /**
     * Sets mdbTesting, which makes GetBatteryState skip its polling. Nothing here clears that flag
     * again.
     */
    public void StartSpeedTest(int delay) {
        mdbTesting = true;
        Arrays.fill(testResult, 0);
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 42,(byte)delay));
    }

    public void GetPlayingPos() {

        // Sends command 15 and returns at once; nothing here waits for a reply.
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 15));

    }

    public void GetTotalTime() {

        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 7));

    }

    public void GetTFInfo() {
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 39));
    }

    public void Play(Context context) {
        Play(context, 0, 0);
    }

    /**
     * After the play command it posts the notification and puts btService in the foreground under
     * the app_name id, so btService must be non-null.
     */
    public void Play(Context context, int seconds, int totalTime) {
        Play(seconds, totalTime);
        NotificationUtil notificationUtil = new NotificationUtil(context);
        notificationUtil.sendNotification();
        btService.startForeground(R.string.app_name, notificationUtil.notification);
    }

    /**
     * A seconds value of 0 means start at the file's own start time. The record's bytes 0-3 hold
     * No, 4-7 clus, 8-11 index, 12-19 are zero and 20-23 hold seconds, all big-endian. Example:
     * 300 seconds becomes 00 00 01 2C.
     */
    public void Play(int seconds, int totalTime) {
        receiving = true;
        receivingCounter = 0;
        switching = true;
        switchingCounter = 0;

        com.ixvonia.medialib.File f = App.PlayingList.GetPlayingFile();

        if (seconds == 0)
            seconds = f.getStartTime();

        Util.log("xxx", "Play : " + seconds);
        { //Start to play
            byte[] songInfo = {
                    (byte) (f.No >> 24), (byte) (f.No >> 16), (byte) (f.No >> 8), (byte) f.No,
                    (byte) (f.clus >> 24), (byte) (f.clus >> 16), (byte) (f.clus >> 8), (byte) f.clus,
                    (byte) (f.index >> 24), (byte) (f.index >> 16), (byte) (f.index >> 8), (byte) f.index,
                    (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds
            };
            Utils.sendBtCmd(btService, Utils.getCmdWithSongInfo((byte) 1, songInfo));
        }

        App.PlayingList.PlayingFilePlayTime = seconds;
        App.PlayingList.PlayingFileTotalTime = totalTime;

        // Records the list position as played on each Play, including repeats of the same
        // position.
        App.PlayingList.PlayedFiles.add(App.PlayingList.Position);
        playing = true;
    }

    /**
     * Marks playback stopped before sending command 2 with a zero time. It still refreshes the
     * notification and keeps the service in the foreground.
     */
    public void Pause(Context context) {
        Util.log("xxx", "Pause ");
        com.ixvonia.medialib.File f = App.PlayingList.GetPlayingFile();
        playing = false;
        byte[] songInfo = {
                (byte) (f.No >> 24), (byte) (f.No >> 16), (byte) (f.No >> 8), (byte) f.No,
                (byte) (f.clus >> 24), (byte) (f.clus >> 16), (byte) (f.clus >> 8), (byte) f.clus,
                (byte) (f.index >> 24), (byte) (f.index >> 16), (byte) (f.index >> 8), (byte) f.index,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0
        };
        Utils.sendBtCmd(btService, Utils.getCmdWithSongInfo((byte) 2, songInfo));

        NotificationUtil notificationUtil = new NotificationUtil(context);
        notificationUtil.sendNotification();
        btService.startForeground(R.string.app_name, notificationUtil.notification);
    }

    /**
     * Sends command 3 with the same record layout and a zero time.
     */
    public void Resume(Context context) {
        Util.log("xxx", "Resume ");
        playing = true;
        com.ixvonia.medialib.File f = App.PlayingList.GetPlayingFile();

        byte[] songInfo = {
                (byte) (f.No >> 24), (byte) (f.No >> 16), (byte) (f.No >> 8), (byte) f.No,
                (byte) (f.clus >> 24), (byte) (f.clus >> 16), (byte) (f.clus >> 8), (byte) f.clus,
                (byte) (f.index >> 24), (byte) (f.index >> 16), (byte) (f.index >> 8), (byte) f.index,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        };
        Utils.sendBtCmd(btService, Utils.getCmdWithSongInfo((byte) 3, songInfo));
        NotificationUtil notificationUtil = new NotificationUtil(context);
        notificationUtil.sendNotification();
        btService.startForeground(R.string.app_name, notificationUtil.notification);

    }

    /**
     * When not playing nothing is sent. Either way it returns 0, and it does not update
     * PlayingFilePlayTime.
     */
    public int Seek(int seconds) {
        Util.log("xxx", "Seek " + seconds);
        if (!playing) {
            return 0;
        }

        com.ixvonia.medialib.File f = App.PlayingList.GetPlayingFile();

        byte[] songInfo = {
                (byte) (f.No >> 24), (byte) (f.No >> 16), (byte) (f.No >> 8), (byte) f.No,
                (byte) (f.clus >> 24), (byte) (f.clus >> 16), (byte) (f.clus >> 8), (byte) f.clus,
                (byte) (f.index >> 24), (byte) (f.index >> 16), (byte) (f.index >> 8), (byte) f.index,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) (seconds >> 0),
        };

        Utils.sendBtCmd(btService, Utils.getCmdWithSongInfo((byte) 4, songInfo));

        return 0;
    }

    public void PlayPrevious(Context context) {
        PlayPrevious(context, false);
    }

    /**
     * PrevFile takes no mode argument, so for a user action in One mode, App.playMode is switched
     * to PlayList around the call and then put back. A null result stops playback without sending
     * anything. Otherwise the chosen file plays from its start time.
     */
    public void PlayPrevious(Context context, boolean userAction) {
        Util.log("xxx", "PlayPrevious ");

        com.ixvonia.medialib.File nextFile = null;
        if (userAction) {
            if (App.playMode == App.PlayMode.One) {
                App.playMode = App.PlayMode.PlayList;
                nextFile = App.PlayingList.PrevFile();
                App.playMode = App.PlayMode.One;
            } else {
                nextFile = App.PlayingList.PrevFile();
            }
        } else {
            nextFile = App.PlayingList.PrevFile();
        }

        if (nextFile == null)
            playing = false;
        else {
            Play(context);
        }
    }

    public void PlayNext(Context context) {
        PlayNext(context, false);
    }

    /**
     * The same mode swap as PlayPrevious; here NextFile receives App.playMode, which is PlayList
     * during the swap.
     */
    public void PlayNext(Context context, boolean userAction) {
        Util.log("xxx", "PlayNext ");
        com.ixvonia.medialib.File nextFile = null;
        if (userAction) {
            if (App.playMode == App.PlayMode.One) {
                App.playMode = App.PlayMode.PlayList;
                nextFile = App.PlayingList.NextFile(App.playMode);
                App.playMode = App.PlayMode.One;
            } else {
                nextFile = App.PlayingList.NextFile(App.playMode);
            }
        } else {
            nextFile = App.PlayingList.NextFile(App.playMode);
        }

        if (nextFile == null)
            playing = false;
        else
            Play(context);
    }

    public void GetSN() {
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 32));
    }


    /**
     * Cancels the notification and sends command 14 but leaves the playing flag unchanged.
     */
    public void Stop(Context context) {
        new NotificationUtil(context).cancelNotification();
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 14));
    }

    public void GetTFFlag() {
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 38));
    }

    /**
     * Skipped while App.ConnectedDevice is in a speed test.
     */
    public void GetBatteryState() {
        if (!App.ConnectedDevice.mdbTesting)
            Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 35));
    }

    public void GetFirmwareVersion() {
        Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 8));
    }

    /**
     * Sent as a raw GAIA packet through sendGAIAPacket instead of the short-command helper.
     */
    public void GetBluetoothFwVersion() {
        byte[] packet = {(byte) 0xff, (byte) 0x01, (byte) 0x00, (byte) 0x02,
                (byte) 0x00, (byte) 0x0a, (byte) 0x70, (byte) 0x02,
                (byte) 0x00, (byte) 0x01};
        btService.sendGAIAPacket(packet);
    }

    /**
     * Clamps to 0..32, so 40 becomes 32. Command 24 goes out only when the clamped value differs
     * from the stored one. The volume is always stored, and it is persisted when save-volume is
     * on.
     */
    public void SetVolume(int vol) {
        Util.log("xxx", "Set Volume : " + vol);
        if (vol > 32) vol = 32;
        if(vol < 0) vol = 0;
        if (App.ConnectedDevice.volume != vol)
            Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 24, (byte) vol));
        App.ConnectedDevice.volume = vol;
        if ((Boolean) App.Settings.Get("is_save_volume", Boolean.toString(false), com.ixvonia.utils.SettingOption.OptionType.BOOLEAN)) {
            App.Settings.Update("saved_volume", Integer.toString(vol));
        }
    }

    /**
     * 0 sends command 16 with no argument. Any other value goes as command 9 with the minutes cast
     * to a byte, so 300 arrives as 44.
     */
    public void SetAutoPowerOff(int minutes) {
        Util.log("xxx", "SetAutoPowerOff : " + minutes);

        if (minutes == 0)
            Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 16));
        else
            Utils.sendBtCmd(btService, Utils.getShortCmdByCmdCode((byte) 9, (byte) minutes));
    }

}
