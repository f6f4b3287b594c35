package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google+ account API, which the code names by its obfuscated name dcu (reached
 * as dcu.f: b(client) the account name, a(client) clears the default account); the SDK cannot be
 * had here. The one local player's account is named LOCAL_ACCOUNT.
 */
public final class dcu {
    public static final String LOCAL_ACCOUNT = "local.player";
    public static final dcu f = new dcu();

    private dcu() {
    }

    public String b(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
        return LOCAL_ACCOUNT;
    }

    public void a(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
    }
}
