package com.zebra.mpact.mpactclient;

import com.zebra.mpact.mpactclient.JSON.JsonTag;

import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * Eddystone-UID frames (service data from its UUID on): a 10-byte namespace and a 6-byte
 * instance. The tag is the server record whose name (its taMac) is the instance.
 */
public class EddystoneParser extends BeaconParser
{
	private static Map tagRecords;

	public EddystoneParser()
	{
		setBeaconLayout("s:0-1=aafe,m:2-2=00,p:3-3,i:4-13,i:14-19");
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
				return beacon.getId2().toHexString().substring(2).equalsIgnoreCase(record.name);
			}
		});
	}
}
