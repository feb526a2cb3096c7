package com.lanravex.zft;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether downloads can go out. It is asked without a Context, so it looks at the network
 * interfaces: any that is up counts, loopback included, since a server on this device can serve
 * downloads too.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) return true;
			}
		} catch (SocketException e) {
			// No interfaces to look at
		}
		return false;
	}

	/**
	 * No setting limits downloads, so they are allowed whenever there is a connection.
	 */
	public static boolean isAllowed() {
		return isConnected();
	}
}
