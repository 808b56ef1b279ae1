package com.ixvonia.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Util {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void CopyFile(String from, String to) {
        // Opening to truncates an existing file. I/O errors are printed, not thrown, and both
        // streams still close.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String FormatTime(int seconds) {
        // Picks the format from its own length: 95 gives 1:35, 3725 gives 1:02:05.
        return FormatTime(seconds, seconds);
    }

    /**
     * m:ss, or h:mm:ss when the total reaches an hour, so both times of one track share a format.
     */
    public static String FormatTime(int seconds, int total) {
        if (total >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not capped here: FormatTime(3725, 100) gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Steps up by 1000 (k, then M) while the value has more than four digits: 44100 with one
     * decimal gives 44.1k, 1411200 with none gives 1411k, 24 stays 24.
     */
    public static String FormatRate(double value, int decimals) {
        String[] units = {"", "k", "M"};
        int unit = 0;
        // Stops at M: 12345678900 with one decimal gives 12345.7M.
        while (value >= 10000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        if (unit == 0) {
            // decimals is ignored without a unit, and rounding can pass four digits: 9999.6 gives
            // 10000.
            return String.format(Locale.US, "%.0f", value);
        }
        return String.format(Locale.US, "%." + decimals + "f", value) + units[unit];
    }
}
