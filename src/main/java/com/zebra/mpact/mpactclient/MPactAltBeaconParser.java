package com.zebra.mpact.mpactclient;

import com.zebra.mpact.mpactclient.JSON.JsonTag;

import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * AltBeacon frames (UUID, major, minor, tx power, one data byte). The tag is the server record
 * with the frame's major and the high byte of its minor (the low byte is the battery level).
 */
public class MPactAltBeaconParser extends BeaconParser
{
	private static Map tagRecords;

	public MPactAltBeaconParser()
	{
		setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
	}

	public static void setTagRecords(Map records)
	{
		tagRecords = records;
	}

	@Override
	public Beacon fromScanData(byte[] scanData, int rssi)
	{
		final Beacon beacon = super.fromScanData(scanData, rssi);
		return MPactBeacon.resolve(beacon, tagRecords, new MPactBeacon.RecordMatch() {
			public boolean matches(JsonTag record) {
				return record.major != null && record.minor != null
						&& Integer.parseInt(record.major) == beacon.getId2().toInt()
						&& Integer.parseInt(record.minor) >> 8 == beacon.getId3().toInt() >> 8;
			}
		});
	}
}
