package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shared part of the stand-ins for the AdMob banner and native-express views (AdView,
 * NativeExpressAdView), as the AdMob SDK cannot be had here. Loading an ad request fills the view
 * with a plain grey "Ad" box of the ad size and tells the listener, on the main thread, that the
 * ad was loaded. loadAd(request) loads, pause() and resume() have nothing to do, destroy() empties
 * the view.
 */
class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        if (adSize.width > 0)
            setMinimumWidth((int) (adSize.width * density));
        if (adSize.height > 0)
            setMinimumHeight((int) (adSize.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.LTGRAY);
        addView(ad, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    /** Pause: the plain ad has nothing running. */
    public void pause() {
    }

    /** Resume: the plain ad has nothing running. */
    public void resume() {
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
