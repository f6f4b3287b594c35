/*
 * Holds a deep link type, a back stack of intents and a fallback intent, set once in the
 * constructor and read through getters.
 */
package unnamed;

import android.content.Intent;

import com.zendesk.sdk.deeplinking.targets.DeepLinkType;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkRoute {

    private final DeepLinkType mDeepLinkType;
    private final List<Intent> mBackStackActivities;
    private final Intent mFallbackActivity;

    public DeepLinkRoute(DeepLinkType mDeepLinkType, List<Intent> mBackStackActivities, Intent mFallbackActivity) {
        this.mDeepLinkType = mDeepLinkType;
        this.mBackStackActivities = mBackStackActivities;
        this.mFallbackActivity = mFallbackActivity;
    }

    /**
     * Returns a new ArrayList on each call, empty when no list was given, so callers may change it
     * without touching the stored list; the constructor keeps the list it was passed, not a copy.
     */
    public ArrayList<Intent> getBackStackActivities() {

        final ArrayList<Intent> backStack;

        if (mBackStackActivities != null) {
            backStack = new ArrayList<>(mBackStackActivities);
        } else {
            backStack = new ArrayList<>();
        }
        return backStack;
    }

    public DeepLinkType getDeepLinkType() {
        return mDeepLinkType;
    }

    public Intent getFallbackActivity() {
        return mFallbackActivity;
    }

}
