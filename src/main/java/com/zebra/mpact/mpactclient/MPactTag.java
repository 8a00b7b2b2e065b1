package com.zebra.mpact.mpactclient;

import java.util.List;

/**
 * A tag seen in a scan: its tag ID, the server's name for it (its taMac, null when the server
 * does not know it), rssi, battery level (-1 when unknown), proximity range and category values.
 */
public class MPactTag
{
	private String tagID;
	private String manufacturingID;
	private int rssi;
	private int batteryLife;
	private double proximity;
	private List<MPactCategoryValue> categories;

	public String getTagID() { return tagID; }

	public void setTagID(String tagID) { this.tagID = tagID; }

	public String getManufacturingID() { return manufacturingID; }

	public void setManufacturingID(String manufacturingID) { this.manufacturingID = manufacturingID; }

	public int getRssi() { return rssi; }

	public void setRssi(int rssi) { this.rssi = rssi; }

	public int getBatteryLife() { return batteryLife; }

	public void setBatteryLife(int batteryLife) { this.batteryLife = batteryLife; }

	public double getProximity() { return proximity; }

	public void setProximity(double proximity) { this.proximity = proximity; }

	public void setCategories(List<MPactCategoryValue> categories) { this.categories = categories; }
}
