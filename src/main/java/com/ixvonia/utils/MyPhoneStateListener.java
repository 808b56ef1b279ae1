/*
 * Logs telephony events without acting on them. Service state changes are logged as received. Call
 * state changes are mapped to a label: IDLE, OFFHOOK, or, for ringing, International when the
 * number starts with "00" and Local otherwise. The label is then logged.
 */
package com.ixvonia.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneStateListener extends PhoneStateListener 
{
	private Context mContext;
    public MyPhoneStateListener(Context context) 
    {
        this.mContext = context;
    }

	@Override
	public void onServiceStateChanged(ServiceState serviceState) 
	{
		super.onServiceStateChanged(serviceState);
		Log.d(">>>Broadcast","CustomPhoneStateListener onServiceStateChanged: " + serviceState);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		// Stays UNKNOWN for any state other than the three handled below.
		String stateString = "UNKNOWN";
		switch (state) 
		{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(">>>Broadcast", "CALL_STATE_IDLE     ");
				stateString = "IDLE";
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(">>>Broadcast", "CALL_STATE_OFFHOOK  incomingNumber   "+incomingNumber);
				stateString = "OFFHOOK";
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(">>>Broadcast", "CALL_STATE_RINGING  incomingNumber   "+incomingNumber);
				// A number beginning with "00" gets the International label; every other number is
				// labelled Local.
				if(incomingNumber.startsWith("00")) 
				{
					stateString = "International - Ringing (" + incomingNumber + ")";
				} 
				else 
				{
					stateString = "Local - Ringing (" + incomingNumber + ")";
				}
				break;
		}
		Log.i(">>>Broadcast", "onCallStateChanged " + stateString);
	}
}
