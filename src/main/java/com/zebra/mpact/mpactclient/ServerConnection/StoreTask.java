/*
 * Sends a status for a set of neighbors to the server on a background thread, then logs "Done" or
 * the exception text at info level once the task finishes. Any exception marks the shared
 * scheduler failed while holding its lock.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;
import java.util.Set;

class StoreTask extends AsyncTask<Object, String, String> {

	// We are internal to the ServerClient, we can
	// access its protected members as friends
	final private ServerClient	server;

	StoreTask(ServerClient server) {
		this.server = server;
	}

	protected String doStore(Object... params) {
		String result;

		try {
			// params must hold the neighbor set at index 0 and the status string at index 1; a
			// shorter array or wrong types throw, and the generic catch turns that into a
			// scheduler failure.
			Set		neighbors	= (Set)		params[0];
			String	status		= (String)	params[1];
			server.updateNeighboringStatus(neighbors, status);

			result = "Done";
		}
		catch (IOException e) {
			synchronized(server.scheduler) {
				server.scheduler.fail( );
			}
			result = e.toString();
		} catch (Exception e) {
			synchronized(server.scheduler) {
				server.scheduler.fail( );
			}
			result = e.toString();
		}
		return result;
	}

	protected void logResult(String result) {
		server.logger.log( MPactLogZone.MPactLogZoneServer , MPactLogLevel.MPactLogLevelInfo , result );
	}

	@Override
	protected String doInBackground(Object... params) { return doStore(params); }

	@Override
	protected void onPostExecute(String s) { logResult(s); }
}
