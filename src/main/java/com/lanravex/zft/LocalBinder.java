package com.lanravex.zft;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to clients in the same process. The reference is weak, so a
 * client that keeps the binder does not keep the service alive.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
