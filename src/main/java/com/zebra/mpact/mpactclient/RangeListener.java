package com.zebra.mpact.mpactclient;

import java.util.Collection;

/**
 * Hears every non-empty scan cycle's beacons.
 */
public interface RangeListener
{
	void onBeaconsRanged(Collection beacons);
}
