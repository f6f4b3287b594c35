/*
 * Holds a context and a Zendesk feedback configuration, built at construction, that fixes the
 * subject of each feedback request.
 */
package unnamed;

import android.content.Context;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

import java.lang.ref.WeakReference;

public final class FeedbackManager
{
	public int count = 0;
	public WeakReference<Object> ref;
	public ZendeskFeedbackConfiguration feedbackConfig;
	public Context context;

	public FeedbackManager(Context ctx)
	{
		context = ctx;
		feedbackConfig = new AppFeedbackConfiguration();
	}

	/**
	 * Only the subject is overridden; every other setting comes from the base configuration.
	 */
	public static final class AppFeedbackConfiguration extends BaseZendeskFeedbackConfiguration
	{
		@Override
		public final String getRequestSubject()
		{
			return "App ticket - Android Words";
		}
	}
}
