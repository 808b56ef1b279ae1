/*
 * Lists the files in App.PlayingList and marks the row at its Position as playing. That row gets
 * the playing icon, an elapsed/total time and blue text, while every other row gets grey text and
 * a delete button. Deleting removes the file, shifts Position when needed, rebinds all rows and
 * saves through App.fp.SaveData. Row taps are forwarded by position tag to the listener set with
 * setOnItemClickListener.
 */
package com.ixvonia.hifimanremote.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Util;

import org.json.JSONException;

public class PlayinglistAdapter extends RecyclerView.Adapter<PlayinglistAdapter.ViewHolder> implements View.OnClickListener
{
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageButton ibDelete;
        TextView time;
        ImageView ivPlaying;

        public ViewHolder(View view)
        {
            super(view);
            name =  view.findViewById(R.id.name);
            ibDelete = view.findViewById(R.id.ib_delete);
            time = view.findViewById(R.id.time);
            ivPlaying = view.findViewById(R.id.playlist_iv_playing);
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
        // The tag is the position stored in onBindViewHolder.
        onItemClickListener.onItemClick(v, (int) v.getTag());
    }

    public View.OnClickListener onCloseClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.onItemClickListener = listener;
    }

    public PlayinglistAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 实例化展示的view
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playinglist_list_item, parent,false);

        // 实例化viewholder
        PlayinglistAdapter.ViewHolder viewHolder = new PlayinglistAdapter.ViewHolder(v);

        v.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PlayinglistAdapter.ViewHolder viewHolder, final int position)
    {
        // Refreshed on each bind so a recycled row reports its current position.
        viewHolder.itemView.setTag(position);

        viewHolder.name.setText(App.PlayingList.Files.get(position).getName());

        // The playing row hides its delete button, so the current file cannot be deleted from its
        // own row.
        if (position == App.PlayingList.Position) {
            viewHolder.ibDelete.setVisibility(View.INVISIBLE);

            viewHolder.ivPlaying.setWillNotDraw(false);
            viewHolder.ivPlaying.setImageResource(R.drawable.playlist_playing);

            // Shows "elapsed / total". Both calls pass the total time as the second argument to
            // Util.FormatTime.
            viewHolder.time.setText(Util.FormatTime(App.PlayingList.PlayingFilePlayTime, App.PlayingList.PlayingFileTotalTime) + " / " + Util.FormatTime(App.PlayingList.PlayingFileTotalTime, App.PlayingList.PlayingFileTotalTime));
            viewHolder.name.setTextColor(Color.parseColor("#197acb"));
            viewHolder.time.setTextColor(Color.parseColor("#197acb"));
        } else {
            viewHolder.ibDelete.setVisibility(View.VISIBLE);
            // Each branch sets the icon, time and both colours, so a recycled row never keeps the
            // playing row's look.
            viewHolder.ivPlaying.setWillNotDraw(true);
            viewHolder.time.setText("");
            viewHolder.name.setTextColor(Color.parseColor("#8d8c8c"));
            viewHolder.time.setTextColor(Color.parseColor("#8d8c8c"));
        }

        // position is captured at bind time, so it can be stale if the list changed without a
        // rebind.
        viewHolder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Ignores the tap when the captured position is no longer inside the list.
                if (position < App.PlayingList.Files.size()) {
                    // Deleting a row before the playing one moves the playing file down by one
                    // index. For example, with Position 5, deleting row 2 makes Position 4, while
                    // deleting a later row leaves Position as it is.
                    if (position < App.PlayingList.Position) {
                        App.PlayingList.Position--;
                    }

                    // The adapter is told, so every row is rebound to its new position.
                    App.PlayingList.Files.remove(position);
                    notifyDataSetChanged();

                    try {
                        // Saves after the removal. A JSONException is only printed, and the file
                        // stays removed from memory.
                        App.fp.SaveData(v.getContext());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount()
    {
        // The row count follows App.PlayingList.Files directly, so any removal there must be
        // followed by a notify call like the one above.
        return App.PlayingList.Files.size();
    }

}
