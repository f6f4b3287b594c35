package com.zendesk.sdk.feedback;

/**
 * Stand-in for the Zendesk SDK's base contact configuration, which cannot be had here; the app's
 * configuration gives the subject.
 */
public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
    @Override
    public abstract String getRequestSubject();
}
