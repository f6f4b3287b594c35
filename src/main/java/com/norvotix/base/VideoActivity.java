/*
 * Hosts a video by applying the app locale, inflating video_layout and showing VideoDialogFragment
 * as soon as the activity is created.
 */
package com.norvotix.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.AndroidUtils;
import unnamed.VideoDialogFragment;

public class VideoActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AndroidUtils.applyLocale(this);
        setContentView(R.layout.video_layout);
        VideoDialogFragment.show(this);
    }
}
