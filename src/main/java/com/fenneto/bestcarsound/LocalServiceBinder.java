/*
 * A client casts the IBinder it receives on connection to this type, then calls getService to
 * reach the service object directly.
 */
package com.fenneto.bestcarsound;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within this process.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
