package com.zebra.mpact.mpactclient.JSON;

/**
 * The tag settings the server gives (DeviceConfig): the UUID to scan, the beacon mode (1 battery
 * save, 2 iBeacon, 4 secure cast, else MPact), the sensitivity (1 immediate, 2 near, 3 far), the
 * report interval in ms, and the four scan periods in ms.
 */
public class ConfigData
{
	public String uuid;
	public String beaconMode;
	public String sensitivity;
	public String timeout;
	public String notification1;
	public String notification2;
	public String notification3;
	public String notification4;
}
