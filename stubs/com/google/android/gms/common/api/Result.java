package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services call result (com.google.android.gms.common.api.Result); the Play
 * services SDK cannot be had here. getStatus() is the call's status.
 */
public interface Result {
    Status getStatus();
}
