/*
 * Receives media-button broadcasts, pulls the KeyEvent out of the intent, and logs its key code
 * and the intent's class name. It then sorts the key into play/pause (shared with the headset
 * hook), stop, next and previous cases; broadcasts with other actions are ignored.
 */
package com.ixvonia.hifimanremote.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // The key event extra must be present, as its key code is read without a null check.
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.e("OnReceive","OnReceuve:"+event.getKeyCode());
            Log.e("OnReceive","intent:"+intent.getClass().getSimpleName());
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:

                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:

                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

                    break;
            }
        }
    }}
