package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad request (com.google.android.gms.ads.AdRequest, made by
 * new AdRequest.Builder().build()); the AdMob SDK cannot be had here. A request carries nothing
 * the code sets.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
