package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.TimerTask;

/**
 * Asks for a login again, after a login failed.
 */
class PollTask extends TimerTask {
	final ServerClient client;

	PollTask(ServerClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.requestLogin();
	}
}
