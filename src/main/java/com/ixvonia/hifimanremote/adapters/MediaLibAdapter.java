/*
 * Shows a media-library list (files, genres, artists, albums, playlists, directories and a
 * play-all button row) from an ItemList, choosing the layout by each item's type ordinal.
 * onBindViewHolder fills each row's name and summary by type and sets its cover. It also wires the
 * row's more button to a popup whose option list comes from getData. Row taps go through onClick,
 * which forwards the position tag to the listener set by setOnItemClickListener. ShowAdd2Playlist
 * and RefreshView act on the owning MediaLibActivity. The first mounts an add-to-playlist panel in
 * the activity's popup container and sets its flag, and the second re-runs the activity's init.
 */
package com.ixvonia.hifimanremote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.activities.MediaLibActivity;
import com.ixvonia.hifimanremote.views.AddToPlaylistView;
import com.ixvonia.medialib.Album;
import com.ixvonia.medialib.Artist;
import com.ixvonia.medialib.Directory;
import com.ixvonia.medialib.File;
import com.ixvonia.medialib.Genre;
import com.ixvonia.medialib.Item;
import com.ixvonia.medialib.ItemList;
import com.ixvonia.medialib.Playlist;
import com.ixvonia.utils.Util;

import java.util.ArrayList;

import org.json.JSONException;

public class MediaLibAdapter  extends RecyclerView.Adapter<MediaLibAdapter.ViewHolder> implements View.OnClickListener
{
    /**
     * Both defaults are replaced by the constructor arguments, since the adapter has only that
     * constructor.
     */
    public MediaLibActivity.MediaType mMediaType = MediaLibActivity.MediaType.Folder;
    public MediaLibActivity.MediaType mSubMediaType = MediaLibActivity.MediaType.Artist;
    /**
     * The rows, view types and count are all read from this list, so changes to it show only after
     * the adapter is notified or rebuilt.
     */
    public ItemList<Item> mItemList;
    private MediaLibActivity mediaLibActivity;

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_type;
        ImageView iv_cover;
        TextView name;
        TextView sub_info;
        ImageButton item_more;

        public ViewHolder(View view)
        {
            super(view);
            iv_type =  view.findViewById(R.id.iv_type);
            iv_cover =  view.findViewById(R.id.iv_cover);
            name =  view.findViewById(R.id.name);
            sub_info =  view.findViewById(R.id.sub_info);
            item_more = view.findViewById(R.id.ib_item_more);
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int postion);
    }

    private  OnItemClickListener onItemClickListener;

    @Override
    public void onClick(View v)
    {
        // The tag is the position set in onBindViewHolder.
        onItemClickListener.onItemClick(v, (int) v.getTag());
    }

    public MediaLibAdapter(MediaLibActivity.MediaType mediaType, MediaLibActivity.MediaType subMediaType, ItemList<Item> itemList, MediaLibActivity medialibActivity) {
        this.mediaLibActivity = medialibActivity;
        this.mMediaType = mediaType;
        this.mSubMediaType = subMediaType;
        this.mItemList = itemList;
    }


    public void RefreshView()
    {
        try {
            // Rebuilds the activity's content through its init. A JSONException is only printed,
            // so the list stays as it was.
            mediaLibActivity.init(mediaLibActivity.getBaseContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ShowAdd2Playlist(Item item)
    {
        // Each call adds a new AddToPlaylistView for the given item to this container and slides
        // it in from the bottom.
        final LinearLayout container = mediaLibActivity.findViewById(R.id.medialib_popuplist_container);
        mediaLibActivity.Add2PlaylistsView = new AddToPlaylistView(mediaLibActivity, item);
        container.addView(mediaLibActivity.Add2PlaylistsView);

        Animation shadowAnim = AnimationUtils.loadAnimation(mediaLibActivity, R.anim.bottom2top_in);
        container.setAnimation(shadowAnim);
        // Marks the panel as open on the activity. Only the close listener below sets it back to
        // false.
        mediaLibActivity.Add2PlaylistShowing = true;
        // Closing plays the slide-out animation and removes every view in the container, not just
        // this panel, then clears the open flag.
        mediaLibActivity.Add2PlaylistsView.onCloseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation shadowAnim = AnimationUtils.loadAnimation(mediaLibActivity, R.anim.bottom2top_out);
                container.setAnimation(shadowAnim);
                container.removeAllViews();
                mediaLibActivity.Add2PlaylistShowing = false;
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        Util.log("xxx", "Listener Set");
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // 实例化展示的view
        View v;

        // viewType is the ordinal returned by getItemViewType, mapped back through values().
        // Button items get the button layout, and every other type shares the normal list-item
        // layout.
        if (Item.ItemType.values()[viewType] != Item.ItemType.Button) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medialib_list_item, parent,false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medialib_list_button_item, parent, false);
        }

        // 实例化viewholder
        ViewHolder viewHolder = new ViewHolder(v);

        // Every row, including button rows, sends taps to this adapter's onClick.
        v.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        viewHolder.itemView.setTag(position);
        final Item item = mItemList.get(position);

        Item.ItemType type = item.type;

        String name = "";
        String info = "";

        // Re-enabled on each bind so the type icon draws even on a recycled view.
        viewHolder.iv_type.setWillNotDraw(false);

        switch (type)
        {
            case File:
            {
                // File rows hide the type icon and keep the cover image.
                viewHolder.iv_type.setVisibility(View.GONE);
                name = ((File)  item).Name;
                // A file with a nonzero StartTime or EndTime is labelled with its Title instead of
                // its Name.
                if (((File)item).StartTime > 0 || ((File)item).EndTime > 0) {
                    name = ((File) item).Title;
                }
                // Joins artist and album with a space, e.g. artist "A" and album "B" give "A B".
                info =  ((File) item).ArtistName + " " + ((File) item).AlbumName;
                break;
            }
            case Genre:
            {
                // Non-file rows hide the cover and show a small icon for their type instead.
                viewHolder.iv_cover.setVisibility(View.GONE);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_genre_small);
                name =  ((Genre) item).Name;

                info = ((Genre) item).Files.size() + " " + viewHolder.name.getResources().getString(R.string.mediatype_file);
                break;
            }
            case Artist:
            {
                viewHolder.iv_cover.setVisibility(View.GONE);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_artist_small);
                Artist artist = ((Artist) item);
                name = artist.Name;
                if (artist.Albums.size() > 0){
                    info =  artist.Albums.size() + " " + viewHolder.name.getResources().getString(R.string.mediatype_album) + " ";
                }

                if (artist.Files.size() > 0) {
                    info +=  artist.Files.size() + " " +  viewHolder.name.getResources().getString(R.string.mediatype_file);
                }
                break;
            }
            case Album:
            {
                viewHolder.iv_cover.setVisibility(View.GONE);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_album_small);
                Album album = ((Album) item);
                name = album.Name;
                info = album.Files.size() + " " +  viewHolder.name.getResources().getString(R.string.mediatype_file);
                break;
            }
            case Playlist:
            {
                viewHolder.iv_cover.setVisibility(View.GONE);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_playlist_small);
                // Playlist names come from GetName with a context, not from the Name field used by
                // the other types.
                name = item.GetName(viewHolder.itemView.getContext());
                info = ((Playlist) item).Files.size() + " " + viewHolder.name.getResources().getString(R.string.mediatype_file);

                break;
            }
            case Directory:
            {
                viewHolder.iv_cover.setVisibility(View.GONE);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_folder_small);
                Directory directory = ((Directory) item);
                name = directory.Name;
                // Built like the artist line. For example, 3 subfolders and no files give "3
                // <folder> ".
                if (directory.SubDirectories.size() > 0) {
                    info =  directory.SubDirectories.size() + " " + viewHolder.name.getResources().getString(R.string.mediatype_folder) + " ";
                }
                if (directory.Files.size() > 0)
                {
                    info += directory.Files.size() + " " + viewHolder.name.getResources().getString(R.string.mediatype_file);
                }
                break;
            }
            // Button rows show the play-all icon and the item's Name. Their sub_info is not set
            // below.
            case Button:
            {
                viewHolder.iv_type.setWillNotDraw(false);
                viewHolder.iv_type.setImageResource(R.drawable.medialib_playall);

                info = "";
                name = item.Name;
            }
        }

        viewHolder.name.setText( "" + name);
        // Only non-button rows get summary text.
        if (item.type != Item.ItemType.Button) {
            viewHolder.sub_info.setText("" + info);
        }

        // findViewById returns null when the inflated layout has no such view, so the cover and
        // the more button are handled only when the layout has them.
        if (viewHolder.iv_cover != null) {
            if (item.image != null) {
                // Uses the item's bitmap when it has an image, else the default disc drawable.
                viewHolder.iv_cover.setImageBitmap(item.image.bm);
            } else {
                viewHolder.iv_cover.setImageResource(R.drawable.player_disc);
            }
        }

        if (viewHolder.item_more != null) {
            // A new listener is made on each bind so it captures this row's item, since the popup
            // options and actions depend on it.
            viewHolder.item_more.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Util.log("xxx", "Item more is clicked");
                    final ListPopupWindow listPopupWindow = new ListPopupWindow(v.getContext());
                    // Anchors the popup to the whole row, the parent of the more button.
                    listPopupWindow.setAnchorView((View) v.getParent());
                    //设置适配器,这里传入data数组
                    listPopupWindow.setAdapter(new PopupWindowAdapter(
                            v.getContext(),
                            mAdapter,
                            getData(v.getContext(), item),
                            item,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listPopupWindow.dismiss();
                                }
                            }
                    ));
                    // The popup's height, width and modal mode are set after show is called.
                    if (!listPopupWindow.isShowing()) {
                        listPopupWindow.show();
                        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
                        listPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
                        listPopupWindow.setModal(true);
                    }
                }
            });
        }
    }

    /**
     * Gives the anonymous listeners a name for this adapter, because inside them this refers to
     * the listener.
     */
    private final MediaLibAdapter mAdapter = this;

    /**
     * Returns string resource ids for the popup options. A playlist gets play-all, plus delete
     * unless it is a system playlist; a file gets only add-to-playlist; every other type gets
     * play-all and add-to-playlist.
     */
    private ArrayList<Integer> getData(Context context, Item item) {


        ArrayList<Integer> list = new ArrayList<>();

        switch (item.type) {
            case Playlist:
                list.add(R.string.list_option_playall);
                if (((Playlist) item).isSys) { }
                else {
                    list.add(R.string.list_option_delete);
                }
                break;
            case File:
                list.add(R.string.list_option_addtoplaylist);
                break;
            default:
                list.add(R.string.list_option_playall);
                list.add(R.string.list_option_addtoplaylist);
                break;
        }

        return list;
    }

    @Override
    public int getItemCount()
    {
        return mItemList.size();
    }

    @Override
    public final int getItemViewType(int position)
    {
        // The type's ordinal is the view type, decoded back with ItemType.values() in
        // onCreateViewHolder.
        return mItemList.get(position).type.ordinal();
    }
}
