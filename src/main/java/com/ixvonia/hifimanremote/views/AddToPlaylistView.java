/*
 * Panel that adds media to a saved playlist, showing a list backed by AddToPlaylistAdapter. Row 0
 * opens a dialog to create a new playlist, and any other row is used as an index into
 * App.fp.Playlists. What is added is the given Item's files, or the currently playing file when no
 * item was given. Each change is saved through App.fp.SaveData, and the panel then closes through
 * onCloseClickListener. A 500 ms handler loop keeps the list redrawn while the panel is attached.
 */
package com.ixvonia.hifimanremote.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.hifimanremote.adapters.AddToPlaylistAdapter;
import com.ixvonia.medialib.Album;
import com.ixvonia.medialib.Artist;
import com.ixvonia.medialib.File;
import com.ixvonia.medialib.Genre;
import com.ixvonia.medialib.Item;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.App;

import org.json.JSONException;

public class AddToPlaylistView extends RelativeLayout {
    private final Context context;

    /**
     * Set by the owner after construction. The close button, a row tap and the dialog's confirm
     * all call it, so it must be non-null by then.
     */
    public View.OnClickListener onCloseClickListener;
    /**
     * Null means the file now playing in App.PlayingList is added.
     */
    private Item mItem=null;

    public AddToPlaylistView(Context context) {
        super(context);
        this.context = context;
        init();
        // Starts a refresh that redraws the list every 500 ms and keeps posting itself until the
        // panel is detached from its window; attaching restarts it.
        mTimerHandler.postDelayed(mtimerCountRunable, 500);
    }
    public AddToPlaylistView(Context context, Item item) {
        super(context);
        this.context = context;
        mItem=item;
        init();
        mTimerHandler.postDelayed(mtimerCountRunable, 500);
    }
    private final Handler mTimerHandler = new Handler();

    /**
     * Each run redraws the list and reposts itself, so one posted callback keeps the loop going.
     */
    private final Runnable mtimerCountRunable = new Runnable() {
        public void run() {
            mAddToPlaylistAdapter.notifyDataSetChanged();
            mTimerHandler.postDelayed(mtimerCountRunable, 500);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single pending callback when the constructor's post is
        // still queued.
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        mTimerHandler.postDelayed(mtimerCountRunable, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        mTimerHandler.removeCallbacks(mtimerCountRunable);
        super.onDetachedFromWindow();
    }

    AddToPlaylistAdapter mAddToPlaylistAdapter;
    private void init() {
        // The layout is inflated without a parent and added as this view's child at full width and
        // content height.
        View view = View.inflate(context, R.layout.view_playlist, null);
        addView(view,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RecyclerView list=findViewById(R.id.playlist_rv_list);

        list.setLayoutManager(new LinearLayoutManager(context));

        mAddToPlaylistAdapter=new AddToPlaylistAdapter();
        mAddToPlaylistAdapter.setOnItemClickListener(new AddToPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Row 0 is the create-new entry: it opens the name dialog and skips the close call
                // here, which the dialog's confirm makes instead.
                if (position==0){
                    showInputDialog(context.getString(R.string.dialog_create_new_title),v);
                    return;
                }
                if(mItem==null){
                    // The row position is used directly as the index into App.fp.Playlists; the
                    // playing file is added only if that list does not already contain it.
                    if (!App.fp.Playlists.get(position).Files.contains(App.PlayingList.GetPlayingFile())) {
                        App.fp.Playlists.get(position).Files.add(App.PlayingList.GetPlayingFile());
                        try {
                            App.fp.SaveData(context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Each case adds files one by one, skips any the target list already contains,
                    // and saves after every added file. For example, an album of 3 files with 1
                    // already present gives 2 adds and 2 saves.
                    switch (mItem.type) {
                        case File: {
                            if (!App.fp.Playlists.get(position).Files.contains(mItem)) {
                                App.fp.Playlists.get(position).Files.add((File) mItem);
                                try {
                                    App.fp.SaveData(context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case Album: {
                            for (File f : ((Album) mItem).Files) {
                                if (!App.fp.Playlists.get(position).Files.contains(f)) {
                                    App.fp.Playlists.get(position).Files.add(f);
                                    try {
                                        App.fp.SaveData(context);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                        case Genre: {
                            for (File f : ((Genre) mItem).Files) {
                                if (!App.fp.Playlists.get(position).Files.contains(f)) {
                                    App.fp.Playlists.get(position).Files.add(f);
                                    try {
                                        App.fp.SaveData(context);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                        case Artist: {
                            for (File f : ((Artist) mItem).Files) {
                                if (!App.fp.Playlists.get(position).Files.contains(f)) {
                                    App.fp.Playlists.get(position).Files.add(f);
                                    try {
                                        App.fp.SaveData(context);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                        // Directories are expanded through Playlist.GetAllFiles on the item
                        // itself.
                        case Directory: {
                            for (File f : Playlist.GetAllFiles(mItem).Files) {
                                if (!App.fp.Playlists.get(position).Files.contains(f)) {
                                    App.fp.Playlists.get(position).Files.add(f);
                                    try {
                                        App.fp.SaveData(context);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // When an item is given, the context must be a MediaLibActivity, as it is cast
                    // to refresh the library screen.
                    try {
                        ((MediaLibActivity) context).init(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Closes the panel on both paths, including when nothing new was added.
                onCloseClickListener.onClick(v);
            }
        });

        ((TextView)findViewById(R.id.player_tv_title)).setText(R.string.add_to_playlist_title);
        mAddToPlaylistAdapter.onCloseClickListener=onCloseClickListener;
        list.setAdapter(mAddToPlaylistAdapter);

       // The close button reads onCloseClickListener when tapped, so a listener set after
       // construction is used.
       findViewById(R.id.playlist_ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClickListener.onClick(v);
            }
        });
    }

    /**
     * Asks for a name and, on confirm, builds a new playlist from the same source a row tap uses.
     * It appends the playlist to App.fp.Playlists, saves and closes; cancel only dismisses.
     */
    public void showInputDialog(String title,View v) {
        final EditText inputDialogText = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setView(inputDialogText).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {//添加确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //确定按钮事件
                Playlist pl=new Playlist();
                // The name is taken as typed, with no check for empty text or a name already in
                // use.
                pl.Name=inputDialogText.getText().toString();
                if(mItem==null){
                    // Unlike a row tap, files go into the new list without a contains check.
                    pl.Files.add(App.PlayingList.GetPlayingFile());
                }
                else {
                    switch (mItem.type) {
                        case File: {
                            // Saves inside these cases run before the new playlist is in
                            // App.fp.Playlists, so they store the lists as they were; the save
                            // after the add stores the new one.
                            pl.Files.add((File) mItem);
                            try {
                                App.fp.SaveData(context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case Album: {
                            for (File f : ((Album) mItem).Files) {
                                pl.Files.add(f);
                                try {
                                    App.fp.SaveData(context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case Genre: {
                            for (File f : ((Genre) mItem).Files) {
                                pl.Files.add(f);
                                try {
                                    App.fp.SaveData(context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case Artist: {
                            for (File f : ((Artist) mItem).Files) {
                                pl.Files.add(f);
                                try {
                                    App.fp.SaveData(context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case Directory: {
                            for (File f : Playlist.GetAllFiles(mItem).Files) {
                                pl.Files.add(f);
                                try {
                                    App.fp.SaveData(context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                    try {
                        ((MediaLibActivity) context).init(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The new playlist's id is its index, as the screens look playlists up by id.
                pl.id = App.fp.Playlists.size();
                App.fp.Playlists.add(pl);
                // Redraws the list at once, so the new playlist shows before the next timer tick.
                mAddToPlaylistAdapter.notifyDataSetChanged();
                try {
                    App.fp.SaveData(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onCloseClickListener.onClick(v);
            }
        });
        builder.show();
    }
}
