package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad size (com.google.android.gms.ads.AdSize); the AdMob SDK cannot be had
 * here. A size in dp. BANNER, FULL_BANNER and LEADERBOARD are the banner sizes BannerAdManager
 * picks for normal, large and extra-large screens (320x50, 468x60 and 728x90); SMART_BANNER, the
 * game screen's banner, fills the width it is given (width -1, the SDK's FULL_WIDTH) and is given
 * a fixed height of 50 here, where the SDK's is worked out on the device.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
