package com.google.android.gms.common.api;

/**
 * Stand-in for a pending Play services call result (com.google.android.gms.common.api.PendingResult),
 * which cannot be had here. The stand-in calls finish at once, so await() returns the result and
 * setResultCallback(callback) calls the callback at once.
 */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
