/*
 * Logs each ServerTaskManager state change at debug level in the server zone, as a line like
 * "Server connection: LOGGED_OUT -> LOGGING_IN".
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;
import com.zebra.mpact.mpactclient.MPactLogger;

/**
 * Hears the task manager's state changes, and logs them.
 */
class ConnectionListener {

	/**
	 * setState calls this only when the state actually changes.
	 */
	void stateChanged(ServerTaskManager.State from, ServerTaskManager.State to) {
		MPactLogger.getInstance().log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug, "Server connection: " + from + " -> " + to);
	}
}
