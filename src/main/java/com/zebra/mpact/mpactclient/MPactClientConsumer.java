package com.zebra.mpact.mpactclient;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * What binds to the client's MPactService, and hears when it is connected.
 */
public interface MPactClientConsumer
{
	void onMPactClientServiceConnect();

	Context getApplicationContext();

	void unbindService(ServiceConnection connection);

	boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
