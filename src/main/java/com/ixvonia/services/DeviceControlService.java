/*
 * Decodes notification packets from the connected device and applies them to the shared
 * App.ConnectedDevice and App.PlayingList state. Each packet is classified by a command byte, then
 * handled in one switch whose branches update volume, battery, TF card info and playback timing,
 * refresh the notification, or move playback on. MDB data packets of one record are gathered
 * across calls in the static readBuf. On a record's last package they are laid out as labelled
 * fields in fileBuf by the two Copy helpers, which share the cursors Device.readPos and
 * Device.writePos. The raw and formatted bytes then go to the device's two output streams.
 */
package com.ixvonia.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;
import com.ixvonia.medialib.File;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.NotificationUtil;
import com.ixvonia.utils.Util;
import com.qualcomm.qti.gaiacontrol.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * All members are static, so the buffers below keep their contents between calls; an MDB record
 * spread over several packets builds up in them one packet per call.
 */
public class DeviceControlService {

    /**
     * Gathers the payloads of one MDB record. It is cleared when package 0 arrives and read by the
     * Copy helpers from Device.readPos onward.
     */
    static byte[] readBuf=new byte[1024];
    /**
     * Formatted record being built. It is zeroed before each record, so unused gaps stay zero.
     * Directory records write 0x200 bytes of it and file records write 1024.
     */
    static byte[] fileBuf=new byte[1024];

    /**
     * CMD_BUF is one raw packet. The context is used for toasts, notifications and starting an
     * activity.
     */
    public static void ParseReceiveData(byte [] CMD_BUF,final Context context) {
        // scratch buffer for 4-byte integer fields
        byte[] intBuf = new byte[4];

        // Every branch below reads or writes the connected device, so nothing is done without one.
        if (App.ConnectedDevice == null) return;
            // This 15-byte packet form is matched on bytes 3 and 10 before the normal command
            // dispatch. It returns right away so it never also reaches the switch.
            if (CMD_BUF.length==15 && CMD_BUF[10]==0x2e && CMD_BUF[3]==0x07){
                byte[] versionCode=new byte[6];
                // Takes the 6 bytes at offsets 9..14, which run to the end of the 15-byte packet.
                // The String is built with the platform default charset.
                System.arraycopy(CMD_BUF,9,versionCode,0,6);
                App.ConnectedDevice.btFirmwareVersion=new String(versionCode);
                return;
            }
        // Packets shorter than 10 bytes are ignored.
        if (CMD_BUF!=null && CMD_BUF.length>=10) {
            byte CMD = 0x00;
            // The command sits at offset 9, or at offset 10 when offset 9 is zero. Example: byte 9
            // = 0x00 and byte 10 = 0x55 selects the battery branch.
            if (CMD_BUF[9] != 0x00) CMD = CMD_BUF[9];
            else CMD = CMD_BUF[10];

            switch (CMD) {

                case 0x24: // volume
                    // Compares against the stored volume before overwriting it, so volumeChanged
                    // is true only when the new value differs.
                    if (App.ConnectedDevice.volume==CMD_BUF[10]) App.ConnectedDevice.volumeChanged=false;
                    else App.ConnectedDevice.volumeChanged=true;
                    App.ConnectedDevice.volume = CMD_BUF[10];
                    Util.log("BTSERVICE", "GOT Device volume : " + App.ConnectedDevice.volume);
                    break;
                case 0x55: // battery
                    // Once a charging-state change is flagged below, every battery packet returns
                    // here until that flag is cleared.
                    if (App.ConnectedDevice.batteryChargingStateChanged) return;
                    boolean oldBatteryCharging=App.ConnectedDevice.batteryCharging;
                    App.ConnectedDevice.batteryChargeable = CMD_BUF[10] == 1;
                    App.ConnectedDevice.batteryCharging = CMD_BUF[11] == 1;
                    // When charging state flips, the two running sums are reset, a countdown of 5
                    // is set and no level is decoded from this packet.
                    if (oldBatteryCharging!=App.ConnectedDevice.batteryCharging){
                        App.ConnectedDevice.lastBatterySum_1=0;
                        App.ConnectedDevice.lastBatterySum_2=0;
                        App.ConnectedDevice.batteryChargingStateChanged=true;
                        App.ConnectedDevice.batteryChargingStateChangedCounter=5;
                        break;
                    }
                    // battery_1 comes from bytes 12..13, placed in the last two slots of intBuf
                    // with the first two zeroed before conversion.
                    intBuf[0] = 0x00;
                    intBuf[1] = 0x00;
                    intBuf[2] = CMD_BUF[12];
                    intBuf[3] = CMD_BUF[13];
                    App.ConnectedDevice.battery_1 = Utils.byteToInt2(intBuf);
                    // battery_2 uses the four bytes 14..17.
                    intBuf[0] = CMD_BUF[14];
                    intBuf[1] = CMD_BUF[15];
                    intBuf[2] = CMD_BUF[16];
                    intBuf[3] = CMD_BUF[17];
                    App.ConnectedDevice.battery_2 = Utils.byteToInt2(intBuf);


                    // This log runs before RecalculateBattery, so the battery value it prints is
                    // the previous one.
                    Util.log("BTSERVICE", "GOT float battery : " + App.ConnectedDevice.battery_1 + " " + App.ConnectedDevice.battery_2+" "+App.ConnectedDevice.battery);
                    App.ConnectedDevice.RecalculateBattery();

                    // Clamps the result to 0..100. Example: 104 becomes 100 and -3 becomes 0.
                    if (App.ConnectedDevice.battery > 100)
                        App.ConnectedDevice.battery = 100;
                    if (App.ConnectedDevice.battery < 0)
                        App.ConnectedDevice.battery = 0;

                    // The notification is refreshed only while playing.
                    if (App.ConnectedDevice.playing) {
                        new NotificationUtil(context).sendNotification();
                    }
                    break;
                case 0x57: // MDB data
                    // After any MDB error, all further data packets are dropped.
                    if (App.ConnectedDevice.mdbUpdatingError) return;

                    // The payload starts after the 10-byte header. Its first two bytes are a
                    // control pair and the data follows them.
                    int dlen = CMD_BUF.length - 10;
                    byte[] btBuf = new byte[dlen];
                    System.arraycopy(CMD_BUF, 10, btBuf, 0, dlen);

                    // In test mode each packet marks slot btBuf[0]*32+btBuf[1] as received.
                    // Example: 2 and 5 mark slot 69. The test-finished branch later checks 640
                    // slots.
                    if (App.ConnectedDevice.mdbTesting) {
                        App.ConnectedDevice.testCounter = 0;
                        Device.testResult[btBuf[0] * 32 + btBuf[1]] = 1;

                    }
                    if (App.ConnectedDevice.mdbUpdating) {
                        // Until the header is complete, data after the control pair is appended
                        // unchanged to both streams, counting up to 0x200 bytes in
                        // Device.writePos.
                        if (!App.ConnectedDevice.mdbHeaderGot) {
                            try {
                                Device.writePos += dlen - 2;
                                int extra = 0;
                                // Trims the packet that crosses 0x200. Example: writePos 0x1F0
                                // plus 30 data bytes gives 0x20E, so extra is 14, only 16 bytes
                                // are written and the rest of that packet is dropped.
                                if (Device.writePos >= 0x200) {
                                    App.ConnectedDevice.mdbHeaderGot = true;
                                    extra = Device.writePos - 0x200;
                                    Device.writePos = 0x200;
                                }
                                Util.log("BTSERVICE", "No:" + btBuf[0] + "-" + btBuf[1] + " App.ConnectedDevice.writePos = " + Integer.toHexString(Device.writePos));
                                // The same bytes go to both the temporary and the main stream.
                                App.ConnectedDevice.tempFileOutputStream.write(btBuf, 2, dlen - 2 - extra);
                                App.ConnectedDevice.fileOutputStream.write(btBuf, 2, dlen - 2 - extra);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Setting the error flag makes every later data packet return at
                                // the check above.
                                App.ConnectedDevice.mdbUpdatingError = true;
                            }
                            // Header packets never reach the record parsing below.
                            return;
                        }
                        // btBuf[0] is a signed byte, so the shift gives 0 when the top bit is
                        // clear and 255 when it is set; 0 is handled as a directory record. The
                        // low 7 bits are the package count. Example: 0x83 gives 255 and 3
                        // packages.
                        int isDirectory = (btBuf[0] >> 7) & 0xFF;
                        int pkgCount = btBuf[0] & 0x7F;
                        byte curPackage = btBuf[1];

                        // Package 0 is always accepted and starts a record; any other package must
                        // follow the last id by exactly one. Example: last 1 and current 3 sets
                        // the error flag.
                        if (curPackage != 0 && App.ConnectedDevice.mdbUpdatingLastPackageId != curPackage - 1) {
                            Util.log("BTSERVICE", "Data Receive Error  curPackage:" + curPackage + " / lastPackage " + App.ConnectedDevice.mdbUpdatingLastPackageId);
                            App.ConnectedDevice.mdbUpdatingError = true;
                            return;
                        }
                        App.ConnectedDevice.mdbUpdatingLastPackageId = curPackage;

                        // The placement offset uses this packet's own length, so the layout holds
                        // only when all packages of a record are the same size.
                        int packageLength = dlen - 2;

                        Util.log("BTSERVICE", "Package = " + curPackage + " / " + pkgCount + " data size:" + packageLength);


                        // Package 0 clears the gathering buffer and counts the record as a
                        // directory or a file.
                        if (curPackage == 0) {
                            Arrays.fill(readBuf, (byte) 0);
                            if (isDirectory == 0x00)
                                App.ConnectedDevice.mdb_ustatus_directory_count++;
                            else
                                App.ConnectedDevice.mdb_ustatus_file_count++;
                        }
                        // Example: packageLength 100 and package 2 fill readBuf bytes 200..299.
                        System.arraycopy(btBuf, 2, readBuf, packageLength * curPackage, packageLength);

                        // On the last package the record is reformatted. Reading starts at offset
                        // 2, so the first two bytes of the gathered data are skipped, and writing
                        // starts at 0.
                        if (curPackage == pkgCount - 1) {
                            Arrays.fill(fileBuf, (byte) 0);
                            Device.readPos = 2;
                            Device.writePos = 0;
                            if (isDirectory == 0x00) {

                                // Each field gets an ASCII label. Fixed fields copy their exact
                                // width, while NAM reserves 127 bytes whatever its real length.
                                // The fields take 8+8+8+131+5+12 = 172 bytes in all.
                                CopyFixedLengthData(2, "MDDIR=");
                                CopyFixedLengthData(4, "CLU=");
                                CopyFixedLengthData(4, "IND=");
                                CopyVariableLengthData(127, "NAM=");
                                CopyFixedLengthData(2, "pg=");
                                CopyFixedLengthData(4, "subcluc=");

                                // The text "end" fills bytes 0x1FD..0x1FF, closing the 0x200-byte
                                // record. The gap after the 172 bytes of fields stays zero from
                                // the fill.
                                Device.writePos = 0x1FD;
                                fileBuf[Device.writePos++] = 'e';
                                fileBuf[Device.writePos++] = 'n';
                                fileBuf[Device.writePos++] = 'd';

                                try {
                                    // The stream writes depend on output type. The temporary
                                    // stream gets the raw gathered data,
                                    // packageLength*(curPackage+1) bytes, and the main stream gets
                                    // the formatted record.
                                    App.ConnectedDevice.tempFileOutputStream.write(readBuf, 0, packageLength * (curPackage + 1));
                                    App.ConnectedDevice.fileOutputStream.write(fileBuf, 0, 0x200);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    App.ConnectedDevice.mdbUpdatingError = true;
                                }

                            } else {// file

                                // File records use the same label scheme. Through ET the fields
                                // take 942 bytes, then 5 fixed bytes and the 5-byte pg field bring
                                // writePos to 952.
                                CopyFixedLengthData(2, "MDBNO=");
                                CopyFixedLengthData(4, "CLU=");
                                CopyFixedLengthData(4, "IND=");
                                CopyVariableLengthData(256, "NAM=");
                                CopyFixedLengthData(8, "MTR=");
                                CopyFixedLengthData(8, "NTR=");
                                CopyVariableLengthData(80, "YEA=");
                                CopyVariableLengthData(128, "TIT=");
                                CopyVariableLengthData(128, "SIN=");
                                CopyVariableLengthData(128, "ALB=");
                                CopyVariableLengthData(128, "GEN=");
                                CopyFixedLengthData(8, "ST=");
                                CopyFixedLengthData(8, "ET=");

                                // Five fixed bytes are written between the ET and pg fields.
                                fileBuf[Device.writePos++] = (byte) 0xc5;
                                fileBuf[Device.writePos++] = (byte) 0x3f;
                                fileBuf[Device.writePos++] = (byte) 0xea;
                                fileBuf[Device.writePos++] = (byte) 0xa2;
                                fileBuf[Device.writePos++] = (byte) 0xf7;

                                CopyFixedLengthData(2, "pg=");

                                // Pads with the value 85 up to 1024. After 952 used bytes that is
                                // 72 bytes of padding.
                                while (Device.writePos < 1024) {
                                    fileBuf[Device.writePos++] = 85;
                                }

                                try {
                                    App.ConnectedDevice.tempFileOutputStream.write(readBuf, 0, packageLength * (curPackage + 1));
                                    App.ConnectedDevice.fileOutputStream.write(fileBuf, 0, 1024);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    App.ConnectedDevice.mdbUpdatingError = true;
                                }
                            }
                        }

                    }
                    break;
                case 0x56: // TF card flag
                    // Builds 16 uppercase hex characters from bytes 10..17. Formatting a Byte with
                    // %02x gives two digits even for negative bytes. An all-zero flag triggers a
                    // request for TF info.
                    App.ConnectedDevice.TF_FLAG = "";
                    for (int i = 0; i < 8; i++) {
                        App.ConnectedDevice.TF_FLAG += String.format("%02x", CMD_BUF[10 + i]).toUpperCase();
                    }
                    Util.log("BTSERVICE", "GOT TF CARD FLAG : " + App.ConnectedDevice.TF_FLAG);
                    if (App.ConnectedDevice.TF_FLAG.equals("0000000000000000")) {
                        App.ConnectedDevice.GetTFInfo();
                    }

                    break;
                case 0x58: // TF card size
                    long available = 0, capacity = 0;
                    // The layout depends on the flag. With an all-zero flag, bytes 10..13
                    // (available) and 14..17 (capacity) are little-endian cluster counts, scaled
                    // by 2^FAT64BytePSsec * 2^FAT64SePClus / 1024, and available is multiplied by
                    // a further 8. Example: exponents 9 and 6 give 32, so a count of 1000 gives
                    // capacity 32000 and available 256000.
                    if (App.ConnectedDevice.TF_FLAG.equals("0000000000000000")) {
                        String tsl = "";
                        for (int i = 10; i < 18; i++)
                            tsl += (CMD_BUF[i] & 0xFF) + " ";
                        Util.log("BTSERVICE", "GOT TF INFO : " + tsl);

                        // The 256L on the top byte makes the sum long, so a top byte of 128 or
                        // more does not overflow int.
                        available = ((CMD_BUF[10] & 0xFF) + (CMD_BUF[11] & 0xFF) * 256 + (CMD_BUF[12] & 0xFF) * 256 * 256 + (CMD_BUF[13] & 0xFF) * 256L * 256 * 256) * ((int) Math.pow(2, App.ConnectedDevice.FAT64BytePSsec) * (int) Math.pow(2, App.ConnectedDevice.FAT64SePClus) / 1024) * 8;
                        capacity = ((CMD_BUF[14] & 0xFF) + (CMD_BUF[15] & 0xFF) * 256 + (CMD_BUF[16] & 0xFF) * 256 * 256 + (CMD_BUF[17] & 0xFF) * 256L * 256 * 256) * ((int) Math.pow(2, App.ConnectedDevice.FAT64BytePSsec) * (int) Math.pow(2, App.ConnectedDevice.FAT64SePClus) / 1024);

                    } else {
                        // capacity comes first, then available space
                        capacity = (CMD_BUF[10] & 0xFF) + (CMD_BUF[11] & 0xFF) * 256 + (CMD_BUF[12] & 0xFF) * 256 * 256 + (CMD_BUF[13] & 0xFF) * 256 * 256 * 256;
                        // Both values are unscaled little-endian 4-byte counts.
                        available = (CMD_BUF[14] & 0xFF) + (CMD_BUF[15] & 0xFF) * 256 + (CMD_BUF[16] & 0xFF) * 256 * 256 + (CMD_BUF[17] & 0xFF) * 256 * 256 * 256;
                    }

                    // If either value is zero, the packet is dropped and the stored values are
                    // kept.
                    if (capacity == 0 || available == 0) return;

                    Util.log("BTSERVICE", "GOT TF INFO : " + available + "/" + capacity+"/("+App.ConnectedDevice.mdbSize+")");

                    Util.log("BTSERVICE", "CURRENT TF INFO : " + App.ConnectedDevice.TF_Available + "/" + App.ConnectedDevice.TF_Capacity);


                    // needUpdate is set when capacity changes, or when available leaves the window
                    // TF_Available ± (mdbSize*100 + 52428800). Example: stored 1,000,000,000 with
                    // mdbSize 0 triggers above 1,052,428,800 or below 947,571,200.
                    if (capacity != App.ConnectedDevice.TF_Capacity) {
                        Util.log("BTSERVICE", "TF capacity Changed!");
                        App.ConnectedDevice.needUpdate = true;
                    }
                    else if (available > (App.ConnectedDevice.TF_Available + (App.ConnectedDevice.mdbSize*100)+50L * 1024L * 1024L)) {
                        Util.log("BTSERVICE", "TF available_1" +
                                " Changed!");
                        App.ConnectedDevice.needUpdate = true;
                    } else if (available < (App.ConnectedDevice.TF_Available - (App.ConnectedDevice.mdbSize*100)-50L * 1024L * 1024L)) {
                        Util.log("BTSERVICE", "TF available_2"+
                                " Changed!");
                        App.ConnectedDevice.needUpdate = true;

                    }else {
                        Util.log("BTSERVICE", "TF Not Changed!");
                    }

                    // The values are stored even when nothing changed, so the next packet is
                    // compared with the latest report.
                    App.ConnectedDevice.TF_Available = available;
                    App.ConnectedDevice.TF_Capacity = capacity;
                    break;
                case 0x02: // command error
                    Util.log("BTSERVICE", "GOT BT_NOTIFY_CMD_ERROR ");
                    break;
                case 0x03: // no TF card
                    // With no TF card, auto power-off is set to 0xff, the device is disconnected
                    // and the discovery screen opens. NEW_TASK with CLEAR_TASK replaces the
                    // existing task stack, and NEW_TASK also lets a non-activity context start it.
                    Toast.makeText(context, R.string.msg_error_no_tf_card, Toast.LENGTH_SHORT).show();
                    Util.log("BTSERVICE", "GOT NO TF CARD");
                    App.ConnectedDevice.SetAutoPowerOff(0xff);
                    App.ConnectedDevice.Disconnect(context);
                    Intent intent = new Intent(context, DeviceDiscoveryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
                case 0x05: // MDB file end
                    // Only a status byte of 0 finishes the update. A failure of StopUpdateMDB sets
                    // the error flag.
                    if (CMD_BUF[10] == (byte) 0x00) {
                        try {
                            App.ConnectedDevice.StopUpdateMDB();
                            Util.log("BTSERVICE", "UPDATE Finished");
                        } catch (IOException e) {
                            e.printStackTrace();
                            App.ConnectedDevice.mdbUpdatingError = true;
                        }
                    }
                    break;
                case 0x26: // play previous
                    App.ConnectedDevice.PlayPrevious(context);
                    break;
                case 0x27: // play next
                    Util.log("BTSERVICE", "GOT BT_NOTIFY_PLAY_NEXT ");
                    App.ConnectedDevice.PlayNext(context);
                    break;
                case 0x09: // serial number
                    App.ConnectedDevice.SN = Utils.bytesToAscii(CMD_BUF, 10, CMD_BUF.length - 10);
                    Util.log("BTSERVICE", "GOT Device SN : " + App.ConnectedDevice.SN);
                    break;
                case 0x15: // firmware version
                    App.ConnectedDevice.firmwareVersion = Utils.bytesToAscii(CMD_BUF, 10, CMD_BUF.length - 10);
                    Util.log("BTSERVICE", "GOT Device Firmware Version : " + App.ConnectedDevice.firmwareVersion);
                    break;
                case 0x23: // bit depth
                    // The bit-depth, sample-rate and bit-rate packets each read a 4-byte value at
                    // offsets 31..34. Any one of them can complete the special combination, so
                    // each one repeats the same check and rewrite.
                    intBuf[0] = CMD_BUF[31];
                    intBuf[1] = CMD_BUF[32];
                    intBuf[2] = CMD_BUF[33];
                    intBuf[3] = CMD_BUF[34];
                    App.PlayingList.GetPlayingFile().bit = Utils.byteToInt2(intBuf);
                    if (App.PlayingList.GetPlayingFile().bit==32 && App.PlayingList.GetPlayingFile().bitRate==5645300 && App.PlayingList.GetPlayingFile().sampleRate==176400){
                        //Test DSD
                        App.PlayingList.GetPlayingFile().bit=1;
                        App.PlayingList.GetPlayingFile().sampleRate=2822650;
                    }
                    Util.log("BTSERVICE", "GOT Device bit : " + App.PlayingList.GetPlayingFile().bit);
                    break;
                case 0x12: // sample rate
                    intBuf[0] = CMD_BUF[31];
                    intBuf[1] = CMD_BUF[32];
                    intBuf[2] = CMD_BUF[33];
                    intBuf[3] = CMD_BUF[34];
                    App.PlayingList.GetPlayingFile().sampleRate = Utils.byteToInt2(intBuf);
                    if (App.PlayingList.GetPlayingFile().bit==32 && App.PlayingList.GetPlayingFile().bitRate==5645300 && App.PlayingList.GetPlayingFile().sampleRate==176400){
                        //Test DSD
                        App.PlayingList.GetPlayingFile().bit=1;
                        App.PlayingList.GetPlayingFile().sampleRate=2822650;
                    }
                    break;
                case 0x13: // bit rate
                    intBuf[0] = CMD_BUF[31];
                    intBuf[1] = CMD_BUF[32];
                    intBuf[2] = CMD_BUF[33];
                    intBuf[3] = CMD_BUF[34];
                    App.PlayingList.GetPlayingFile().bitRate = Utils.byteToInt2(intBuf);
                    if (App.PlayingList.GetPlayingFile().bit==32 && App.PlayingList.GetPlayingFile().bitRate==5645300 && App.PlayingList.GetPlayingFile().sampleRate==176400){
                        //Test DSD
                        App.PlayingList.GetPlayingFile().bit=1;
                        App.PlayingList.GetPlayingFile().sampleRate=2822650;
                    }
                    break;
                case 0x0F: // playing
                    App.ConnectedDevice.playing = true;
                    new NotificationUtil(context).sendNotification();
                    Util.log("BTSERVICE", "GOT Playside Play ");
                    break;
                case 0x11: // paused
                    // A pause is ignored when fewer than 3 time units remain, so playing stays
                    // true near the end of a track. Example: total 200 and play time 198.
                    if (App.PlayingList.PlayingFileTotalTime-App.PlayingList.PlayingFilePlayTime<3) break;
                    App.ConnectedDevice.playing = false;
                    new NotificationUtil(context).sendNotification();
                    Util.log("BTSERVICE", "GOT Playside Paused ");
                    break;
                case 0x14: // total time
                    Util.log("BTSERVICE", "playing BT_NOTIFY_TOTAL_TIME GET ");
                    intBuf[0] = CMD_BUF[31];
                    intBuf[1] = CMD_BUF[32];
                    intBuf[2] = CMD_BUF[33];
                    intBuf[3] = CMD_BUF[34];
                    App.PlayingList.PlayingFileTotalTime = Utils.byteToInt2(intBuf);
                    break;
                case 0x25: // play progress

                        // Progress is ignored while seeking. If not playing, the device is told to
                        // pause when the playlist has entries, and the packet is otherwise
                        // dropped. It is also ignored while switching tracks.
                        if (App.ConnectedDevice.seeking) break;
                        if (!App.ConnectedDevice.playing){
                            if (App.PlayingList.Files.size()>0) App.ConnectedDevice.Pause(context);
                            break;
                        }
                    if (App.ConnectedDevice.switching) break;
                        // Resets receivingCounter and marks progress as being received.
                        App.ConnectedDevice.receivingCounter = 0;
                        App.ConnectedDevice.receiving = true;
                        // Bytes 15..18 and 19..22 name the track the device is playing, as cluster
                        // and index. If these differ from the current file, the playlist is
                        // searched and Position moves to the first match. With no match Position
                        // stays as it is.
                        intBuf[0] = CMD_BUF[15];
                        intBuf[1] = CMD_BUF[16];
                        intBuf[2] = CMD_BUF[17];
                        intBuf[3] = CMD_BUF[18];
                        int new_clus = Utils.byteToInt2(intBuf);
                        intBuf[0] = CMD_BUF[19];
                        intBuf[1] = CMD_BUF[20];
                        intBuf[2] = CMD_BUF[21];
                        intBuf[3] = CMD_BUF[22];
                        int new_index = Utils.byteToInt2(intBuf);
                        if (new_clus != App.PlayingList.GetPlayingFile().clus || new_index != App.PlayingList.GetPlayingFile().index) {
                            for (int i = 0; i < App.PlayingList.Files.size(); i++) {
                                File f = App.PlayingList.Files.get(i);
                                if (f.clus == new_clus && f.index == new_index) {
                                    App.PlayingList.Position = i;
                                    Util.log("BTSERVICE", "Playing Position Fixed!");
                                    break;
                                }
                            }
                        }

                        intBuf[0] = CMD_BUF[31];
                        intBuf[1] = CMD_BUF[32];
                        intBuf[2] = CMD_BUF[33];
                        intBuf[3] = CMD_BUF[34];
                        // Play time is read from bytes 31..34.
                        App.PlayingList.PlayingFilePlayTime = Utils.byteToInt2(intBuf);

                        // Reaching a nonzero total time resets play time, clears playing and
                        // advances. A total and play time of 0 does not count as the end.
                        if (App.PlayingList.PlayingFilePlayTime != 0 && App.PlayingList.PlayingFilePlayTime==App.PlayingList.PlayingFileTotalTime){
                            App.PlayingList.PlayingFilePlayTime=0;
                            App.ConnectedDevice.playing = false;
                            Util.log("BTSERVICE", "Play end PLAY_NEXT ");
                            App.ConnectedDevice.PlayNext(context);
                        }

                        // The notification is refreshed on every progress packet.
                        new NotificationUtil(context).sendNotification();
                        File file=App.PlayingList.GetPlayingFile();
                        // A positive EndTime ends the track inside its file. The integer test play
                        // > EndTime-1 advances once play reaches EndTime. Example: EndTime 120
                        // advances at 120.
                        if (file.EndTime>0 && App.PlayingList.PlayingFilePlayTime> (file.EndTime-1)){
                            App.ConnectedDevice.PlayNext(context);
                        }
                    break;
                case 0x10: // playback error
                    Util.log("BTSERVICE", "GOT BT_NOTIFY_PLAY_ERR ");
                    Toast.makeText(context,R.string.msg_playback_error, Toast.LENGTH_LONG).show();
                    // The no-argument Handler posts to the calling thread's Looper. After 2000 ms
                    // it advances only if a device is still connected, since one may disconnect
                    // during the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (App.ConnectedDevice != null)
                                App.ConnectedDevice.PlayNext(context);
                        }
                    }, 2000);
                    break;

                case 0x59: // test finished
                    // The finish signal is recorded even when no test is running.
                    App.ConnectedDevice.gotTestFinishSignal = true;
                    if (App.ConnectedDevice.mdbTesting) {
                        Util.log("BTSERVICE", "Test Finished");
                        // Scans 20 rows of 32 slots. The first empty slot logs its row, column and
                        // index, marks the test failed and returns. A row is logged only after all
                        // 32 of its slots pass.
                        for (int i = 0; i < 20; i++) {
                            String s1 = "";
                            for (int j = 0; j < 32; j++) {
                                s1 += " " + Device.testResult[i * 32 + j];
                                if (Device.testResult[i * 32 + j] == 0) {
                                    Util.log("BTSERVICE", "Testing Fail [" + App.ConnectedDevice.wireLessDelay + "]:  False at : " + i + "," + j + " => " + (i * 32 + j));
                                    Device.isTestingOk = false;
                                    App.ConnectedDevice.mdbTesting = false;
                                    return;
                                }
                            }
                            Util.log("BTSERVICE", s1);
                        }
                        Util.log("BTSERVICE", "Test OK at");
                        Device.isTestingOk = true;
                        App.ConnectedDevice.mdbTesting=false;
                    }
                    break;
            }
        }
    }

    /**
     * Appends one line, prefixed with a timestamp and ending in CRLF, to bluetooth-log.txt under
     * DATA_DIR. Append mode keeps earlier lines. Errors are printed, not thrown, and the stream is
     * closed in finally.
     */
    private static void WriteLogToDisk(String logString) {
        java.io.File file = new java.io.File(Consts.DATA_DIR+"bluetooth-log.txt");
        FileOutputStream Fos = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss: ");
            Fos = new FileOutputStream(file, true);
            byte[] buf = (simpleDateFormat.format(new Date()) + logString + "\r\n").getBytes();
            Fos.write(buf, 0, buf.length);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != Fos) {
                try {
                    Fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the label, then copies exactly length bytes, moving both shared cursors. Example:
     * "CLU=" with length 4 adds 8 to writePos and 4 to readPos.
     */
    private static void CopyFixedLengthData(int length, String name) {
        System.arraycopy(name.getBytes(), 0, fileBuf, Device.writePos, name.length());
        Device.writePos += name.getBytes().length;

        for (int i = 0; i < length; i++)
            fileBuf[Device.writePos++] = readBuf[Device.readPos++];
    }

    /**
     * The first byte read is an unsigned value length, 0..255. That many bytes are copied after
     * the label, but writePos then moves by the full fullLength, so the rest of the slot stays
     * zero. Example: NAM with length 5 and fullLength 256 adds 260 to writePos and 6 to readPos.
     */
    private static void CopyVariableLengthData(int fullLength, String name) {
        int len = readBuf[Device.readPos++] & 0xFF;
        System.arraycopy(name.getBytes(), 0, fileBuf, Device.writePos, name.length());
        Device.writePos += name.getBytes().length;
        for (int i = 0; i < len; i++)
            fileBuf[Device.writePos + i] = readBuf[Device.readPos++];
        Device.writePos += fullLength;
    }
}
