/*
 * A client that binds in the same process reads the service through serviceReference.get().
 */
package com.mivorio.dev137436.app339468;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so holders must check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
