package com.zebra.mpact.mpactclient.ServerConnection;

import com.zebra.mpact.mpactclient.JSON.SiteTag;
import com.zebra.mpact.mpactclient.MPactBeaconType;

/**
 * What ServerClient tells its owner of the server's answers.
 */
public interface ConnectionCallback {

	/** The config: the UUID to scan, the beacon type, the proximity range and report interval. */
	void updateConfig(String scanRegion, MPactBeaconType beaconType, double scanProximity, long reportInterval);

	/** One of the four scan periods (1 to 4), or with update set, apply them; true if one changed while scanning. */
	boolean setScanPeriod(int scanType, long period, boolean update);

	/** The tags of the site found. */
	void setServerTags(SiteTag[] siteTags);

	/** The category values of the site's tags. */
	void setSiteTags(SiteTag[] tags);

	/** The site found for the tags looked up (null when none). */
	void sendMessage(String msg);

	/** Logged in and configured: hand on the tags to look up. */
	void flushReports();
}
