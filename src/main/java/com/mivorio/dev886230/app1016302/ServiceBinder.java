/*
 * A binder holding only a weak reference to its service, so an in-process client can call the
 * service directly without the binder keeping it alive.
 */
package com.mivorio.dev886230.app1016302;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself: the app's services run in its own process.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients call get(), which returns null once the service has been garbage-collected.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
