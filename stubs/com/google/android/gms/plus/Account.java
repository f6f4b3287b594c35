package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google+ account API (com.google.android.gms.plus.Account, reached as
 * Plus.AccountApi: getAccountName(client) the account name, clearDefaultAccount(client) clears the
 * default account); the SDK cannot be had here. The one local player's account is named
 * LOCAL_ACCOUNT.
 */
public final class Account {
    public static final String LOCAL_ACCOUNT = "local.player";

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
        return LOCAL_ACCOUNT;
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
    }
}
