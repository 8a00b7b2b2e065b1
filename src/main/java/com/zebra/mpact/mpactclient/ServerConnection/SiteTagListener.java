package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * What ScanReporter hands the tags it collected to.
 */
public interface SiteTagListener {

	/** Look up the site of these tag IDs. */
	void applyServerList(String[] serverList);

	/** Log in to the server again. */
	void refreshServer();
}
