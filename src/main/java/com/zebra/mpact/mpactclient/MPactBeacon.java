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

	/** The beacon with the key of the first record that matches it as its tag ID; null for none. */
	static MPactBeacon resolve(Beacon beacon, Map tagRecords, RecordMatch match)
	{
		if (beacon == null) {
			return null;
		}
		String tagId = null;
		if (tagRecords != null) {
			for (Object o : tagRecords.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				if (match.matches((JsonTag) entry.getValue())) {
					tagId = (String) entry.getKey();
					break;
				}
			}
		}
		return new MPactBeacon(beacon, tagId);
	}
}
