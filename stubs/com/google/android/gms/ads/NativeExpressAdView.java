package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob native-express ad view, which cannot be had here: see BaseAdView for
 * what it does.
 */
public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
