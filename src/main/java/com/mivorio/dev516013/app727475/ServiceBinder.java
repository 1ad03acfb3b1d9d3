/*
 * Wraps a service in a binder. A client calls serviceReference.get(), which returns null once the
 * service has been collected.
 */
package com.mivorio.dev516013.app727475;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to a client in the same process. The reference is weak so the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
