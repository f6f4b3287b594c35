package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check (com.google.android.gms.common.GoogleApiAvailability:
 * getInstance() the instance, isGooglePlayServicesAvailable(context) the check); the Play services
 * SDK cannot be had here. The stand-in services are always there, so the check answers 0
 * (available).
 */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
