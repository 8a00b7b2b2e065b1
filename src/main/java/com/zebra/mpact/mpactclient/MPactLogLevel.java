/*
 * MPactLogger writes Warning with Log.w, Info with Log.i and Debug with Log.d.
 */
package com.zebra.mpact.mpactclient;

public enum MPactLogLevel
{
	MPactLogLevelDebug, MPactLogLevelInfo, MPactLogLevelWarning
}
