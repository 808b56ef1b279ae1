/*
 * Small replacement, in this repo's stubs/, for the Utils class of Qualcomm's GAIA control
 * library: only the members the app calls.
 *
 * GAIA v1 frame layout:
 *   [0]     0xFF  start of frame
 *   [1]     0x01  version
 *   [2]     0x00  flags (bit 0 set would add one checksum byte at the end; never set here)
 *   [3]     payload length (0..255)
 *   [4..5]  vendor id 0x00 0x0A
 *   [6..7]  command id, big-endian
 *   [8..]   payload
 * Total frame length = 8 + payload length.
 *
 * App commands (app -> player) use command id 0x0001 and the payload [0x00][code][args...].
 * Player frames (player -> app) use command id 0x8001 and the payload [0x00][code][data...],
 * so the code is byte 9 and the data starts at byte 10.
 */
package com.qualcomm.qti.gaiacontrol;

import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;

import java.nio.charset.StandardCharsets;

public final class Utils {
    private static final int HEADER_LENGTH = 8;
    private static final int VENDOR_ID = 0x000A;
    private static final int COMMAND_APP = 0x0001;
    private static final int SONG_INFO_LENGTH = 24;

    private Utils() {
    }

    /**
     * Sends a frame through the service; false when there is no service or the send fails.
     */
    public static boolean sendBtCmd(GAIABREDRService service, byte[] packet) {
        if (service == null) {
            return false;
        }
        return service.sendGAIAPacket(packet);
    }

    /**
     * App command without argument: payload [0x00][code].
     */
    public static byte[] getShortCmdByCmdCode(byte code) {
        return buildFrame(COMMAND_APP, new byte[]{0x00, code});
    }

    /**
     * App command with one argument byte: payload [0x00][code][arg].
     */
    public static byte[] getShortCmdByCmdCode(byte code, byte arg) {
        return buildFrame(COMMAND_APP, new byte[]{0x00, code, arg});
    }

    /**
     * App command carrying a 24-byte song record: payload [0x00][code][record].
     */
    public static byte[] getCmdWithSongInfo(byte code, byte[] songInfo) {
        byte[] payload = new byte[2 + SONG_INFO_LENGTH];
        payload[0] = 0x00;
        payload[1] = code;
        if (songInfo != null) {
            System.arraycopy(songInfo, 0, payload, 2, Math.min(songInfo.length, SONG_INFO_LENGTH));
        }
        return buildFrame(COMMAND_APP, payload);
    }

    /**
     * The first 4 bytes as a big-endian int.
     */
    public static int byteToInt2(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * ASCII text of b[offset..offset+length), trailing NUL bytes dropped.
     */
    public static String bytesToAscii(byte[] b, int offset, int length) {
        int end = Math.min(b.length, offset + length);
        while (end > offset && b[end - 1] == 0) {
            end--;
        }
        if (end <= offset) {
            return "";
        }
        return new String(b, offset, end - offset, StandardCharsets.US_ASCII);
    }

    static byte[] buildFrame(int commandId, byte[] payload) {
        byte[] frame = new byte[HEADER_LENGTH + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = 0x00;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (VENDOR_ID >> 8);
        frame[5] = (byte) VENDOR_ID;
        frame[6] = (byte) (commandId >> 8);
        frame[7] = (byte) commandId;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        return frame;
    }
}
