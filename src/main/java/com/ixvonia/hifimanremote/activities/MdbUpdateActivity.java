/*
 * Runs an MDB update on the connected device and then gets its data file in one of three ways:
 * wireless, from a USB stick over OTG, or from a file already waiting in the incoming folder
 * (manual). onCreate picks the file name, and then either imports a waiting manual file at once or
 * starts the update and posts refreshView. refreshView polls the shared App.ConnectedDevice flags
 * once a second to redraw the screen and, once updating stops, to reload or import the data. For
 * OTG, mOtgReceiver reacts to USB attach and permission broadcasts and leads through
 * readUDiskDevsList, readDevice and readFromUDisk to copy the file off the stick. Each successful
 * path ends by calling App.fp.LoadData.
 */
package com.ixvonia.hifimanremote.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.partition.Partition;
import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;

public class MdbUpdateActivity extends ServiceActivity {
    /**
     * Holds the activity itself so the anonymous runnable, receiver and listeners can reach it
     * where this would mean the inner class.
     */
    private final Context context = this;
    /**
     * Created with the activity on the main thread, so refreshView runs there and may touch views
     * directly.
     */
    private Handler refreshViewHandler = new Handler();
    private TextView u_disk_show;
    private Button u_disk_write, u_disk_read;
    private EditText u_disk_edt;
    /**
     * Filled by readUDiskDevsList; getUsbMass searches it when a permission answer arrives, so
     * only devices found by the last scan can be matched.
     */
    private UsbMassStorageDevice[] storageDevices;
    /**
     * Root directory of the first partition of the device last opened by readDevice; readFromUDisk
     * lists only this folder.
     */
    private UsbFile cFolder;
    /**
     * Action of the PendingIntent handed to requestPermission; the system's answer comes back as a
     * broadcast with this action, which registerUDiskReceiver subscribes mOtgReceiver to.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";
    /**
     * Set in onCreate before refreshView is first posted, which measures the elapsed time from it.
     */
    Date startTime;

    /**
     * Each screen starts from IXVONIA0.DAT; onCreate may switch it for this screen.
     */
    private String U_DISK_FILE_NAME = "IXVONIA0.DAT";
    /**
     * Keeps the receiver from being registered twice, and keeps unregisterReceiver from being
     * called on a receiver that is not registered, which Android rejects with an exception.
     */
    private boolean mOtgReceiverRegistered = false;

    /**
     * tipCounter picks which msg_update_tip_N string is shown, and tipSubCounter counts the
     * one-second ticks spent on it.
     */
    int tipCounter = 1;
    int tipSubCounter = 0;
    /**
     * One poll tick; it posts itself again only while there is more to show or wait for, so a
     * branch that returns or breaks without posting ends the polling.
     */
    Runnable refreshView = new Runnable() {
        @Override
        public void run() {
            if(App.ConnectedDevice == null)
            {
                return;
            }
            // On error the back button is shown and the method returns without posting again, so
            // polling stops here.
            if(App.ConnectedDevice.mdbUpdatingError)
            {
                ((ImageView)findViewById(R.id.mdb_update_icon)).setImageResource(R.drawable.mdb_update_error);
                ((Button)findViewById(R.id.mdb_update_btn_back)).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.mdb_update_btn_back)).setText(R.string.button_return);
                ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(R.string.msg_update_tip_error);
                ((TextView)findViewById(R.id.mdb_update_title)).setText(R.string.mdb_updating_error_title);
                ((TextView)findViewById(R.id.mdb_update_status)).setVisibility(View.INVISIBLE);
                ((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
                return;
            }
            if(App.ConnectedDevice == null)
            {
                return;
            }

            if (App.ConnectedDevice.mdbUpdateType == Device.UpdateType.Wireless)
            {
                // Each wireless tick bumps tipSubCounter; when it passes 15 it goes back to 0 and
                // the next tip comes up, so a tip stays for about 16 seconds.
                tipSubCounter++;
                if(tipSubCounter > 15)
                {
                    tipCounter++;
                    tipSubCounter = 0;
                }
                // tipCounter wraps from 9 back to 1, so the string looked up by name in the app
                // package is always one of msg_update_tip_1 to msg_update_tip_8.
                if(tipCounter > 8)
                {
                    tipCounter = 1;
                }
                ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(context.getResources().getIdentifier("msg_update_tip_" + tipCounter, "string", "com.ixvonia.hifimanremote") );
                ((TextView)findViewById(R.id.mdb_update_status)).setText(String.format(getString(R.string.string_update_state_format),App.ConnectedDevice.mdb_ustatus_directory_count, App.ConnectedDevice.mdb_ustatus_file_count));
            }
            else
            {
                ((TextView)findViewById(R.id.mdb_update_tv_tip)).setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.mdb_update_status)).setVisibility(View.INVISIBLE);
            }

            Date endTime = new Date();
            // Milliseconds become whole seconds by integer division, so for example 125,400 ms
            // gives 125.
            int elapsedTimeSeconds = (int)(endTime.getTime()-startTime.getTime())/1000;
            // While the device still reports mdbUpdating, the elapsed time is refreshed and the
            // tick comes again in one second.
            if(App.ConnectedDevice.mdbUpdating)
            {
                ((TextView)findViewById(R.id.mdb_update_elapsed_time)).setText(String.format(getString(R.string.string_update_et_format), Util.FormatTime(elapsedTimeSeconds)));

                switch(App.ConnectedDevice.mdbUpdateType)
                {
                    case OTG:
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(R.string.msg_update_tip_before_OTG);
                    break;
                }

                refreshViewHandler.postDelayed(refreshView, 1000);
            }
            else
            {
                // The update has finished; what happens next depends on how the data reaches the
                // phone.
                switch (App.ConnectedDevice.mdbUpdateType)
                {
                    // The wireless data is already in, so the data is reloaded and no new tick is
                    // posted.
                    case Wireless:
                        try
                        {
                            App.fp.LoadData(context);
                        }catch(JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // For OTG the screen shows the done state and keeps polling every second; the
                    // data itself comes in later through mOtgReceiver when a stick is attached.
                    case OTG:
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(R.string.msg_update_tip_OTG);
                        ((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
                        ((ImageView)findViewById(R.id.mdb_update_icon)).setImageResource(R.drawable.mdb_update_done);
                        ((TextView)findViewById(R.id.mdb_update_title)).setText(R.string.mdb_updating_otg_done_title);
                        refreshViewHandler.postDelayed(refreshView, 1000);
                        break;
                    // For manual, each tick checks for the file in the incoming folder and posts
                    // again until the file appears.
                    case Manual:
                        ((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
                        ((ImageView)findViewById(R.id.mdb_update_icon)).setImageResource(R.drawable.mdb_update_done);
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(R.string.msg_update_tip_manual);
                        ((TextView)findViewById(R.id.mdb_update_title)).setText(R.string.mdb_updating_manual_done_title);
                        // mkdir creates only the last folder of the path, not missing parents.
                        File dir = new File(Consts.INCOMING_DIR);
                        if(!dir.exists())
                        {
                            dir.mkdir();
                        }
                        // Only the name chosen in onCreate is looked for, so a file that turns up
                        // under the other name is not seen here.
                        File ud = new File(Consts.INCOMING_DIR + U_DISK_FILE_NAME);
                        if(!ud.exists())
                        {
                            refreshViewHandler.postDelayed(refreshView, 1000);
                            break;
                        }

                        // The target name is the Bluetooth address without colons, a dot, TF_FLAG
                        // and ".data.dat"; address 00:11:22:33:44:55 gives
                        // 001122334455.<TF_FLAG>.data.dat in DATA_DIR, the same name that onCreate
                        // and readFromUDisk write.
                        File dest = new File(Consts.DATA_DIR +
                                App.ConnectedDevice.btDevice.getAddress().replace(":", "").trim() + "." +
                                App.ConnectedDevice.TF_FLAG +
                                ".data.dat");
                        ud.renameTo(dest);

                        // The receiver is registered in onResume, and unregistered here only if it
                        // still is.
                        unregisterUDiskReceiver();
                        try {
                            App.fp.LoadData(context);
                        }catch(JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };
    /**
     * Handles the three broadcasts registered in registerUDiskReceiver: an attach starts a scan, a
     * detach only shows a toast, and a permission answer opens the device it names.
     */
    private BroadcastReceiver mOtgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // A scan runs only when the attach broadcast carries a device; the scan then
                    // looks at every mass storage device, not just this one.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        showToastMsg(  "USB OTG线缆已插入" );
                        readUDiskDevsList(); //获取U盘存储设备
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    showToastMsg(       "USB OTG线缆已拔出"   );
                    break;
                // Answer to a request made in readUDiskDevsList; the device is read only if
                // permission was granted.
                case ACTION_USB_PERMISSION:

                    UsbDevice usbDeviceOTG = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        // usb授权，初始化设备
                        if (usbDeviceOTG != null) {
                            // getUsbMass finds the device only if the last scan in
                            // readUDiskDevsList listed it.
                            UsbMassStorageDevice device = getUsbMass(usbDeviceOTG);
                            readDevice(device);
                        }else{
                            showToastMsg(   "没有插入USB OTG线缆"    );
                        }
                    } else {
                        showToastMsg(  "未获取到USB控制权限");
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the screen on, picks the data file name, and either imports a manual file that is
     * already waiting or starts the update and begins polling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdb_update);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With no device connected, only the layout is shown: no update starts and no poll is
        // posted.
        if(App.ConnectedDevice == null)
        {
            return;
        }
        // An all-zero TF_FLAG switches the default file name to IXVONIA.DAT.
        if(App.ConnectedDevice.TF_FLAG.equals("0000000000000000"))
        {
            U_DISK_FILE_NAME = "IXVONIA.DAT";
        }

        startTime = new Date();
        // For a manual update the two known file names are checked first, so a file copied in
        // before this screen opened is taken at once.
        if(App.ConnectedDevice.mdbUpdateType == Device.UpdateType.Manual) {
            ((TextView)findViewById(R.id.mdb_update_tv_tip)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.mdb_update_tv_tip)).setText(R.string.msg_update_tip_manual);
            File ud;
            ud = new File(Consts.INCOMING_DIR + "IXVONIA.DAT");
            if(ud.exists())
            {
                U_DISK_FILE_NAME = "IXVONIA.DAT";
            }

            // Checked after IXVONIA.DAT, so IXVONIA0.DAT wins when both are present.
            ud = new File(Consts.INCOMING_DIR + "IXVONIA0.DAT");
            if(ud.exists())
            {
                U_DISK_FILE_NAME = "IXVONIA0.DAT";
            }

            // If neither file exists, U_DISK_FILE_NAME keeps the value set above and refreshView
            // waits for that name.
            ud = new File(Consts.INCOMING_DIR + U_DISK_FILE_NAME);

            if (ud.exists())
            {
                File dest = new File(Consts.DATA_DIR +
                        App.ConnectedDevice.btDevice.getAddress().replace(":", "").trim() + "." +
                        App.ConnectedDevice.TF_FLAG +
                        ".data.dat");
                ud.renameTo(dest);

                try {
                    App.fp.LoadData(context);
                }catch(JSONException e) {
                    e.printStackTrace();
                }

                // This return skips starting an update, wiring the back button and posting
                // refreshView, since the data is already imported.
                return;
            }
        }

        try {
            // Playback is flagged as stopped before the update starts on the device.
            if(App.ConnectedDevice.playing)
            {
                App.ConnectedDevice.playing = false;
            }
            // If starting the update throws, the error is only printed and polling still begins
            // below.
            App.ConnectedDevice.StartUpdateMDB(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

       findViewById(R.id.mdb_update_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The first tick comes one second after the update starts; each tick after that posts the
        // next.
        refreshViewHandler.postDelayed(refreshView, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A wireless update's poll ends by itself once the data is in, and reloads it; the OTG
        // and manual polls would go on for good.
        if (App.ConnectedDevice == null || App.ConnectedDevice.mdbUpdateType != Device.UpdateType.Wireless)
            refreshViewHandler.removeCallbacks(refreshView);
        unregisterUDiskReceiver();
    }

    @Override
    protected  void onResume() {
        // The receiver is registered on a resume unless it still is; it is unregistered after a
        // successful import and when the screen is destroyed.
        registerUDiskReceiver();
        super.onResume();
    }

    /**
     * Looks in the stick's root folder for a file whose name matches U_DISK_FILE_NAME exactly and
     * copies it to the data file.
     */
    private void readFromUDisk(){
        UsbFile[] files = new UsbFile[0];
        boolean readOK = false;
        try {
            // If listing throws, files stays the empty array and nothing is copied.
            files = cFolder.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(null != files && files.length >0){
            for(UsbFile file : files){
                if(file.getName().equals(U_DISK_FILE_NAME)){
                    File target = new File(Consts.DATA_DIR +
                            App.ConnectedDevice.btDevice.getAddress().replace(":", "").trim() + "." +
                            App.ConnectedDevice.TF_FLAG +
                            ".data.dat");
                    // The file is copied beside the target first; only a whole copy replaces the
                    // old target, so a failed copy keeps the old data and readOK stays unset.
                    File temp = new File(target.getPath() + ".tmp");
                    if(saveUSbFileToLocal(file, temp.getPath()))
                    {
                        if(target.exists())
                            target.delete();
                        readOK = temp.renameTo(target);
                    }
                    // Only the first matching file is tried, whether its copy works or not.
                    break;
                }
            }

            // After a good copy the USB broadcasts are no longer needed, so a later attach does
            // not import again, and the new data is loaded.
            if(readOK)
            {
                unregisterUDiskReceiver();
                try {
                    App.fp.LoadData(context);
                }catch(JSONException e) {
                    e.printStackTrace();
                }

                return;
            }
        }
    }

    /**
     * The same receiver is registered twice, once for the app's own permission action and once for
     * the system's attach and detach actions.
     */
    private void registerUDiskReceiver(){
        if (mOtgReceiverRegistered)
            return;
        mOtgReceiverRegistered = true;
        IntentFilter usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        this.registerReceiver(mOtgReceiver, usbPermissionFilter);

        IntentFilter usbExternalStorage = new IntentFilter();
        usbExternalStorage.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbExternalStorage.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.registerReceiver(mOtgReceiver, usbExternalStorage);
    }

    /**
     * The flag is cleared in every case, so calling this twice is harmless.
     */
    private void unregisterUDiskReceiver(){
        if (mOtgReceiverRegistered)
            unregisterReceiver(mOtgReceiver);
        mOtgReceiverRegistered = false;
    }

    /**
     * Scans for USB mass storage devices and reads each one the app already has permission for;
     * for the rest it asks the user, and the answer comes back as an ACTION_USB_PERMISSION
     * broadcast.
     */
    private void readUDiskDevsList(){
        UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        storageDevices = UsbMassStorageDevice.getMassStorageDevices(this); //获取存储设备

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_PERMISSION), 0); //获取权限
        for (UsbMassStorageDevice device : storageDevices) {

            // 先要获取USB权限
            if (usbManager.hasPermission(device.getUsbDevice())) {
                // Devices with permission are read at once; the others are read later from
                // mOtgReceiver if the user allows access.
                readDevice(device);

            } else {
                usbManager.requestPermission(device.getUsbDevice(), pendingIntent);
            }
        }

        // An empty scan only shows a toast asking for the OTG cable to be plugged in.
        if (storageDevices.length == 0) {
            showToastMsg( "请插入USB OTG线缆");// 用toast弹出提示
        }
    }

    //根据插入的USB设备，获取UsbMassStorageDevice设备。
    private UsbMassStorageDevice getUsbMass(UsbDevice usbDevice) {
        // The first device in the last scan whose UsbDevice equals the given one is returned, or
        // null if none does.
        for (final UsbMassStorageDevice massStorageDevice : storageDevices) {
            if (usbDevice.equals(massStorageDevice.getUsbDevice())) {
                return massStorageDevice;
            }
        }
        return null;
    }

    /**
     * Opens the device, takes its first partition's file system and hands its root folder to
     * readFromUDisk through cFolder.
     */
    private void readDevice(UsbMassStorageDevice device) {
        try {
            // init must come before getPartitions; any failure in this method is caught and only
            // printed.
            device.init(); // 必须先进行初始化

            // Only the first partition is read; others on the stick are ignored.
            Partition partition = device.getPartitions().get(0);
            FileSystem currentFs = partition.getFileSystem();
            currentFs.getVolumeLabel(); // 获取硬盘名
            Log.e("Capacity: ", currentFs.getCapacity() + "");//最大空间
            Log.e("Occupied Space: ", currentFs.getOccupiedSpace() + "");//占用空间
            Log.e("Free Space: ", currentFs.getFreeSpace() + "");//空闲空间
            Log.e("Chunk size: ", currentFs.getChunkSize() + "");//块大小

            cFolder = currentFs.getRootDirectory(); // 获取根目录，UsbFile类似java.io.File类

            // The copy runs while the device is still open; close comes after it.
            readFromUDisk();
            device.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToastMsg(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    private void saveText2UDisk(String text){
    }

    /**
     * Streams the file in 1 KB chunks. It returns false on any exception; the streams are closed
     * either way.
     */
    public boolean saveUSbFileToLocal(UsbFile usbFile, String localPath){
        boolean ret = false;
        try (UsbFileInputStream usbFileInputStream = new UsbFileInputStream(usbFile);
             FileOutputStream fos = new FileOutputStream(localPath)) {

            byte[] bytes = new byte[1024];
            int r = -1;
            // read returns how many bytes it filled, and only that many are written, so a last
            // chunk shorter than 1024 bytes is copied exactly.
            while((r = usbFileInputStream.read(bytes)) != -1){
                fos.write(bytes, 0, r);
            }
            fos.flush();
            // ret becomes true only after every chunk is written and flushed.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
