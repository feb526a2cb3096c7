package com.lanravex.zft;

/**
 * Skeleton: the cache issue fills it in.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isConnected() {
		return false;
	}

	public static boolean isAllowed() {
		return false;
	}
}
