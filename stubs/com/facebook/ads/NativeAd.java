package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for the Facebook Audience Network native ad, which cannot be had here. loadAd reports,
 * on the main thread, a loaded plain ad with a title, body, "Sponsored" label and call to action,
 * no images, no social context and no rating. Clicks on the views registered for interaction go
 * to the listener's onAdClicked.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        ALL
    }

    /** An ad image by address; the stand-in ads have none. */
    public static final class Image {
        public final String url;

        public Image(String url) {
            this.url = url;
        }
    }

    public static final class Rating {
        private final double value;
        private final double scale;

        public Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }

    private final Context context;
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private List<View> registeredViews;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return loaded ? "Ad" : null;
    }

    public String getAdBody() {
        return loaded ? "A plain ad from the ad stand-in." : null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdSubtitle() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    /** Shows nothing for a missing image; the stand-in fetches no images. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void registerViewForInteraction(View adView, List<View> clickableViews) {
        unregisterView();
        registeredViews = clickableViews;
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (listener != null)
                        listener.onAdClicked(NativeAd.this);
                }
            });
        }
        if (listener != null)
            listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        if (registeredViews != null) {
            for (View v : registeredViews)
                v.setOnClickListener(null);
            registeredViews = null;
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
