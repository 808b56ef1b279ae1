/*
 * A compact player bar showing the current file from App.PlayingList (its cover, name, and artist
 * with album) and the connected device's play or pause state. A Handler runnable redraws it once a
 * second: it is first posted 500 ms after init and then reposts itself until DisableTimer removes
 * it. The prev, next and play/pause buttons act on App.ConnectedDevice and redraw at once, and
 * they do nothing when no device is connected. Tapping the bar opens PlayerActivity.
 */
package com.ixvonia.hifimanremote.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.PlayerActivity;
import com.ixvonia.medialib.File;
import com.ixvonia.utils.App;

public class MiniPlayerView  extends RelativeLayout {
    private Context context;
    public MiniPlayerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MiniPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();

        refreshView();
    }
    /**
     * Field initializers run after the superclass constructor and before each constructor body, so
     * the handler and runnable already exist when init posts the first tick.
     */
    private Handler mTimerHandler = new Handler();
    private Runnable mtimerCountRunable = new Runnable() {

        public void run() {
            refreshView();
            mTimerHandler.postDelayed(mtimerCountRunable, 1000);
        }
    };
    /**
     * Stops the repeating redraw. Nothing else in this class removes the callback, so the view
     * keeps refreshing every second until this is called.
     */
    public void DisableTimer(){mTimerHandler.removeCallbacks(mtimerCountRunable);}
    private void init() {
        addView(View.inflate(context, R.layout.view_miniplayer, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshView();
        mTimerHandler.postDelayed(mtimerCountRunable, 500);

        ImageButton ib=(ImageButton)findViewById(R.id.miniplayer_bt_next);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(App.ConnectedDevice==null)
                    return;
                App.ConnectedDevice.PlayNext(context,true);
                refreshView();
            }
        });

         ib=(ImageButton)findViewById(R.id.miniplayer_bt_prev);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(App.ConnectedDevice==null)
                    return;
                App.ConnectedDevice.PlayPrevious(context,true);
                refreshView();
            }
        });

        ib=(ImageButton)findViewById(R.id.miniplayer_bt_playpause);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(App.ConnectedDevice==null)
                    return;

                // When powerOnResume is false, nothing has been started since launch. The first
                // tap therefore calls Play with the saved play time and total time, announces the
                // state, and sets the flag. Later taps just toggle Pause and Resume based on the
                // device's playing flag.
                if(App.powerOnResume)
                {
                    if(App.ConnectedDevice.playing)
                        App.ConnectedDevice.Pause(context);
                    else
                        App.ConnectedDevice.Resume(context);
                }
                else
                {
                    Log.d("xx","Resume");
                    App.ConnectedDevice.Play(context,App.PlayingList.PlayingFilePlayTime,App.PlayingList.PlayingFileTotalTime);
                    // The cast requires the view's context to be an Activity; otherwise this
                    // throws ClassCastException.
                    Device.NotifyPlayState((Activity)context);
                    App.powerOnResume=true;
                }
                refreshView();

            }
        });

        LinearLayout ll=(LinearLayout)findViewById(R.id.miniplayer);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(context, PlayerActivity.class);
                context.startActivity(myIntent);
            }
        });
    }

    /**
     * Reads GetPlayingFile without a null check, so the playing list must always yield a file. A
     * file with no image falls back to the disc drawable.
     */
    private void refreshView() {

        File f=App.PlayingList.GetPlayingFile();

        if(f.image!=null)
        {
            ImageView iv=((ImageView)findViewById(R.id.iv_miniplayer_cover));
            iv.setImageBitmap(f.image.bm);
        }
        else
            ((ImageView)findViewById(R.id.iv_miniplayer_cover)).setImageResource(R.drawable.player_disc);

        ((TextView)findViewById(R.id.miniplayer_tv_name)).setText(f.getName());
        ((TextView)findViewById(R.id.miniplayer_tv_subinfo)).setText(f.ArtistName +" "+f.AlbumName + " ");

        // With no device connected, the text still updates, but the play/pause icon keeps whatever
        // it showed last.
        if(App.ConnectedDevice==null)
            return;

        if(App.ConnectedDevice.playing)
            ((ImageButton)findViewById(R.id.miniplayer_bt_playpause)).setBackgroundResource(R.drawable.player_btn_pause);
        else
            ((ImageButton)findViewById(R.id.miniplayer_bt_playpause)).setBackgroundResource(R.drawable.player_btn_play);
    }
}
