/*
 * Downloads the tags of one site in the background and reports the result to the scheduler.
 * fetchTagsInSite takes the site name from the first argument and passes the tags to the callback.
 * The scheduler then gets onTagsFetched with that same name, or onTaskFailed on any exception,
 * under its lock, and the outcome text is logged on completion.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

// Encapsulation of the retrieving of tags
class TagTask extends AsyncTask<String, String, String> {
	
	// The connection to use
	final ServerClient client;
	
	TagTask(ServerClient client)
	{
		this.client = client;
	}
		
	protected String loadTags(String...args) {
		String result;
		try {	
			client.fetchTagsInSite(args[0]);
            synchronized (client.scheduler) {
                // This runs even when parsing failed and the callback received null, because
                // parseTags swallows parse errors.
                client.scheduler.onTagsFetched(args[0]);
            }
			result = "Done";
		}
		catch (IOException ex) 
		{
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

	protected void logResult(String log){
		client.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo,log);
	}
	
	@Override
	protected String doInBackground(String... args) {
		return loadTags(args);
	}
	
    @Override
    protected void onPostExecute(String result) {
    	logResult(result);
    }


}
