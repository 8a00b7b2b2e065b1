package com.zebra.mpact.mpactclient;

/**
 * The kind of beacon frames the client reads tags from.
 */
public enum MPactBeaconType
{
	MPact, iBeacon, BatterySave, SecureCast
}
