/*
 * Logs in to the server on a background thread and reports the outcome. doInBackground runs
 * doLogin, which calls server.login and then either clears the pending status and releases the
 * scheduler, or marks the scheduler failed under its lock. onPostExecute then writes the returned
 * text to the server log zone at info level.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.FileNotFoundException;
import java.io.IOException;

class LoginTask extends AsyncTask<String, String, String> {

    // We are internal to the ServerClient, we can
    // access its protected members as friends
    final private ServerClient server;

    LoginTask(ServerClient server) { this.server = server; }

    protected String doLogin(String... params) {
        String result;

        try {
            // A login that throws skips the clearing and release below, so the pending status
            // survives a failed attempt.
            server.login();
            server.pendingStatus.clear();

            synchronized (server.scheduler) {
                server.scheduler.release();
                result = "Done";
            }
        } catch (FileNotFoundException e) {
            synchronized (server.scheduler) {
                server.scheduler.fail();
                result = "Username and/or Password were not valid";
            }
        } catch (IOException e) {
            synchronized (server.scheduler) {
                server.scheduler.fail();
            }
            result = e.toString();
        } catch (Exception e) {
            synchronized (server.scheduler) {
                server.scheduler.fail();
            }
            result = e.toString();
        }
        return result;
    }

    protected void logResult(String result) {
        server.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo, result);
    }

    @Override
    protected String doInBackground(String... params) { return doLogin(params); }

    @Override
    protected void onPostExecute(String s) { logResult(s); }
}
