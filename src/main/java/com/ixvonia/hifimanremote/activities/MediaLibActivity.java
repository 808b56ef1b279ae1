/*
 * Shows one screen of the media library on the connected player and lets the user drill into it,
 * search it and start playback. Each screen is a fresh MediaLibActivity whose intent extras (media
 * type, item index, keyword) select what init builds from the shared App.fp lists into a sorted
 * ItemList for MediaLibAdapter. Tapping a container opens another instance of this activity;
 * tapping a file or Play all replaces App.PlayingList, stores it as the system now-playing
 * playlist and opens PlayerActivity. onResume rebuilds the mini player and update tip, and onPause
 * and onDestroy stop their timers.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.adapters.MediaLibAdapter;
import com.ixvonia.hifimanremote.views.AddToPlaylistView;
import com.ixvonia.hifimanremote.views.DeviceBatteryView;
import com.ixvonia.hifimanremote.views.MedialibTypeSelectorView;
import com.ixvonia.hifimanremote.views.MiniPlayerView;
import com.ixvonia.medialib.Button;
import com.ixvonia.medialib.File;
import com.ixvonia.medialib.Item;
import com.ixvonia.medialib.ItemList;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.ActivityCollector;
import com.ixvonia.utils.App;
import com.qualcomm.qti.gaiacontrol.gaia.MainGaiaManager;

import org.json.JSONException;

public class MediaLibActivity extends ServiceActivity implements MainGaiaManager.MainGaiaManagerListener {

    /**
     * Ordinals of this enum travel as intent extras, so the constant order is part of the contract
     * between screens: reordering changes what every stored or passed number means.
     */
    public enum MediaType {
        BaseList,
        Folder,
        Artist,
        Album,
        Genre,
        Playlist
    }

    /**
     * Which list this screen shows; when it is BaseList, mSubMediaType picks the top-level
     * category instead.
     */
    MediaType mMediaType = MediaType.Folder;
    final Context context = this;
    /**
     * Only read when mMediaType is BaseList, both for choosing the list and for the type button
     * label.
     */
    MediaType mSubMediaType = MediaType.Artist;
    /**
     * Index into the App.fp list that matches mMediaType (for example DirList for Folder); 0 also
     * stands for the first directory when a folder search or type switch resets it.
     */
    private int mItemId = 0;

    private boolean mTypeTabShowing = false;
    private WindowManager wManager;

    private String mKeyword = "";
    private MiniPlayerView miniPlayerView = null;
    private MedialibTypeSelectorView medialibTypeSelectorView;

    /**
     * Must be non-null whenever Add2PlaylistShowing is true, because dispatchTouchEvent measures
     * its position.
     */
    public AddToPlaylistView Add2PlaylistsView;
    public boolean Add2PlaylistShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("xxx","MediaLibActivity Created");
        // With no device this returns before setContentView, so later lifecycle code that looks up
        // views must tolerate a missing layout.
        if (App.ConnectedDevice == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_medialib);

        Intent _intent = getIntent();
        mItemId = _intent.getIntExtra("itemId", 0);
        // Defaults are ordinals: 1 is Folder and 2 is Artist. The launchers in this class never
        // put subMediaType, so it falls back to Artist unless the BaseList rule below overrides
        // it.
        mMediaType = MediaType.values()[_intent.getIntExtra("mediaType", 1)];
        mSubMediaType = MediaType.values()[_intent.getIntExtra("subMediaType", 2)];
        if (mMediaType == MediaType.BaseList) {
            // For BaseList screens the itemId extra carries a category ordinal rather than a list
            // index, as showInputDialog sends it; for example itemId 3 gives Album.
            mSubMediaType = MediaType.values()[_intent.getIntExtra("itemId", 2)];
        }

        // A blank or whitespace keyword becomes null, so ordinary navigation (which passes "") is
        // not treated as a search; a real keyword zeroes mItemId because searches start from the
        // whole library.
        mKeyword = _intent.getStringExtra("keyword");
        if (mKeyword != null) {
            if (mKeyword.trim().equals("")) mKeyword = null;
            else
                mItemId = 0;
        }
        try {
            init(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The mini player only appears when something is queued; otherwise the container is
        // emptied.
        if (App.PlayingList.Files.size() > 0) {
            miniPlayerView = new MiniPlayerView(this);
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).addView(miniPlayerView);
        } else
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).removeAllViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onCreate may have finished early without a layout, hence the null checks on the
        // looked-up views.
        if (miniPlayerView != null) miniPlayerView.DisableTimer();

        if (((LinearLayout) findViewById(R.id.medialib_miniplayer_container)) != null)
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).removeAllViews();

        if (findViewById(R.id.device_battery_view) != null)
            ((DeviceBatteryView) findViewById(R.id.device_battery_view)).DisableTimer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When ActivityCollector holds only one activity, the back button is hidden but keeps its
        // space because INVISIBLE is used rather than GONE.
        if (ActivityCollector.sActivities.size() == 1 )  {
            ((ImageButton) findViewById(R.id.medialib_ib_back)).setVisibility(View.INVISIBLE);
        }
    }

    protected void onResume() {
        super.onResume();

        // A new MiniPlayerView is built on each resume after stopping the old one's timer, so the
        // view reflects App.PlayingList as it is now, including a list replaced on another screen.
        if (App.PlayingList.Files.size() > 0) {
            if (miniPlayerView != null) miniPlayerView.DisableTimer();
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).removeAllViews();
            miniPlayerView = new MiniPlayerView(this);
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).addView(miniPlayerView);
        } else
            ((LinearLayout) findViewById(R.id.medialib_miniplayer_container)).removeAllViews();

        ((DeviceBatteryView) findViewById(R.id.device_battery_view)).EnableTimer();

        // The reminder text is re-added on every resume; onPause clears the container so the views
        // do not pile up. Margins here are raw pixel values.
        if (App.ConnectedDevice.needUpdate) {
            Log.d("xxx", "Add update tip");
            TextView NameTextView = new TextView(context);
            NameTextView.setText(R.string.msg_update_needed);
            NameTextView.setTextColor(context.getResources().getColor(R.color.tomato));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.weight = 1;
            ll.setMargins(60, 20, 20, 20);
            NameTextView.setLayoutParams(ll);
            NameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent libIntent = new Intent(context, MdbUpdateSelectActivity.class);
                    context.startActivity(libIntent);
                }
            });
            ((LinearLayout) findViewById(R.id.medialib_update_reminder_container)).addView(NameTextView);

            // The close icon is offered only until the user taps it once; after skipUpdate is set,
            // later resumes still show the text but without the icon.
            if (!App.ConnectedDevice.skipUpdate) {
                ImageView SelectImageView = new ImageView(context);
                SelectImageView.setImageResource(R.drawable.btn_close);
                LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sl.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                sl.setMargins(0, 0, 20, 0);
                SelectImageView.setLayoutParams(sl);
                SelectImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinearLayout) findViewById(R.id.medialib_update_reminder_container)).removeAllViews();
                        App.ConnectedDevice.skipUpdate = true;
                    }
                });
                ((LinearLayout) findViewById(R.id.medialib_update_reminder_container)).addView(SelectImageView);
            }
        } else {
            ((LinearLayout) findViewById(R.id.medialib_update_reminder_container)).removeAllViews();
        }

    }

    /**
     * The timers stopped here are restarted by onResume, which recreates the mini player and
     * re-enables the battery view.
     */
    protected void onPause() {
        super.onPause();

        ((LinearLayout)findViewById(R.id.medialib_update_reminder_container)).removeAllViews();

        if (miniPlayerView != null) miniPlayerView.DisableTimer();

        if (findViewById(R.id.device_battery_view) != null)
            ((DeviceBatteryView) findViewById(R.id.device_battery_view)).DisableTimer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside an open popup closes it and is consumed
        if (Add2PlaylistShowing) {
            int[] location ={0,0};
            Add2PlaylistsView.getLocationInWindow(location);

            if (ev.getY()<location[1]) {
                ((LinearLayout) findViewById(R.id.medialib_popuplist_container)).removeAllViews();
                Add2PlaylistShowing = false;
                return false;
            }
        }
        if (mTypeTabShowing) {
            int[] location ={0,0};
            medialibTypeSelectorView.getLocationInWindow(location);

            // The type selector closes for touches either above or below its bounds, measured in
            // window coordinates.
            if ( ev.getY()>(medialibTypeSelectorView.getHeight()+location[1]) || ev.getY()<location[1]) {
                ((LinearLayout) findViewById(R.id.medialib_typelist_container)).removeAllViews();
                mTypeTabShowing = false;
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds the whole list and rebinds every listener from the current mMediaType,
     * mSubMediaType, mItemId and mKeyword, so it can be called again on the same screen after
     * those fields change.
     */
    public void init(Context c) throws JSONException {
        RecyclerView view = (RecyclerView) findViewById(R.id.item_list);
        view.setLayoutManager(new LinearLayoutManager(this));
        ItemList<Item> itemList = new ItemList<Item>();

        Button playall = new Button();
        playall.Name = getString(R.string.button_playall);

        // Play all is offered only on Folder screens whose directory yields at least one file from
        // Playlist.GetAllFiles; it is added first so the click handler can find it by its Button
        // type.
        if (mMediaType == MediaType.Folder && Playlist.GetAllFiles(App.fp.DirList.get(mItemId)).Files.size() > 0) {
            itemList.add(playall);
        }

        // The label resource is looked up by name, so each MediaType needs a string such as
        // mediatype_album (from Album) in this package, or the lookup yields 0.
        if (mMediaType!=MediaType.BaseList) {
            ((android.widget.Button) findViewById(R.id.medialib_bt_type_select)).setText(
                    c.getResources().getIdentifier("mediatype_" + mMediaType.toString().toLowerCase(), "string", "com.ixvonia.hifimanremote"));
        } else {
            ((android.widget.Button) findViewById(R.id.medialib_bt_type_select)).setText(
                    c.getResources().getIdentifier("mediatype_" + mSubMediaType.toString().toLowerCase(), "string", "com.ixvonia.hifimanremote"));
        }

        switch (mMediaType) {
            case BaseList:
                switch (mSubMediaType) {
                    // Folder as a BaseList category adds nothing; choosing Folder in the selector
                    // sets mMediaType to Folder instead.
                    case Folder:
                        break;
                    case Artist:
                        itemList.addAll(App.fp.ArtistList);
                        break;
                    case Album:
                        itemList.addAll(App.fp.AlbumList);
                        break;
                    case Genre:
                        itemList.addAll(App.fp.GenreList);
                        break;
                    case Playlist:
                        itemList.addAll(App.fp.Playlists);
                        break;
                }
                break;
            case Folder:
                // A Folder search gathers every directory and file in the library and relies on
                // Search below to filter them; otherwise only the children of directory mItemId
                // are listed.
                if (mKeyword!=null){
                    itemList.addAll(App.fp.DirList);
                    itemList.addAll(App.fp.FileList);
                }
                else {
                    itemList.addAll(App.fp.DirList.get(mItemId).SubDirectories);
                    itemList.addAll(App.fp.DirList.get(mItemId).Files);
                }
                break;
            case Artist:
                // An artist screen lists that artist's albums followed by its files, before
                // sorting.
                itemList.addAll(App.fp.ArtistList.get(mItemId).Albums);
                itemList.addAll(App.fp.ArtistList.get(mItemId).Files);
                break;
            case Album:
                itemList.addAll(App.fp.AlbumList.get(mItemId).Files);
                break;
            case Genre:
                itemList.addAll(App.fp.GenreList.get(mItemId).Files);
                break;
            case Playlist:
                itemList.addAll(App.fp.Playlists.get(mItemId).Files);
                break;
        }
        switch (mMediaType) {
            case BaseList:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText("");
                break;
            case Folder:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText(App.fp.DirList.get(mItemId).GetName(c));
                break;
            case Artist:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText(App.fp.ArtistList.get(mItemId).GetName(c));
                break;
            case Album:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText(App.fp.AlbumList.get(mItemId).GetName(c));
                break;
            case Genre:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText(App.fp.GenreList.get(mItemId).GetName(c));
                break;
            case Playlist:
                ((TextView) findViewById(R.id.medialib_tv_title)).setText(App.fp.Playlists.get(mItemId).GetName(c));
                break;
        }


        // Search runs on the collected items before sorting, and its title replaces the one set by
        // the switch above.
        if (mKeyword != null) {
            itemList.Search(mKeyword);
            ((TextView) findViewById(R.id.medialib_tv_title)).setText(c.getString(R.string.dialog_search_result) + " : \"" + mKeyword + "\"");
        }
        itemList.sort(ItemList.SortType.Default);

        MediaLibAdapter mediaLibAdapter = new MediaLibAdapter(mMediaType, mSubMediaType, itemList, this);
        mediaLibAdapter.setOnItemClickListener(new MediaLibAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ((DeviceBatteryView) findViewById(R.id.device_battery_view)).DisableTimer();
                if (miniPlayerView != null) miniPlayerView.DisableTimer();
                switch (mediaLibAdapter.mItemList.get(pos).type) {
                    case Directory:
                        startNewMedialibActivity(MediaType.Folder, mediaLibAdapter.mItemList.get(pos).id);
                        break;
                    case File:
                        Playlist fileList = new Playlist();
                        // fileid is a 1-based position among the File items only. Example: list
                        // [Play all, folder, A, B] with pos 3 collects A and B and gives fileid 2,
                        // so playback starts at B.
                        int fileid = 0;
                        for (int i = 0; i < mediaLibAdapter.mItemList.size(); i++) {
                            if (mediaLibAdapter.mItemList.get(i).type == Item.ItemType.File) {
                                fileList.Files.add((File) mediaLibAdapter.mItemList.get(i));
                                if (pos ==i) {
                                    fileid = fileList.Files.size();
                                }
                            }
                        }
                        startPlayerActivity(fileList, fileid );
                        break;
                    case Album:
                        startNewMedialibActivity(MediaType.Album, mediaLibAdapter.mItemList.get(pos).id);
                        break;
                    case Artist:
                        startNewMedialibActivity(MediaType.Artist, mediaLibAdapter.mItemList.get(pos).id);
                        break;
                    case Playlist:
                        startNewMedialibActivity(MediaType.Playlist, mediaLibAdapter.mItemList.get(pos).id);
                        break;
                    case Genre:
                        startNewMedialibActivity(MediaType.Genre, mediaLibAdapter.mItemList.get(pos).id);
                        break;
                    case Button:
                        // Play all always uses directory mItemId and starts at position 1, meaning
                        // its first file.
                        Playlist fl = Playlist.GetAllFiles(App.fp.DirList.get(mItemId));
                        Log.d("xxx", "Playlist loaded");
                        startPlayerActivity(fl,1 );
                        break;
                }
            }
        });
        view.setAdapter(mediaLibAdapter);

        findViewById(R.id.medialib_ib_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInputDialog(c.getString(R.string.dialog_search_title));
            }
        });

        findViewById(R.id.medialib_bt_type_select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mTypeTabShowing) {
                    ((LinearLayout)findViewById(R.id.medialib_typelist_container)).removeAllViews();
                    mTypeTabShowing=false;
                }
                else {
                    // The selector opens highlighting the type this screen currently shows.
                    MediaType medialibType;
                    if (mMediaType!=MediaType.BaseList) medialibType = mMediaType;
                    else  medialibType = mSubMediaType;

                    final LinearLayout typeSelectorContainer = (LinearLayout)findViewById(R.id.medialib_typelist_container);

                    medialibTypeSelectorView = new MedialibTypeSelectorView(c, medialibType);
                    typeSelectorContainer.addView(medialibTypeSelectorView);
                    // The selector calls this Runnable after a choice; it switches this same
                    // screen in place instead of starting a new activity.
                    medialibTypeSelectorView.refreshList = new Runnable() {
                        @Override
                        public void run() {
                            switch (medialibTypeSelectorView.mMediaType) {
                                case Artist:
                                    mMediaType = MediaType.BaseList;
                                    mSubMediaType = MediaType.Artist;
                                    break;
                                case Album:
                                    mMediaType = MediaType.BaseList;
                                    mSubMediaType = MediaType.Album;
                                    break;
                                case Genre:
                                    mMediaType = MediaType.BaseList;
                                    mSubMediaType = MediaType.Genre;
                                    break;
                                case Playlist:
                                    mMediaType = MediaType.BaseList;
                                    mSubMediaType = MediaType.Playlist;
                                    break;
                                // Choosing Folder leaves mSubMediaType unchanged; with mItemId
                                // reset to 0 it shows the first directory in DirList.
                                case Folder:
                                    mMediaType = MediaType.Folder;
                                    break;
                            }
                            try {
                                // The index and keyword are cleared before init because an index
                                // from the old type would point into a different list.
                                mItemId = 0;
                                mKeyword = null;
                                init(c);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            typeSelectorContainer.removeAllViews();
                            mTypeTabShowing = false;
                        }
                    };
                    mTypeTabShowing=true;
                }
            }
        });
        // finish is overridden below to add the slide animation.
        findViewById(R.id.medialib_ib_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.medialib_ib_device_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent libIntent = new Intent(MediaLibActivity.this, DeviceInfoActivity.class);
                MediaLibActivity.this.startActivity(libIntent);
            }
        });
    }

    /**
     * Opens a text prompt and, on confirm, starts a new screen that searches from a type chosen
     * from this one; the dialog text is passed unchanged, so a blank entry leads to a normal,
     * non-search screen.
     */
    public void showInputDialog(String DialogTitle) {
        final EditText inputDialogText = new EditText(MediaLibActivity.this);

        AlertDialog.Builder builder = new AlertDialog.Builder(MediaLibActivity.this);
        builder.setTitle(DialogTitle).setView(inputDialogText)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Worked routing: a Folder screen searches as Folder with index 0; a BaseList of
                // Genre sends BaseList with itemid 4, the Genre ordinal, which onCreate reads back
                // as the sub type.
                int itemid = 0;
                MediaType searchType = mMediaType;
                switch (mMediaType) {
                    case Folder:
                        break;
                    case BaseList:
                        itemid = mSubMediaType.ordinal();
                        break;
                    case Artist:
                    case Album:
                    case Genre:
                    case Playlist:
                        itemid = mMediaType.ordinal();
                        // The search screen is a BaseList of this type; this screen keeps its own.
                        searchType = MediaType.BaseList;
                        break;
                }

                startNewMedialibActivity(searchType, itemid, inputDialogText.getText().toString());
            }
        });
        builder.show();
    }

    /**
     * MainGaiaManager callbacks are accepted but do nothing on this screen.
     */
    @Override
    public void onFeaturesDiscovered() {
    }

    @Override
    public void onGetAPIVersion(int major, int minor, int patch) {
    }

    @Override
    public void onGetBatteryLevel(int level) {
    }

    @Override
    public void onGetRSSILevel(int level) {
    }

    @Override
    public void onFeatureSupported(int feature) {
    }

    @Override
    public void onInformationNotSupported(int information) {
    }

    @Override
    public void onGetLedControl(boolean activated) {
    }

    @Override
    public void onChargerConnected(boolean connected) {
    }

    /**
     * Returns false without sending anything.
     */
    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        return false;
    }

    /**
     * fileId is 1-based; Position becomes fileId minus 1, so fileId 1 starts at the first file.
     */
    private void startPlayerActivity(Playlist fileList,int fileId) {
        fileList.Position = fileId-1;
        App.PlayingList = fileList;

        // Every existing playlist named with the now-playing tag is removed; i is decremented so
        // the entry that shifts into the freed slot is still checked.
        for (int i=0; i<App.fp.Playlists.size();i++)
        {
            if (App.fp.Playlists.get(i).Name.equals(getResources().getString(R.string.tag_sys_nowplaying))) {
                App.fp.Playlists.remove(i);
                i--;
            }
        }

        fileList.Name = getResources().getString(R.string.tag_sys_nowplaying);
        fileList.isSys = true;
        // After the new now-playing list is appended, ids are renumbered to match list positions,
        // because opening a Playlist item looks it up with Playlists.get(id).
        App.fp.Playlists.add(fileList);
        for (int i=0; i<App.fp.Playlists.size();i++) {
            App.fp.Playlists.get(i).id = i;
        }

        try {
            // Saving happens before playback starts; a JSON failure is only printed and playback
            // still goes ahead.
            App.fp.SaveData(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        App.ConnectedDevice.Play(context);
        App.powerOnResume=true;

        Intent intent = new Intent(MediaLibActivity.this, PlayerActivity.class);
        Bundle b = new Bundle();
        // PlayerActivity receives the same 1-based fileId, not the 0-based Position.
        b.putInt("fileId", fileId);
        Log.d("XXX","start play file :"+fileId);
        intent.putExtras(b);
        // 开始另一个Activity
        startActivity(intent);
        overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
    }

    /**
     * The keyword goes into the extras even when empty; onCreate treats a blank keyword as no
     * search.
     */
    private void startNewMedialibActivity(MediaType mediaType, int itemId, String keyword) {
        Intent libIntent = new Intent(MediaLibActivity.this, MediaLibActivity.class);
        Bundle b = new Bundle();
        b.putInt("itemId", itemId);
        b.putInt("mediaType", mediaType.ordinal());
        b.putString("keyword", keyword);
        libIntent.putExtras(b);
        // 开始另一个Activity
        MediaLibActivity.this.startActivity(libIntent);
    }

    /**
     * Plain navigation passes an empty keyword so onCreate keeps the given itemId.
     */
    private void startNewMedialibActivity(MediaType mediaType, int itemId) {
        startNewMedialibActivity(mediaType, itemId, "");
    }

    /**
     * Every finish, including the back button and the early exit from onCreate, plays the same
     * slide transition.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
    }

}
