/*
 * A single static instance is created eagerly, and the level picks Log.w, Log.i or Log.d.
 */
package com.zebra.mpact.mpactclient;

import android.util.Log;

/**
 * Writes the client's log to android.util.Log, tagged with the zone.
 */
public class MPactLogger
{
	private static final MPactLogger instance = new MPactLogger();

	public static MPactLogger getInstance()
	{
		return instance;
	}

	public void log(MPactLogZone zone, MPactLogLevel level, String text)
	{
		switch (level) {
		case MPactLogLevelWarning:
			Log.w(zone.name(), text);
			break;
		case MPactLogLevelInfo:
			Log.i(zone.name(), text);
			break;
		// Debug, and any level without its own case, goes to Log.d.
		default:
			Log.d(zone.name(), text);
			break;
		}
	}
}
