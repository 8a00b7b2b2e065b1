package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs the client's server tasks in order: log in, fetch the config, then look up the site of
 * the tags seen, fetch that site's tags and its categories. Status and neighbour reports go out
 * only when logged in; a request made while logged out logs in first. A failure drops back to
 * logged out. Callers hold this object's lock, as ServerClient and its tasks do.
 */
class ServerTaskManager {

	enum State { LOGGED_OUT, LOGGING_IN, LOGGED_IN, READY }

	private final ServerClient client;
	private ConnectionListener listener;
	private boolean enabled;
	private boolean started;
	private State state = State.LOGGED_OUT;
	private boolean busy; // a site lookup, tags or categories task is running
	private final Set<String> pendingLookups = new LinkedHashSet<>();
	private String site;
	private boolean statusPending;
	private Set pendingNeighbors;
	private String neighborSource;

	ServerTaskManager(ServerClient client) {
		this.client = client;
	}

	synchronized void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	synchronized void start() {
		started = true;
	}

	private void setState(State next) {
		State previous = state;
		state = next;
		if (listener != null && previous != next) {
			listener.stateChanged(previous, next);
		}
	}

	private boolean loggedIn() {
		return state == State.LOGGED_IN || state == State.READY;
	}

	synchronized void requestLogin() {
		if (!enabled || !started || state == State.LOGGING_IN) {
			return;
		}
		setState(State.LOGGING_IN);
		client.sendStatus();
	}

	/** Logged in: fetch the config. */
	synchronized void release() {
		setState(State.LOGGED_IN);
		client.fetchConfigAsync();
	}

	/** Drops back to logged out, so that the next request logs in again. */
	synchronized void fail() {
		busy = false;
		setState(State.LOGGED_OUT);
	}

	synchronized void onTaskFailed() {
		fail();
	}

	/** Configured: refresh the tags of the site known, and hand on what waited for the login. */
	synchronized void onConfigFetched() {
		setState(State.READY);
		if (site != null && !busy) {
			busy = true;
			client.fetchTags(site);
		}
		client.notifyCallback();
		if (statusPending) {
			statusPending = false;
			client.startTagSync();
		}
		if (pendingNeighbors != null) {
			client.startNeighborUpdate(pendingNeighbors, neighborSource);
			pendingNeighbors = null;
		}
		next();
	}

	synchronized void lookupSites(String[] tags) {
		for (String tag : tags) {
			pendingLookups.add(tag);
		}
		next();
	}

	private void next() {
		if (pendingLookups.isEmpty()) {
			return;
		}
		if (state == State.READY && !busy) {
			busy = true;
			String[] tags = pendingLookups.toArray(new String[0]);
			pendingLookups.clear();
			client.lookupSiteAsync(tags);
		} else if (state == State.LOGGED_OUT) {
			requestLogin();
		}
	}

	synchronized void onSiteFound(String site) {
		this.site = site;
		client.fetchTags(site);
	}

	synchronized void onSiteNotFound() {
		busy = false;
		next();
	}

	synchronized void onTagsFetched(String site) {
		client.fetchCategoriesAsync(site);
	}

	synchronized void onCategoriesFetched() {
		busy = false;
		next();
	}

	synchronized void scheduleStatusUpdate() {
		if (loggedIn()) {
			client.startTagSync();
		} else {
			statusPending = true;
			requestLogin();
		}
	}

	synchronized void queueNeighborUpdate(Set neighbors, String source) {
		if (loggedIn()) {
			client.startNeighborUpdate(neighbors, source);
		} else {
			pendingNeighbors = neighbors;
			neighborSource = source;
			requestLogin();
		}
	}

	/** Nothing to report for now: drops the reports waiting for a login. */
	synchronized void pause() {
		statusPending = false;
		pendingNeighbors = null;
	}

	/** Logs in again. */
	synchronized void reset() {
		busy = false;
		setState(State.LOGGED_OUT);
		requestLogin();
	}
}
