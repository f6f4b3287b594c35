package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for the Play Games entry class (com.google.android.gms.games.Games); the Play Games SDK
 * cannot be had here. Games.Snapshots is the saved-games API, Games.Achievements the achievements
 * API, Games.GamesOptions the games options with their builder, setViewForPopups(client, view)
 * sets the view for the service's pop-ups and signOut(client) signs the player out of games.
 */
public final class Games {
    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    /**
     * Games options: the code sets the builder's two values, showConnectingPopup and
     * connectingPopupGravity.
     */
    public static final class GamesOptions {
        public final boolean showConnectingPopup;
        public final int connectingPopupGravity;

        GamesOptions(boolean showConnectingPopup, int connectingPopupGravity) {
            this.showConnectingPopup = showConnectingPopup;
            this.connectingPopupGravity = connectingPopupGravity;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private boolean showConnectingPopup;
            private int connectingPopupGravity;

            public Builder setShowConnectingPopup(boolean showConnectingPopup, int gravity) {
                this.showConnectingPopup = showConnectingPopup;
                this.connectingPopupGravity = gravity;
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions(showConnectingPopup, connectingPopupGravity);
            }
        }
    }

    /** No pop-ups are shown by the stand-in; the view is only checked. */
    public static void setViewForPopups(GoogleApiClient client, View popupView) {
        GoogleApiClient.checkConnected(client);
    }

    /** Nothing is held per sign-in beyond the connection, which the caller closes next. */
    public static void signOut(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
    }
}
