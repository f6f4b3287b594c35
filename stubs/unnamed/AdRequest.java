package unnamed;

/**
 * Stand-in for the AdMob ad request as GameActivity names it (new AdRequest.Builder().build());
 * the AdMob SDK cannot be had here. It is the same thing that BannerAdManager names abi, so it is
 * one.
 */
public final class AdRequest extends abi {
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
