package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client, which cannot be had here. Connecting always succeeds
 * and signs in the one local player; isConnected() says whether it is connected, disconnect()
 * disconnects.
 */
public final class GoogleApiClient {
    public final Context context;
    private boolean connected;

    public GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    /** What every Play Games stand-in call checks first, as the real calls need a connected client. */
    public static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.connected)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
