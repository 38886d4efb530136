/*
 * Receives one asynchronous billboard result: a value on success, otherwise the failure.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

/**
 * Answer of an asynchronous billboard call.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onError(TapBillboardException e);
}
