package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services call status (com.google.android.gms.common.api.Status), which
 * cannot be had here: getStatusCode() the code, isSuccess() whether it is 0. Codes used by the
 * Play Games stand-ins: 0 success, 4000 snapshot not found, 4004 snapshot conflict.
 */
public final class Status {
    private final int statusCode;

    public Status(int code) {
        this.statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
