/*
 * Holds the service weakly, so a client that keeps the binder does not keep the service alive, and
 * get() may return null.
 */
package com.sylarel.airportsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
