/*
 * MPactLogger uses each zone's constant name as the android.util.Log tag.
 */
package com.zebra.mpact.mpactclient;

public enum MPactLogZone
{
	MPactLogZoneGeneral, MPactLogZoneWinner, MPactLogZoneServer
}
