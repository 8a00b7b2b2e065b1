package com.zebra.mpact.mpactclient;

import org.altbeacon.beacon.distance.DistanceCalculator;

/**
 * Distance in meters by the log-distance path loss model, the tx power being the rssi at one
 * meter, with an exponent of 2.5 for indoor spaces. An rssi of 0 means no reading: -1.
 */
public class MPactDistanceCalculator implements DistanceCalculator
{
	private static final double PATH_LOSS_EXPONENT = 2.5;

	@Override
	public double calculateDistance(int txPower, double rssi)
	{
		if (rssi == 0) {
			return -1.0;
		}
		return Math.pow(10.0, (txPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
	}
}
