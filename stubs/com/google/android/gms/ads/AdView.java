package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob banner view, which cannot be had here: see BaseAdView for what it does.
 */
public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
