package unnamed;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games entry class, which the code names by its obfuscated name asz; the
 * Play Games SDK cannot be had here. asz.p is the saved-games API (awa), asz.f the achievements
 * API (atf), asz.a the games options with their builder, a(client, view) sets the view for the
 * service's pop-ups and b(client) signs the player out of games.
 */
public final class asz {
    public static final awa p = new awa();
    public static final atf f = new atf();

    private asz() {
    }

    /** Games options: the code sets the builder's two values, a (a flag) and b (a number). */
    public static final class a {
        public final boolean a;
        public final int b;

        a(boolean a, int b) {
            this.a = a;
            this.b = b;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            public boolean a;
            public int b;

            public a a() {
                return new a(a, b);
            }
        }
    }

    /** No pop-ups are shown by the stand-in; the view is only checked. */
    public static void a(GoogleApiClient client, View popupView) {
        GoogleApiClient.checkConnected(client);
    }

    /** Nothing is held per sign-in beyond the connection, which the caller closes next. */
    public static void b(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
    }
}
