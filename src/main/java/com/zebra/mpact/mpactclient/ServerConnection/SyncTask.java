/*
 * Pushes the server client's pending status on a background thread and logs "Done" or the
 * exception text when the task finishes. Any failure marks the scheduler failed while holding its
 * lock; success leaves the scheduler untouched.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

class SyncTask extends AsyncTask<String, String, String> {

	// We are internal to the ServerClient, we can
	// access its protected members as friends
	final private ServerClient	server;

	SyncTask(ServerClient server) {
		this.server = server;
	}

	/**
	 * params are ignored; the call takes no input from them.
	 */
	protected String doSync(String... params) {
		String result;

		try {
			server.sendPendingStatus();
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
	protected String doInBackground(String... params) { return doSync(params); }

	@Override
	protected void onPostExecute(String s) { logResult(s); }
}
