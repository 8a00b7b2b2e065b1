/*
 * Offers a static connectivity check that looks straight at the device's network interfaces.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

class NetworkUtils {

	/**
	 * Whether a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		// A SocketException while listing falls through to false, so a listing error reads as no
		// network.
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.isUp() && !nif.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
