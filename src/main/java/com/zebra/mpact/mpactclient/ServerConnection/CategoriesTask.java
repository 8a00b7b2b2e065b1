/*
 * Fetches the category list for one site on a background thread and reports the outcome to the
 * client's scheduler. The first argument goes to ServerClient.fetchCategories. The scheduler then
 * gets onCategoriesFetched on success or onTaskFailed on any exception, each under its lock, and
 * onPostExecute logs "Done" or the exception text.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

// Encapsulates an async task for fetching categories on the server
class CategoriesTask extends AsyncTask<String, String, String> {
	
	// The connection to use
	final ServerClient client;
	
	CategoriesTask(ServerClient client)
	{
		this.client = client;
	}
		
	protected String loadCategories(String...args){
		String result;
		try {	
			// Parse errors are swallowed inside fetchCategories, which then hands null to the
			// callback, so that case still counts as success here.
			client.fetchCategories(args[0]);
			synchronized (client.scheduler) {
				client.scheduler.onCategoriesFetched();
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
		return loadCategories(args);
	}
	
    @Override
    protected void onPostExecute(String result) {
    	logResult(result);
    }
}
