package com.google.android.gms.plus;

/**
 * Stand-in for the Google+ entry class (com.google.android.gms.plus.Plus); the SDK cannot be had
 * here. Plus.AccountApi is the account API (see Account).
 */
public final class Plus {
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
