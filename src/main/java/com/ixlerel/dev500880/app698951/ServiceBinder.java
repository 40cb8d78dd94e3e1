package com.ixlerel.dev500880.app698951;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Handed over as is, so a client in the same process calls the service directly.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
