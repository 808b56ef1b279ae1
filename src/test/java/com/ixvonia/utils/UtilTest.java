/*
 * Checks the text that Util.FormatTime gives for a count of seconds and that Util.FormatRate gives
 * for a rate and a count of decimals, at the boundaries where each format switches.
 */
package com.ixvonia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time and rate formats the player screens show. */
public class UtilTest {

    @Test
    public void timeIsMinutesUnderAnHourOfTotalAndHoursFromAnHour() {
        assertEquals("0:00", Util.FormatTime(0));
        assertEquals("0:59", Util.FormatTime(59));
        assertEquals("1:00", Util.FormatTime(60));
        assertEquals("59:59", Util.FormatTime(3599));
        assertEquals("1:00:00", Util.FormatTime(3600));
        assertEquals("1:01:05", Util.FormatTime(3665));
        // the total decides the format of the elapsed time too
        assertEquals("0:01:05", Util.FormatTime(65, 3600));
        // A total of 3599 s is under an hour, so 65 s stays in m:ss form.
        assertEquals("1:05", Util.FormatTime(65, 3599));
    }

    @Test
    public void rateStepsUpByThousandsWhileOverFourDigits() {
        assertEquals("24", Util.FormatRate(24, 0));
        assertEquals("9999", Util.FormatRate(9999, 1));
        assertEquals("10k", Util.FormatRate(10000, 0));
        assertEquals("44.1k", Util.FormatRate(44100, 1));
        assertEquals("1411k", Util.FormatRate(1411200, 0));
        // 9999000 takes one step to 9999.0, which is no longer over four digits, so it stays in k.
        assertEquals("9999.0k", Util.FormatRate(9999000, 1));
        assertEquals("12.3M", Util.FormatRate(12288000, 1));
    }
}
