/*
 * Sends a media-button broadcast and sets a ringing call state, then checks that the app's
 * receivers wrote the expected lines to the log captured by ShadowLog.
 */
package com.ixvonia.hifimanremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Media buttons and phone state reach their receivers, which log them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * True if any captured log message contains text as a substring.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mediaButtonsAndCallsAreReceivedAndLogged() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected log line is "OnReceuve:" followed by the numeric key code.
        assertTrue(logged("OnReceuve:" + KeyEvent.KEYCODE_MEDIA_NEXT));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The expected log text ends with the same number in parentheses.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0044123");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("International - Ringing (0044123)"));
    }
}
