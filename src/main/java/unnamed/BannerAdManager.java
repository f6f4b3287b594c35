/*
 * Manages ad display for the app. Banner AdViews are kept in a SparseArray under caller-chosen
 * ids: showBanner creates and loads an AdView on first use, and later calls move the same view
 * into the given container. Pause, resume and remove act on those stored views. A separate native
 * ad provider starts as a FacebookNativeView; onFailed swaps in an AdMobNativeView once per
 * startAdProvider call. requestBanner reports whether ads can be fetched, either at once from a
 * cached reachability result or after a connectivity test, to a weakly held listener. Placeholder
 * artwork is chosen by screen size when no ad is shown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public final class BannerAdManager implements AdProvider.ProviderListener, Connectivity.ReachabilityListener {
    /**
     * Index 0 is used when params is true; 1, 2 and 3 match the BANNER, FULL_BANNER and
     * LEADERBOARD sizes.
     */
    private static final int[] adIconIds = {R.drawable.ad_placeholder_0, R.drawable.ad_placeholder_1, R.drawable.ad_placeholder_2, R.drawable.ad_placeholder_3};
    public AdProvider adProvider;
    public boolean bannerNotShown;
    public AdRequest adRequest;
    public AdRequest fallbackAdRequest;
    private final Context context;
    /**
     * removeBanner only ever removes the view stored under id 1.
     */
    private final SparseArray<AdView> adViews;
    private final long createdTimeMillis;
    private boolean providerInitialized;
    private final boolean testMode;
    /**
     * Held weakly so the manager does not keep the listener alive; a result arriving after it is
     * collected is dropped.
     */
    private WeakReference<BannerListener> listener;
    private boolean reachable;

    public BannerAdManager(Context context) {
        this.context = context;
        this.adViews = new SparseArray<>();
        this.adRequest = null;
        this.fallbackAdRequest = null;
        this.createdTimeMillis = System.currentTimeMillis();
        this.testMode = false;
        this.listener = null;
        this.reachable = false;
    }

    /**
     * Does nothing when ad-free days remain or isUar is true. Otherwise the image follows screen
     * size; for example, a large screen gives FULL_BANNER, index 2, and so ad_placeholder_2.
     */
    public static void showAdPlaceholder(Context context, boolean params, ImageView target,
                                  TextView text) {
        if (AppGlobal.getInstance().preferences.getAdFreeDaysLeft() > 0
                || AppGlobal.getInstance().preferences.isUar()) {
            return;
        }

        int index = 0;
        if (!params) {
            AdSize preferences = getScreenSizeCategory(context);
            if (preferences == AdSize.BANNER) {
                index = 1;
            } else if (preferences == AdSize.FULL_BANNER) {
                index = 2;
            } else if (preferences == AdSize.LEADERBOARD) {
                index = 3;
            } else {
                index = 2;
            }
        }

        Pair<Integer, Integer> resultAsync =
                new Pair<>(adIconIds[index], R.string.ad_placeholder_text);
        target.setImageResource(resultAsync.first);
        text.setText(context.getString(resultAsync.second));
    }

    /**
     * The masked values 4 and 3 are SCREENLAYOUT_SIZE_XLARGE and SCREENLAYOUT_SIZE_LARGE; small,
     * normal and undefined sizes all get BANNER.
     */
    public static AdSize getScreenSizeCategory(Context context) {
        AdSize adSize = null;
        switch ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) {
            case 4:
                adSize = AdSize.LEADERBOARD;
                break;
            case 3:
                adSize = AdSize.FULL_BANNER;
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }
        return adSize;
    }

    @Override
    public final void onFailed() {
        if (this.adProvider != null) {
            this.adProvider.destroy();
        }

        if (!this.providerInitialized) {
            this.adProvider = new AdMobNativeView(this.context);
            this.adProvider.setListener(this);
            this.adProvider.load();
            this.providerInitialized = true;
        }
    }

    public final void resumeAdView(int index) {
        AdView view = this.adViews.get(index);
        if (view != null) {
            view.resume();
        }
    }

    /**
     * Does nothing when the container is missing or GONE. If loadAd throws, the error is logged
     * and the new view is neither cached nor attached. On reuse, adSize, adUnitId and request are
     * ignored. The view is first detached from its old parent, since a View with a parent cannot
     * be added elsewhere.
     */
    @SuppressLint({"NewApi"})
    public final void showBanner(int id, int containerId, Activity activity,
                                 String adUnitId, AdSize adSize, int width, int height,
                                 AdRequest request) {
        ViewGroup adContainer = (ViewGroup) activity.findViewById(containerId);
        if (adContainer == null || adContainer.getVisibility() == View.GONE) {
            return;
        }

        AdView adView = this.adViews.get(id);
        if (adView == null) {
            adView = new AdView(activity.getApplicationContext());
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);
            adView.setTag("ta");
            AndroidUtils.setHardwareLayer(adView, true);
            try {
                adView.loadAd(request);
            } catch (Exception e) {
                Analytics.logException(e, false);
                return;
            }

            this.adViews.put(id, adView);
        } else {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }

        adContainer.removeAllViews();
        adContainer.addView(adView, width, height);
    }

    /**
     * After the view is destroyed its entry is removed, so the next showBanner with id 1 builds a
     * fresh view.
     */
    public final void removeBanner(Activity activity) {
        AdView adView = this.adViews.get(1);
        if (adView != null) {
            ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.bannerlayout);
            if (adContainer != null) {
                adContainer.removeView(adView);
            }

            adView.removeAllViews();
            adView.destroy();
        }

        this.adViews.remove(1);
    }

    /**
     * Creates the Facebook provider only once and loads it when not ready. Clearing
     * providerInitialized lets onFailed fall back again.
     */
    public final void startAdProvider(Context context) {
        if (this.adProvider == null) {
            this.adProvider = new FacebookNativeView(context);
            this.adProvider.setListener(this);
        }
        if (!this.adProvider.isReady()) {
            this.adProvider.load();
            this.bannerNotShown = false;
        }
        this.providerInitialized = false;
    }

    public final void requestBanner(final BannerListener bannerListener) {
        if (AppGlobal.getInstance().preferences.getAdFreeDaysLeft() > 0
                || AppGlobal.getInstance().preferences.isUar()) {
            return;
        }

        this.listener = new WeakReference<>(bannerListener);
        if (this.reachable) {
            // The no-argument Handler posts to the calling thread's looper, so the listener is
            // called after requestBanner returns rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bannerListener.onBannerAdAvailable(true);
                }
            });
        } else {
            // The answer arrives later through onReachabilityTestResult.
            Connectivity.startTest(this, "www.admob.com");
        }
    }

    public final void pauseAdView(int index) {
        AdView view = this.adViews.get(index);
        if (view != null) {
            view.pause();
        }
    }

    public final boolean isProviderReady() {
        return this.adProvider != null && this.adProvider.isReady();
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final void onReachabilityTestResult(boolean reachable) {
        this.reachable = reachable;
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onBannerAdAvailable(reachable);
        }
    }

    public interface BannerListener {
        void onBannerAdAvailable(boolean valid);
    }
}
