package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services call status, which cannot be had here. The code reads the status
 * code as field f and asks a() for success. Codes used by the Play Games stand-ins: 0 success,
 * 4000 snapshot not found, 4004 snapshot conflict.
 */
public final class Status {
    public final int f;

    public Status(int code) {
        this.f = code;
    }

    public boolean a() {
        return f == 0;
    }
}
