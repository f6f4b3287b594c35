/*
 * Loads a Facebook native ad and, once it has loaded, inflates a fresh layout for each getView
 * call and binds it to the ad's title, body, images, rating and call to action. load starts a
 * request unless one is pending or an ad is already loaded. This class is its own ad listener:
 * onAdLoaded and onError clear the loading flag, and onError also destroys the ad and notifies the
 * provider listener. After destroy the ad is null, so isReady is false and the next load creates a
 * new one.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook视图，展示广告、响应用户操作
 *
 */
public final class FacebookNativeView extends AdProvider implements AdListener {
  private NativeAd nativeAd;
  private boolean loading = false;

  public FacebookNativeView(Context context) {
    super(context);
    init();
  }

  @SuppressLint("InflateParams")
  @Override
  public final View getView(Activity userActivity) {
    final View view;
    // Until an ad has loaded, no view is built and null is returned, so callers must handle null.
    if (isReady()) {
      view = LayoutInflater.from(context).inflate(R.layout.ad_unit, null, false);
    } else {
      view = null;
    }
    {
      if (view != null) {
        TextView adTitle = (TextView) view.findViewById(R.id.native_ad_title);
        TextView adBody = (TextView) view.findViewById(R.id.native_ad_body);
        TextView adSocialContext = (TextView) view.findViewById(R.id.native_ad_social_context);
        TextView adSubtitle = (TextView) view.findViewById(R.id.native_ad_sponsored_label);
        Button adCallToAction = (Button) view.findViewById(R.id.native_ad_call_to_action);
        ImageView adImage = (ImageView) view.findViewById(R.id.native_ad_image);
        ImageView adIcon = (ImageView) view.findViewById(R.id.native_ad_icon);
        RatingBar adRating = (RatingBar) view.findViewById(R.id.native_ad_rating);

        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), adImage);
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);
        setTextOrHide(adTitle, nativeAd.getAdTitle());
        setTextOrHide(adBody, nativeAd.getAdBody());
        setTextOrHide(adSocialContext, nativeAd.getAdSocialContext());
        setTextOrHide(adSubtitle, nativeAd.getAdSubtitle());
        adCallToAction.setText(nativeAd.getAdCallToAction());
        NativeAd.Rating rating = nativeAd.getAdStarRating();
        if (rating != null) {
          // The rating bar's star count comes from the rating's own scale.
          adRating.setNumStars((int) rating.getScale());
          // The fractional step lets a value such as 4.3 on a scale of 5 show as 4.3 of 5 stars.
          adRating.setStepSize(0.1f);
          adRating.setRating((float) rating.getValue());
        } else {
          adRating.setVisibility(View.GONE);
        }
        // 添加广告选择视图
        AdChoicesView adChoicesView = new AdChoicesView(userActivity, nativeAd, true);
        ((FrameLayout) view.findViewById(R.id.ad_choices_container)).addView(adChoicesView);
        // Only the call-to-action button and the cover image respond to clicks within the
        // registered container.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adCallToAction);
        clickableViews.add(adImage);
        // 注册可点击视图
        nativeAd.registerViewForInteraction(view.findViewById(R.id.AdContainer), clickableViews);
      }
    }
    return view;
  }

  @Override
  protected final void init() {
    nativeAd = new NativeAd(context, "000000000000000_0000000000000000");
    // The ad reports back to this object's AdListener methods.
    nativeAd.setAdListener(this);
  }

  /**
   * Requested sizes have no effect on this provider.
   */
  @Override
  public final void setSize(int width, int height) {

  }

  @Override
  public final void load() {
    // Skips the request while one is in flight or an ad is already loaded; a destroyed provider
    // gets a new ad object first.
    if (!loading && ((nativeAd == null) || !nativeAd.isAdLoaded())) {
      if (nativeAd == null)
        this.init();
      loading = true;
      nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }
  }

  @Override
  public final boolean isReady() {
    return nativeAd != null && nativeAd.isAdLoaded();
  }

  @Override
  public final boolean isNativeAd() {
    // Marks this as a native ad, unlike the AdMob provider, which reports false.
    return true;
  }

  @Override
  public final void onResume() {}

  @Override
  public final void onPause() {}

  @Override
  public final void destroy() {
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd.unregisterView();
    }
    loading = false;
    nativeAd = null;
  }

  @Override
  public final void onAdClicked(Ad ad) {
    if (this.listener != null && this.listener.get() != null) {
      final AdProvider.ProviderListener listener = this.listener.get();
    }
  }

  @Override
  public final void onAdLoaded(Ad ad) {
    loading = false;
    if (this.listener != null && this.listener.get() != null) {
      final AdProvider.ProviderListener listener = this.listener.get();
    }
  }

  @Override
  public final void onError(Ad ad, AdError adError) {
    loading = false;
    // Destroying on error nulls the ad, so isReady turns false and the next load starts over with
    // a new ad object.
    this.destroy();
    if (this.listener != null && this.listener.get() != null) {
      AdProvider.ProviderListener listener = this.listener.get();
      Exception exception = new Exception(adError.getErrorMessage());
      listener.onFailed();
    }
  }

  @Override
  public final void onLoggingImpression(Ad ad) {}
}
