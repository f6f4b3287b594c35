package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services call result, which the code names by its obfuscated name akk;
 * the Play services SDK cannot be had here. b() is the call's status.
 */
public interface akk {
    Status b();
}
