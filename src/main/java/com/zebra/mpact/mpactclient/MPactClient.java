/*
 * Keeps each setting in a field and passes it straight to MPactService when a service is
 * connected. Otherwise the connection callback replays the stored settings once the bind
 * completes, then tells the consumer. The singleton holds only the application context, never the
 * one passed in. bind must come first: Start and Stop throw RemoteException until
 * onServiceConnected has run.
 */
package com.zebra.mpact.mpactclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The client's public face: binds MPactService for a consumer and passes the settings on to it.
 * Settings made before the service connects are kept and applied once it does.
 */
public class MPactClient
{
	private static MPactClient instance;

	private final Context context;
	private MPactService service;
	private MPactClientConsumer consumer;
	private MPactBeaconType beaconType;
	private MPactProximity proximity;
	private String clientName;
	private MPactServerInfo serverInfo;
	private MPactClientNotifier notifier;

	/**
	 * Only settings that were set (non-null) are replayed, with the server info before the
	 * notifier. The consumer's callback comes last, so it sees a fully configured service. The
	 * consumer is the one given to bind.
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			service = ((BeaconBinder) binder).getService();
			if (beaconType != null) service.setBeaconType(beaconType);
			if (proximity != null) service.setProximity(proximity);
			if (clientName != null) service.setUserAlias(clientName);
			if (serverInfo != null) service.applyServerInfo(serverInfo);
			if (notifier != null) service.setClientNotifier(notifier);
			consumer.onMPactClientServiceConnect();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The settings stay in the fields, so the next connection replays them.
			service = null;
		}
	};

	private MPactClient(Context context)
	{
		this.context = context;
	}

	/** One client for each application. */
	public static synchronized MPactClient getInstanceForApplication(Context context)
	{
		if (instance == null) {
			instance = new MPactClient(context.getApplicationContext());
		}
		return instance;
	}

	public void bind(MPactClientConsumer consumer)
	{
		this.consumer = consumer;
		consumer.bindService(new Intent(context, MPactService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void unBind(MPactClientConsumer consumer)
	{
		// Cleared here so that Start and Stop throw after unbinding; the stored settings are kept
		// for the next bind.
		consumer.unbindService(connection);
		service = null;
	}

	public void setBeaconType(MPactBeaconType type)
	{
		beaconType = type;
		if (service != null) service.setBeaconType(type);
	}

	public void setProximityRange(MPactProximity range)
	{
		proximity = range;
		if (service != null) service.setProximity(range);
	}

	/** The name the client reports its status under. */
	public void setClientName(String name)
	{
		clientName = name;
		if (service != null) service.setUserAlias(name);
	}

	public void setServer(MPactServerInfo info)
	{
		serverInfo = info;
		if (service != null) service.applyServerInfo(info);
	}

	public void setNotifier(MPactClientNotifier clientNotifier)
	{
		notifier = clientNotifier;
		if (service != null) service.setClientNotifier(clientNotifier);
	}

	/** Clears the tag records, logs in to the server and starts scanning. */
	public void Start() throws RemoteException
	{
		if (service == null) throw new RemoteException("MPactService is not connected");
		service.reset();
	}

	public void Stop() throws RemoteException
	{
		if (service == null) throw new RemoteException("MPactService is not connected");
		// Only pauses scanning; the tag records are cleared only by the next Start.
		service.pauseScanning();
	}
}
