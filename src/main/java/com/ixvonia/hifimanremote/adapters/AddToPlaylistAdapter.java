/*
 * Lists the playlists in App.fp.Playlists as rows, with row 0 showing a "create new playlist"
 * entry instead of the playlist stored at index 0. Each row's view carries its position as a tag
 * and uses this adapter as its click listener. onClick reads the tag back and passes it to the
 * listener given to setOnItemClickListener, so that listener must be set before any row is tapped.
 */
package com.ixvonia.hifimanremote.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;

public class AddToPlaylistAdapter extends RecyclerView.Adapter<AddToPlaylistAdapter.ViewHolder> implements View.OnClickListener
{
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView sub_info;

        public ViewHolder(View view)
        {
            super(view);
            name =  view.findViewById(R.id.name);
            sub_info =  view.findViewById(R.id.sub_info);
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
        // The tag is the Integer position written in onBindViewHolder, unboxed here to tell the
        // listener which row was tapped.
        onItemClickListener.onItemClick(v, (int) v.getTag());
    }

    public View.OnClickListener onCloseClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.onItemClickListener = listener;
    }

    public AddToPlaylistAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 实例化展示的view
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.addtoplaylist_list_item, parent,false);

        // 实例化viewholder
        ViewHolder viewHolder = new ViewHolder(v);

        v.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Rewritten on every bind so a recycled view reports its current row, not the row it last
        // showed.
        viewHolder.itemView.setTag(position);

        // The row count equals Playlists.size(), so the entry at index 0 is never listed by name;
        // its slot becomes the create-new row with a blank sub line.
        if (position == 0) {
            viewHolder.name.setText(R.string.create_new_playlist);
            viewHolder.sub_info.setText("");
        } else {
            viewHolder.name.setText(App.fp.Playlists.get(position).GetName(viewHolder.itemView.getContext()));
            // Shows the file count with a fixed English suffix, e.g. a playlist of 12 files gives
            // "12 Files".
            viewHolder.sub_info.setText(App.fp.Playlists.get(position).Files.size() + " Files");
        }
    }

    @Override
    public int getItemCount()
    {
        return App.fp.Playlists.size();
    }
}
