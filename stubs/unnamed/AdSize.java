package unnamed;

/**
 * Stand-in for the AdMob ad size as GameActivity names it (AdSize.e, the banner that fills the
 * width it is given); the AdMob SDK cannot be had here. It is the same thing that BannerAdManager
 * names abj, so it is one.
 */
public final class AdSize extends abj {
    public static final AdSize e = new AdSize(-1, 50);

    public AdSize(int width, int height) {
        super(width, height);
    }
}
