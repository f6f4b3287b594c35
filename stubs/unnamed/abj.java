package unnamed;

/**
 * Stand-in for the AdMob ad size, which the code names by its obfuscated class name abj; the
 * AdMob SDK cannot be had here. A size in dp; a, b and d are the banner sizes BannerAdManager
 * picks for normal, large and extra-large screens (the usual 320x50, 468x60 and 728x90 banners).
 */
public class abj {
    public static final abj a = new abj(320, 50);
    public static final abj b = new abj(468, 60);
    public static final abj d = new abj(728, 90);

    public final int width;
    public final int height;

    public abj(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
