package unnamed;

/**
 * Stand-in for the AdMob ad listener, which the code names by its obfuscated class name abg; the
 * AdMob SDK cannot be had here. Every callback does nothing unless overridden.
 */
public abstract class abg {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
