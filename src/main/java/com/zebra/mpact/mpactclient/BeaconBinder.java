package com.zebra.mpact.mpactclient;

import android.os.Binder;

/**
 * What MPactService hands a client that binds to it.
 */
public class BeaconBinder extends Binder
{
	private final MPactService service;

	public BeaconBinder(MPactService service)
	{
		this.service = service;
	}

	public MPactService getService()
	{
		return service;
	}
}
