/*
 * Wraps a native-express ad in an inflated container and requests the ad only once the container
 * has a measured size. init inflates the container and registers a one-shot layout listener whose
 * measured size feeds setSize. setSize builds a new ad view, clamps its size, places it in the
 * container and loads it. Ad callbacks update loading and ready and report failures through the
 * shared provider listener. destroy clears the view, container and size, so a later getView or
 * setSize inflates again.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * AdMob视图，展示广告、响应用户操作
 *
 */
public final class AdMobNativeView extends AdProvider {
  private NativeExpressAdView adView;
  private View container;
  boolean loading = false;
  boolean ready = true;

  private AdListener adListener = null;
  private int width = 0;
  private int height = 0;
  private boolean sizing = false;

  public AdMobNativeView(Context context) {
    super(context);
    // init runs a second time because this class's explicit field initializers, such as adListener
    // = null, run after the superclass constructor has already called init and overwrite what it
    // set.
    init();
  }

  @Override
  public final View getView(Activity userActivity) {
    if (container == null)
      init();
    View container = this.container;
    // A view can have only one parent, so the container is detached from any earlier host before
    // the caller adds it elsewhere.
    android.view.ViewGroup parent = (android.view.ViewGroup) container.getParent();
    if (parent != null)
      parent.removeView(container);
    return container;
  }

  @Override
  protected final void init() {
    ready = true;
    container = ((LinearLayout) LayoutInflater.from(context).inflate(R.layout.row_banner, null, false).findViewById(R.id.AdContainer));
    ViewTreeObserver observer = container.getViewTreeObserver();
    if (observer.isAlive()) {
      final View view = container;
      // The listener removes itself on the first layout pass, so each inflation measures its size
      // and starts a request once.
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // removeOnGlobalLayoutListener exists only from API 16; older releases need the
          // deprecated method.
          if (Build.VERSION.SDK_INT < 16) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
          int width = view.getWidth();
          int height = view.getHeight();
          setSize(width, height);
        }
      });
    }

    adListener = new AdListener() {
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // destroy nulls the container and zeroes the size, so the next getView or setSize inflates
        // a fresh container.
        AdMobNativeView.this.destroy();
        if (AdMobNativeView.this.listener != null && AdMobNativeView.this.listener.get() != null) {
          final AdProvider.ProviderListener listener = AdMobNativeView.this.listener.get();
          Exception exception = new Exception("Error " + errorCode);
          listener.onFailed();
        }
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        loading = false;
        ready = true;
        if (AdMobNativeView.this.listener != null &&
                AdMobNativeView.this.listener.get() != null) {
          final AdProvider.ProviderListener listener = AdMobNativeView.this.listener.get();
        }
      }

      public void onAdOpened() {
        super.onAdOpened();
        if (AdMobNativeView.this.listener != null && AdMobNativeView.this.listener.get() != null) {
          final AdProvider.ProviderListener listener = AdMobNativeView.this.listener.get();
        }
      }
    };
  }

  @Override
  public final void setSize(int width, int height) {
    // Only a change of size rebuilds and reloads the ad; destroy resets both to 0, so any later
    // non-zero size counts as a change.
    if (this.width != width || this.height != height) {
      if (this.container == null)
        this.init();
      this.sizing = true;
      this.width = width;
      this.height = height;
      this.sizing = false;
      this.adView = new NativeExpressAdView(this.context);
      this.adView.setAdListener(this.adListener);
      int maxBannerHeight = context.getResources().getInteger(R.integer.banner_max_height);
      int maxBannerWidth = context.getResources().getInteger(R.integer.banner_max_width);
      // Converted sizes are clamped between a floor and the resource maximum: a converted width of
      // 200 becomes 280, and a converted height of 600 with a maximum of 400 becomes 400, given
      // maxima at least as large as the floors.
      int adWidth = Math.max(280, Math.min(maxBannerWidth, (int) AndroidUtils.pxToDp(context, width)));
      int adHeight = Math.max(250, Math.min(maxBannerHeight, (int) AndroidUtils.pxToDp(context, height)));
      adView.setAdSize(new AdSize(adWidth, adHeight));
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      AdRequest.Builder builder = new AdRequest.Builder();
      ((ViewGroup)this.container).removeAllViews();
      ((ViewGroup)this.container).addView(adView);
      adView.loadAd(builder.build());
    }
  }

  @Override
  public final void load() {
    // No request is made here, since requests come from setSize; this only runs the loaded
    // callback, which sets loading false and ready true.
    if (this.adListener != null) {
      this.adListener.onAdLoaded();
    }
  }

  @Override
  public final boolean isReady() {
    return ready;
  }

  @Override
  public final boolean isNativeAd() {
    return false;
  }

  @Override
  public final void onResume() {
    if (this.adView != null)
      this.adView.resume();
  }

  @Override
  public final void onPause() {
    if (this.adView != null)
      this.adView.pause();
  }

  @Override
  public final void destroy() {
    if (this.adView != null)
      this.adView.destroy();
    this.loading = false;
    this.ready = false;
    this.adView = null;
    this.container = null;
    this.sizing = false;
    this.width = 0;
    this.height = 0;
  }
}
