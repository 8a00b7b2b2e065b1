package com.zebra.mpact.mpactclient;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops ranging when Bluetooth goes off, and starts scanning again when it comes back on if the
 * service was scanning.
 */
public class BluetoothStateReceiver extends BroadcastReceiver
{
	private final MPactService service;

	public BluetoothStateReceiver(MPactService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_OFF) {
			service.enterBackground();
		} else if (state == BluetoothAdapter.STATE_ON && service.scanning) {
			service.startScanning();
		}
	}
}
