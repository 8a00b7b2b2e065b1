package com.zebra.mpact.mpactclient;

import com.zebra.mpact.mpactclient.JSON.JsonTag;

import java.util.Map;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon whose frame was resolved to a tag: its tag ID is the key of the server's record for it,
 * or null when the frame carries none.
 */
public class MPactBeacon extends Beacon
{
	private final String tagId;

	MPactBeacon(Beacon beacon, String tagId)
	{
		super(beacon);
		this.tagId = tagId;
	}

	public String getTagId()
	{
		return tagId;
	}

	interface RecordMatch
	{
		boolean matches(JsonTag record);
	}

	/** The key of the first record that matches, or null. */
	static String findTagId(Map tagRecords, RecordMatch match)
	{
		if (tagRecords != null) {
			for (Object o : tagRecords.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				if (match.matches((JsonTag) entry.getValue())) {
					return (String) entry.getKey();
				}
			}
		}
		return null;
	}
}
