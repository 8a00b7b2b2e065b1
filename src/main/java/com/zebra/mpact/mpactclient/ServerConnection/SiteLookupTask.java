/*
 * Resolves which site a set of tag MACs belongs to, in the background, and tells the scheduler the
 * answer. The first array argument goes to fetchSiteForTags. The scheduler then gets onSiteFound
 * for a non-null site, onSiteNotFound for null, or onTaskFailed for any exception, each under its
 * lock, and "Done" or the exception text is logged at the end.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

// Encapsulates an async task for looking up taMacs on the server
class SiteLookupTask extends AsyncTask<String[], String, String> {

	final ServerClient server;

	SiteLookupTask(ServerClient server) {
		this.server = server;
	}

	protected String lookupSiteInBackground(String[]... taMacs) {
		String result;
		try {
			String site = server.fetchSiteForTags(taMacs[0]);
			// Null covers both a reply without data and a reply that failed to parse, since
			// parseSite logs and swallows parse errors.
			if (site == null) {
				synchronized (server.scheduler) {
					server.scheduler.onSiteNotFound();
				}
			} else {
				synchronized (server.scheduler) {
					server.scheduler.onSiteFound(site);
				}
			}
			result = "Done";
		} catch (IOException ex) {
			synchronized (server.scheduler) {
				server.scheduler.onTaskFailed();
			}
			result = ex.toString();
		} catch (Exception ex) {
			synchronized (server.scheduler) {
				server.scheduler.onTaskFailed();
			}
			result = ex.toString();
		}
		return result;
	}

	protected void logResult(String log) {
		server.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo, log);
	}

	@Override
	protected String doInBackground(String[]... taMacs) {
		return lookupSiteInBackground(taMacs);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
