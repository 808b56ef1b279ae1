/*
 * Holds the found Bluetooth players with a parallel list of signal strengths, kept at the same
 * length and order, and tracks the selected row. Taps from the view holders select a row and
 * notify the listener. reset empties both lists and reports that nothing is selected.
 */
package com.ixvonia.hifimanremote.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;
import com.ixvonia.hifimanremote.holders.DeviceViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the players found or paired; one row at a time is selected.
 */
public class DevicesListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolder.IDeviceViewHolder {
    private final IDevicesListAdapterListener mListener;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Index-matched with mDevices; add and reset always change both lists together.
     */
    private final ArrayList<Integer> mRssi = new ArrayList<>();
    /**
     * NO_POSITION means no selection; getSelectedItem returns null for it.
     */
    private int mSelected = RecyclerView.NO_POSITION;

    public interface IDevicesListAdapterListener {
        void onItemSelected(boolean furtherClick);

        Context getContext();
    }

    public DevicesListAdapter(IDevicesListAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mListener.getContext()).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BluetoothDevice device = mDevices.get(position);
        holder.refreshValues(device.getName(), device.getAddress(), mRssi.get(position), false, 0, false, mListener.getContext());
        // Holders are reused, so every row sets its background: light blue for the selected row
        // and transparent for the rest.
        holder.itemView.setBackgroundColor(position == mSelected ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    public void add(BluetoothDevice device, int rssi) {
        // BluetoothDevice equality compares addresses, so a player reported again is not added
        // twice and keeps its first signal reading.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            mRssi.add(rssi);
            notifyItemInserted(mDevices.size() - 1);
        }
    }

    public void reset() {
        mDevices.clear();
        mRssi.clear();
        mSelected = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
        // false tells the listener that the selection was cleared, not made by a tap.
        mListener.onItemSelected(false);
    }

    public void setListDevices(List<BluetoothDevice> devices) {
        reset();
        for (BluetoothDevice device : devices) {
            // Devices passed in this way carry no signal reading, so 0 is stored for each.
            add(device, 0);
        }
    }

    public void Select(int position) {
        mSelected = position;
        // The whole list is redrawn, so both the old and the new selected rows repaint.
        notifyDataSetChanged();
    }

    @Override
    public void onClickItem(int position) {
        // Ignores positions outside the list, such as NO_POSITION from a holder that is no longer
        // bound.
        if (position < 0 || position >= mDevices.size()) {
            return;
        }
        Select(position);
        mListener.onItemSelected(true);
    }

    public BluetoothDevice getSelectedItem() {
        if (mSelected < 0 || mSelected >= mDevices.size()) {
            return null;
        }
        return mDevices.get(mSelected);
    }
}
