/*
 * Implements each tracking event of the tracker interface with an empty body, so every call,
 * including a search with its query, has no effect, and the instance can be used wherever a
 * tracker is required.
 */
package unnamed;

import com.zendesk.sdk.network.ZendeskTracker;

/**
 * <p>A {@link ZendeskTracker} implementation which does not track anything.</p>
 **/
public final class NoOpZendeskTracker implements ZendeskTracker {

    @Override
    public final void helpCenterArticleViewed() {
    }

    @Override
    public final void helpCenterLoaded() {
    }

    @Override
    public final void helpCenterSearched(String query) {
    }

    @Override
    public final void rateMyAppFeedbackSent() {
    }

    @Override
    public final void rateMyAppRated() {
    }

    @Override
    public final void requestCreated() {
    }

    @Override
    public final void requestUpdated() {
    }
}
