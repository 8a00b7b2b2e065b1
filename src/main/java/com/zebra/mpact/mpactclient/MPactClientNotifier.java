package com.zebra.mpact.mpactclient;

/**
 * Hears what the client finds: setting changes, the closest tag, region states (1 inside, 0
 * outside) for the scanned UUID, for a category value and for a tag region (major, minor).
 */
public interface MPactClientNotifier
{
	void didChangeIBeaconUUID(String uuid);

	void didChangeBeaconType(MPactBeaconType type);

	void didChangeProximityRange(MPactProximity proximity);

	void didDetermineClosestTag(MPactTag tag);

	void didDetermineState(int state);

	void didDetermineState(int state, MPactCategoryValue categoryValue);

	void didDetermineState(int state, Integer major, Integer minor);

	void onUserDeviceNotSupported();

	void onBLEServiceCrashed();
}
