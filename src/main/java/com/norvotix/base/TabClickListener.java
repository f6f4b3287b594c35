/*
 * Opens the Zendesk support screen for the stats section whose button was tapped. StatsActivity
 * creates one instance and sets it on all six section buttons, each tagged with its index 0 to 5.
 * onClick maps that index to a single label name and shows the articles for a fixed section id,
 * filtered by that label, with the contact configuration taken from AppGlobal. It then slides the
 * activity in a direction chosen by layout direction.
 */
package com.norvotix.base;

import android.view.View;

import com.zendesk.sdk.support.SupportActivity;

import java.util.ArrayList;

import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.FeedbackManager;

final class TabClickListener implements View.OnClickListener
{
    /**
     * Activity the support screen is launched from and whose pending transition is overridden.
     */
    final StatsActivity activity;

    TabClickListener(StatsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        // The tag must be an Integer; an index outside 0 to 5 leaves the label list empty.
        int target = (Integer) v.getTag();
        ArrayList<String> tags = new ArrayList<>();
        switch (target)
        {
            case 0:
                tags.add("today_answers");
                break;
            case 1:
                tags.add("overall_stats");
                break;
            case 2:
                tags.add("completed_levels");
                break;
            case 3:
                tags.add("reviewed_words");
                break;
            case 4:
                tags.add("skills");
                break;
            case 5:
                tags.add("words_targets");
                break;
        }

        FeedbackManager feedbackManager = AppGlobal.getInstance().timerManager;
        new SupportActivity.Builder()
                .withContactConfiguration(feedbackManager.feedbackConfig)
                .withArticlesForSectionIds(202717229L)
                .withLabelNames(tags.toArray(new String[tags.size()]))
                .show(activity);
        // Slide direction follows the layout direction reported by AndroidUtils.isRtl.
        activity.overridePendingTransition(AndroidUtils.isRtl(activity) ? R.anim.translate_to_right : R.anim.translate_to_left, R.anim.translate_hold);
    }
}
