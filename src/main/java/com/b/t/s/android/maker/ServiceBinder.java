/*
 * Wraps a service in a WeakReference, so clients call serviceRef.get() and must handle null once
 * the service is collected.
 */
package com.b.t.s.android.maker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service itself.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
