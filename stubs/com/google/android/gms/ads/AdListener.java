package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad listener (com.google.android.gms.ads.AdListener); the AdMob SDK cannot
 * be had here. Every callback does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
