/*
 * Returns the service object it was created with, so a client in the same process can call that
 * service directly.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.os.Binder;

/**
 * Hands the service itself to a client bound from the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
