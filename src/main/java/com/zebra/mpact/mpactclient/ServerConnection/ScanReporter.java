package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects the tag IDs seen and hands those not yet looked up to its listener: on flush, and on
 * its own every few seconds once tags come in. Keeps the site the server found for them.
 */
public class ScanReporter {

	private static final long FLUSH_PERIOD_MS = 3000;

	private final SiteTagListener listener;
	private final Set<String> seen = new HashSet<>();
	private final Set<String> lookedUp = new HashSet<>();
	private Timer timer;
	private String site;

	public ScanReporter(SiteTagListener listener) {
		this.listener = listener;
	}

	public synchronized void recordTag(String tagId) {
		if (tagId != null && !lookedUp.contains(tagId)) {
			seen.add(tagId);
		}
		if (timer == null) {
			timer = new Timer("ScanReporter", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					flush();
				}
			}, FLUSH_PERIOD_MS, FLUSH_PERIOD_MS);
		}
	}

	public void flush() {
		String[] tags;
		synchronized (this) {
			if (seen.isEmpty()) {
				return;
			}
			tags = seen.toArray(new String[0]);
			lookedUp.addAll(seen);
			seen.clear();
		}
		listener.applyServerList(tags);
	}

	/** The site the server found for the tags (null when it found none). */
	public synchronized void report(String site) {
		this.site = site;
	}

	public synchronized String getReport() {
		return site;
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
