package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services result callback (com.google.android.gms.common.api.ResultCallback);
 * the Play services SDK cannot be had here. onResult(result) receives the finished call's result.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
