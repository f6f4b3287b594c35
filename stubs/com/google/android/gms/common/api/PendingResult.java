package com.google.android.gms.common.api;

import unnamed.akk;
import unnamed.akl;

/**
 * Stand-in for a pending Play services call result, which cannot be had here. The stand-in calls
 * finish at once, so a() (await) returns the result and a(callback) calls the callback at once.
 */
public final class PendingResult {
    private final akk result;

    public PendingResult(akk result) {
        this.result = result;
    }

    public akk a() {
        return result;
    }

    public void a(akl callback) {
        callback.a(result);
    }
}
