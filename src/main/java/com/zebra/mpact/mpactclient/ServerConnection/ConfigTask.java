/*
 * Retrieves the global configuration on a background thread and reports the outcome to the
 * client's scheduler; the task's arguments are ignored. fetchConfig applies the settings through
 * the callback, then onConfigFetched or onTaskFailed runs under the scheduler's lock, and "Done"
 * or the exception text is logged on completion.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

// Encapsulates an async task for retrieving configuration from a server
class ConfigTask extends AsyncTask<String, String, String> {

	// The connection to use
	final ServerClient client;

	ConfigTask(ServerClient client) {
		this.client = client;
	}

	protected String loadConfigInBackground(String... args) {
		String result;
		try {
			client.fetchConfig();
			synchronized (client.scheduler) {
				client.scheduler.onConfigFetched();
			}
			result = "Done";
		} catch (IOException ex) {
			synchronized (client.scheduler) {
				client.scheduler.onTaskFailed();
			}
			result = ex.toString();
		} catch (Exception ex) {
			synchronized (client.scheduler) {
				client.scheduler.onTaskFailed();
			}
			result = ex.toString();
		}
		return result;
	}

	protected void logResult(String log) {
		client.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo, log);
	}

	@Override
	protected String doInBackground(String... args) {
		return loadConfigInBackground(args);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
