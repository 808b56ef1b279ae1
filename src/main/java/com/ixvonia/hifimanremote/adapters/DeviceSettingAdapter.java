/*
 * Shows the settings of App.ConnectedDevice, one row per SettingOption, and sets each row's value
 * text and controls by the option's type. Row taps go through the shared onClick, which forwards
 * the position tag to the listener given to setOnItemClickListener. Button settings also attach
 * their own listener to the name text. When no device is connected the count is zero, so no row is
 * bound.
 */
package com.ixvonia.hifimanremote.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.devices.SettingOption;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;

public class DeviceSettingAdapter extends RecyclerView.Adapter<DeviceSettingAdapter.ViewHolder> implements View.OnClickListener
{
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView value;
        ImageButton more;

        public ViewHolder(View view)
        {
            super(view);
            name =  view.findViewById(R.id.name);
            value =  view.findViewById(R.id.value);
            more =  view.findViewById(R.id.ib_item_more);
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
        // Forwards the position stored as the row's tag in onBindViewHolder.
        onItemClickListener.onItemClick(v, (int) v.getTag());
    }

    public View.OnClickListener onCloseClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.onItemClickListener = listener;
    }

    public DeviceSettingAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 实例化展示的view
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_item, parent,false);

        // 实例化viewholder
        ViewHolder viewHolder = new ViewHolder(v);

        v.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Refreshed on each bind so a recycled row reports its current position.
        viewHolder.itemView.setTag(position);

        // Name holds a string resource id. For the save-volume setting, that resource string is
        // used as a format with the device's current volume as its argument; other settings show
        // their resource text as is.
        if (App.ConnectedDevice.settings.get(position).Name == R.string.setting_savevolume) {
            viewHolder.name.setText(String.format(viewHolder.itemView.getResources().getString(R.string.setting_savevolume), App.ConnectedDevice.volume));
        } else {
            viewHolder.name.setText(App.ConnectedDevice.settings.get(position).Name);
        }

        SettingOption setting = App.ConnectedDevice.settings.get(position);

        // Hidden first on every bind, because only the Radio case shows it and a recycled Radio
        // row would otherwise keep the button visible.
        viewHolder.more.setVisibility(View.INVISIBLE);

        switch (setting.type)
        {
            case Info: {
                // Clears any listener left on the name by a recycled Button row.
                viewHolder.name.setOnClickListener(null);
                viewHolder.value.setText(setting.value);
                break;
            }
            case Button: {
                viewHolder.value.setText("");
                // A Button setting has no value text; tapping its name runs the listener held by
                // the setting itself.
                viewHolder.name.setOnClickListener(setting.onClickListener);
                break;
            }
            case Switch: {
                viewHolder.name.setOnClickListener(null);
                viewHolder.value.setText(setting.value);
                break;
            }
            case Radio: {
                viewHolder.name.setOnClickListener(null);
                viewHolder.value.setText(setting.value);
                // Only Radio rows show the more button.
                viewHolder.more.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Returning zero here keeps onBindViewHolder, which reads ConnectedDevice without a check,
        // from running when no device is connected.
        if (App.ConnectedDevice == null) {
            return 0;
        }

        return App.ConnectedDevice.settings.size();
    }


}
