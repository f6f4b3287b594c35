package unnamed;

/**
 * Stand-in for the AdMob ad request, which the code names by its obfuscated class name abi (and
 * its builder abi.a, whose a() builds); the AdMob SDK cannot be had here. A request carries
 * nothing the code sets.
 */
public class abi {
    protected abi() {
    }

    public static final class a {
        public a() {
        }

        public abi a() {
            return new abi();
        }
    }
}
