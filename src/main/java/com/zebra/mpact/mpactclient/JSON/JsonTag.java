package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

/**
 * A tag as the server lists it. The name is its taMac; times are milliseconds since 1970.
 */
public class JsonTag
{
	@SerializedName("taMac")
	public String name;

	@SerializedName("phMajor")
	public String major;

	@SerializedName("phMinor")
	public String minor;

	/** 1 immediate, 2 near, 3 far; applies when proximityOverride is "true". */
	@SerializedName("proximity")
	public String proximity;

	@SerializedName("overrideProfGlobalSettings")
	public String proximityOverride;

	/** "1" monitors the tag's major, "2" its major and minor. */
	@SerializedName("enableNotificationRegions")
	public String monitorMode;

	@SerializedName("TagStatus_ts")
	public String lastInteractionTime;

	/** In cvlInSite: the category and the value of it that the tag carries. */
	@SerializedName("caName")
	public String categoryName;

	@SerializedName("cvName")
	public String categoryValue;
}
