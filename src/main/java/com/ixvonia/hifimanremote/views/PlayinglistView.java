/*
 * Shows the playing list in a RecyclerView backed by PlayinglistAdapter. A self-reposting Handler
 * runnable redraws it every 500 ms, but only while the view is attached. Tapping a row moves
 * App.PlayingList.Position to that row and asks the connected device to play. The close button
 * forwards to onCloseClickListener.
 */
package com.ixvonia.hifimanremote.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.adapters.PlayinglistAdapter;
import com.ixvonia.utils.App;

public class PlayinglistView extends RelativeLayout {
    private final Context context;

    private final Handler mTimerHandler = new Handler();
    private final Runnable mtimerCountRunable = new Runnable() {
        public void run() {
            mPlaylistAdapter.notifyDataSetChanged();
            mTimerHandler.postDelayed(mtimerCountRunable, 500);
        }
    };

    PlayinglistAdapter mPlaylistAdapter;
    public OnClickListener onCloseClickListener;

    public PlayinglistView(Context context) {
        super(context);
        this.context = context;
        init();
        // The redraw timer reposts itself until the view is detached; attaching restarts it.
        mTimerHandler.postDelayed(mtimerCountRunable, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the callback first keeps a single loop alive when the constructor's post is
        // still pending at attach time.
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        mTimerHandler.postDelayed(mtimerCountRunable, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        super.onDetachedFromWindow();
    }

    private void init() {
        addView(View.inflate(context, R.layout.view_playlist, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RecyclerView rv_list = (RecyclerView) findViewById(R.id.playlist_rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(context));
        mPlaylistAdapter = new PlayinglistAdapter();
        mPlaylistAdapter.setOnItemClickListener(new PlayinglistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                App.PlayingList.Position = position;
                // App.ConnectedDevice is not null-checked here, so rows must only be tapped while
                // a device is connected.
                App.ConnectedDevice.Play(context);
            }
        });
        ((TextView) findViewById(R.id.player_tv_title)).setText(R.string.playinglist_title);
        // Copies the field's value as it is now, during construction. A listener assigned
        // afterwards is seen by the close button below but not by the adapter.
        mPlaylistAdapter.onCloseClickListener = onCloseClickListener;
        rv_list.setAdapter(mPlaylistAdapter);

        findViewById(R.id.playlist_ib_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so the owner can assign it after construction,
                // but it must be set before the close button is tapped.
                onCloseClickListener.onClick(v);
            }
        });
    }

}
