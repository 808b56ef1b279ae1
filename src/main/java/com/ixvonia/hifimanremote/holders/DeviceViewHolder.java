/*
 * Holds one row of a RecyclerView device list. It finds the name, address and image views once,
 * and forwards row taps to an IDeviceViewHolder listener with the row's adapter position.
 * refreshValues fills the row and picks a device picture by exact device name.
 */
package com.ixvonia.hifimanremote.holders;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvonia.hifimanremote.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView textViewDeviceName;
    private final TextView textViewDeviceAddress;
    private final ImageView imageViewDevice;

    private final IDeviceViewHolder mListener;

    public DeviceViewHolder(View itemView, IDeviceViewHolder mListener) {
        super(itemView);

        this.textViewDeviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
        this.textViewDeviceAddress = (TextView) itemView.findViewById(R.id.tv_device_address);
        this.imageViewDevice = (ImageView) itemView.findViewById(R.id.iv_device_main);
        imageViewDevice.setWillNotDraw(false);
        this.mListener = mListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row is no longer bound,
        // and that value is passed on unchanged.
        mListener.onClickItem(getAdapterPosition());
    }

    public void refreshValues(String deviceName, String deviceBluetoothAddress, int bl, boolean is24, int modeid, boolean isConnected, Context context) {
       Log.d("DVH", "name to a  " + deviceName);

       this.textViewDeviceName.setText(deviceName);
       imageViewDevice.setWillNotDraw(false);

       // Two spellings of the HM1000 name are matched, one with a space after the dash; any other
       // name shows no image.
       this.imageViewDevice.setImageDrawable(null);
       if(deviceName.equals("IXVONIA- HM1000")){
        this.imageViewDevice.setImageResource(R.drawable.hm1000);
       }
       if(deviceName.equals("IXVONIA-HM1000")){
        this.imageViewDevice.setImageResource(R.drawable.hm1000);
       }
       // Only this check trims, so "IXVONIA-HM901R " with a trailing space matches, while
       // "IXVONIA-HM1000 " shows no image.
       if(deviceName.trim().equals("IXVONIA-HM901R")){
           Log.d("DVH", "name to 1111111111111a  " + deviceName);
           this.imageViewDevice.setImageResource(R.drawable.hm901r);
       }
        this.textViewDeviceAddress.setText(deviceBluetoothAddress);
    }

    /**
     * Callback for row taps, given the tapped row's adapter position.
     */
    public interface IDeviceViewHolder {
        void onClickItem(int pos);
    }

}
