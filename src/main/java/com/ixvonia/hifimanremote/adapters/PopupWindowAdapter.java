/*
 * Backs a popup menu of actions for one media-library item. Each row is a string resource id,
 * shown as its text, and a tap dispatches on that id to one of three actions: add the item to a
 * playlist through the parent MediaLibAdapter, play all its files, or delete it from the saved
 * playlists after confirmation. Playing goes through startPlayerActivity, which replaces the
 * shared now-playing playlist in App.fp, saves, tells the connected device to play and opens
 * PlayerActivity. Every tap ends by calling the listener passed in, whatever the action.
 */
package com.ixvonia.hifimanremote.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.PlayerActivity;
import com.ixvonia.medialib.Album;
import com.ixvonia.medialib.Artist;
import com.ixvonia.medialib.Genre;
import com.ixvonia.medialib.Item;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Util;

import java.util.ArrayList;

import org.json.JSONException;

public class PopupWindowAdapter extends BaseAdapter {

    private  Context context;
    /**
     * String resource ids, one per menu row; their order is the row order, and the same ids select
     * the action on tap.
     */
    private  ArrayList<Integer> datas;
    private  Item mItem;
    private View.OnClickListener mOnClickListener;
    /**
     * Owner list adapter, used to show the add-to-playlist panel and to refresh after a delete.
     */
    MediaLibAdapter mParentAdapter;

    public PopupWindowAdapter(Context context,MediaLibAdapter parentAdapter, ArrayList<Integer> datas, Item item, View.OnClickListener onClickListener){
        this.context=context;
        this.datas=datas;
        mItem=item;
        // Reads mItem.Name at once, so the item must not be null.
        Util.log("xxx","Playlist:"+ mItem.Name);
        mOnClickListener=onClickListener;
        this.mParentAdapter=parentAdapter;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed string resource id for the row, not its text.
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null){
            convertView=LayoutInflater.from(context).inflate(R.layout.view_item_more,null);
            TextView item=convertView.findViewById(R.id.tv_more_item);

            // The label is the resource text, and the click listener is attached in the same step
            // as the inflate.
            item.setText(context.getString(datas.get(position)));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resource ids are compile-time constants, so they work as case labels; an id
                    // with no case runs no action but still reaches the listener below.
                    switch (datas.get(position)) {
                        case R.string.list_option_addtoplaylist: {
                            mParentAdapter.ShowAdd2Playlist(mItem);
                            break;
                        }
                        case R.string.list_option_playall: {
                            // The files go into a new Playlist's own list, so later changes to
                            // that list do not alter the item's list.
                            Playlist pl = new Playlist();
                            pl.Position = 0;
                            switch (mItem.type) {
                                // A single file has no play-all action here: nothing is built or
                                // started.
                                case File: {
                                    break;
                                }
                                case Album: {
                                    pl.Files.addAll(((Album) mItem).Files);
                                    startPlayerActivity(context, pl);
                                    break;
                                }
                                case Genre: {
                                    pl.Files.addAll(((Genre) mItem).Files);
                                    startPlayerActivity(context, pl);
                                    break;
                                }
                                case Artist: {
                                    pl.Files.addAll(((Artist) mItem).Files);
                                    startPlayerActivity(context, pl);
                                    break;
                                }
                                case Playlist: {
                                    pl.Files.addAll(((Playlist) mItem).Files);
                                    startPlayerActivity(context, pl);
                                    break;
                                }
                                case Directory: {
                                    // Directories are looked up in App.fp.DirList by the item's id
                                    // and expanded with Playlist.GetAllFiles, rather than read
                                    // from the item.
                                    pl.Files.addAll(Playlist.GetAllFiles(App.fp.DirList.get(mItem.id)).Files);
                                    startPlayerActivity(context, pl);
                                    break;
                                }
                            }
                        }
                        break;
                        case R.string.list_option_delete: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton(context.getText(R.string.button_confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Removal and renumbering run only on confirm. Ids are reset
                                    // to list indexes, so after deleting index 1 of [A,B,C] the
                                    // ids become A=0 and C=1.
                                    App.fp.Playlists.remove(mItem);
                                    for (int i = 0; i < App.fp.Playlists.size(); i++)
                                        App.fp.Playlists.get(i).id = i;
                                    try {
                                        App.fp.SaveData(context);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mParentAdapter.RefreshView();
                                }
                            });
                            builder.setNegativeButton(context.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage(context.getString(R.string.msg_caution_delete));
                            builder.setTitle(context.getString(R.string.notice_title_caution));
                            builder.show();
                        }
                        break;
                    }
                    // Runs right after the tap for every option, before any dialog is answered.
                    mOnClickListener.onClick(v);
                }
            });
        }
        return convertView;
    }
    private void startPlayerActivity(Context context, Playlist pl){
        // An empty file list, such as an album with no files, shows a toast and leaves the playing
        // list and the saved playlists untouched.
        if (pl.Files.size()==0) {
            Toast.makeText(context, context.getString(R.string.msg_error_nofile), Toast.LENGTH_SHORT).show();
            return;
        }
        pl.Position = 0;
        App.PlayingList = pl;
        // Removes every playlist whose name equals the now-playing tag. The i-- re-checks the
        // index that the next entry shifted into, so two adjacent matches are both removed.
        for (int i=0;i< App.fp.Playlists.size();i++)
            if ( App.fp.Playlists.get(i).Name.equals(context.getResources().getString(R.string.tag_sys_nowplaying))){
                 App.fp.Playlists.remove(i);
                i--;
            }
        pl.Name=context.getResources().getString(R.string.tag_sys_nowplaying);
        pl.isSys=true;
         App.fp.Playlists.add(pl);
        // Ids are renumbered to indexes after the swap, so [A(0), NowPlaying(1), B(2)] becomes
        // [A(0), B(1), NowPlaying(2)].
        for (int i=0;i< App.fp.Playlists.size();i++)  App.fp.Playlists.get(i).id=i;
        try {
             App.fp.SaveData(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
         // The device is told to play only after the list is saved; App.ConnectedDevice is
         // dereferenced here, so it must be set.
         App.ConnectedDevice.Play(context);
         App.powerOnResume =true;
        Intent intent = new Intent(context, PlayerActivity.class);
        context.startActivity(intent);
    }
}
