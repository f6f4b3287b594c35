package com.zendesk.sdk.feedback;

/**
 * Stand-in for the Zendesk SDK's contact (feedback) configuration, which cannot be had here: what
 * the help center's contact form would use, the subject of the request.
 */
public interface ZendeskFeedbackConfiguration {
    String getRequestSubject();
}
