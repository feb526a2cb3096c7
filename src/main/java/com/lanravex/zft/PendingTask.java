package com.lanravex.zft;

/**
 * A task in flight that the screen may cancel.
 */
public interface PendingTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
