package com.lanravex.zft;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that are unique in this process, such as PendingIntent request codes.
 */
public final class IdUtils {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdUtils() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
