package unnamed;

import android.content.Context;

/**
 * Stand-in for the Play services availability check, which the code names by its obfuscated name
 * ajw (ajw.a() the instance, a(context) the check); the Play services SDK cannot be had here. The
 * stand-in services are always there, so the check answers 0 (available).
 */
public final class ajw {
    private static final ajw instance = new ajw();

    private ajw() {
    }

    public static ajw a() {
        return instance;
    }

    public int a(Context context) {
        return 0;
    }
}
