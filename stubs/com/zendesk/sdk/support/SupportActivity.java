package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

import java.util.Arrays;

/**
 * Stand-in for the Zendesk help center screen, which cannot be had here. Builder.show starts this
 * small screen with what it was given (the article section ids, the label names and the contact
 * subject, as the intent extras EXTRA_*), and the screen shows them as text. It needs its own
 * activity entry in the manifest.
 */
public class SupportActivity extends Activity {
    public static final String EXTRA_SECTION_IDS = "support.sectionIds";
    public static final String EXTRA_LABEL_NAMES = "support.labelNames";
    public static final String EXTRA_REQUEST_SUBJECT = "support.requestSubject";

    public static class Builder {
        private ZendeskFeedbackConfiguration contactConfiguration;
        private long[] sectionIds = new long[0];
        private String[] labelNames = new String[0];

        public Builder() {
        }

        public Builder withContactConfiguration(ZendeskFeedbackConfiguration configuration) {
            this.contactConfiguration = configuration;
            return this;
        }

        public Builder withArticlesForSectionIds(long... sectionIds) {
            this.sectionIds = sectionIds;
            return this;
        }

        public Builder withLabelNames(String... labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra(EXTRA_SECTION_IDS, sectionIds);
            intent.putExtra(EXTRA_LABEL_NAMES, labelNames);
            if (contactConfiguration != null)
                intent.putExtra(EXTRA_REQUEST_SUBJECT, contactConfiguration.getRequestSubject());
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long[] sectionIds = intent.getLongArrayExtra(EXTRA_SECTION_IDS);
        String[] labelNames = intent.getStringArrayExtra(EXTRA_LABEL_NAMES);
        String subject = intent.getStringExtra(EXTRA_REQUEST_SUBJECT);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Help center\n\nSections: " + Arrays.toString(sectionIds)
                + "\nLabels: " + Arrays.toString(labelNames)
                + "\nContact subject: " + subject);
        setContentView(text);
    }
}
