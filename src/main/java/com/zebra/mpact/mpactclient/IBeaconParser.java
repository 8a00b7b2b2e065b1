package com.zebra.mpact.mpactclient;

import org.altbeacon.beacon.BeaconParser;

/**
 * iBeacon frames: UUID, major, minor and tx power.
 */
public class IBeaconParser extends BeaconParser
{
	public IBeaconParser()
	{
		setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
	}
}
