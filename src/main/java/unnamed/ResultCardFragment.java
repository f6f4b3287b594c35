/*
 * Shows a result card page that hosts a view supplied by the shared BannerAdManager, with left,
 * right and fullscreen controls that report to the pager. createContentView picks a layout by
 * provider type, and populateViews moves the provider's view into the CardView. contentLoaded
 * stops that work from repeating once content is in place, and onResume retries while it is not.
 * For a native-ad provider, populateViews also restyles the provider view's texts and hides the
 * hint and rating in some cases. The lifecycle callbacks pause and resume the provider, and
 * onDestroyView and onDestroy drop the click listener and view references.
 */
package unnamed;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class ResultCardFragment extends PageFragment {

    private View containerView;

    private CardView cardView;

    private FrameLayout adContainer;
    private View contentView, bannerView, overlayView;

    private Button buyButton;

    private ImageView iconView, coverView;

    private TextView titleView, subtitleView, scoreView, hintView, priceView;
    private RatingBar ratingBar;

    private View leftButton, rightButton;

    private ResultCardClickListener clickListener;
    private boolean contentLoaded = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Falls back to the first layout when the manager lookup throws; the exception is
        // swallowed.
        boolean isFb = true;
        try {
            BannerAdManager adManager = AppGlobal.getInstance().adManager;
            isFb = (adManager.adProvider != null && adManager.adProvider instanceof FacebookNativeView);
        } catch (Exception e) {
        }

        View view = inflater.inflate(isFb ? R.layout.vocabulary_card_ad_fb : R.layout.vocabulary_card_ad_admob, container, false);
        clickListener = new ResultCardClickListener(this);
        contentView = null;

        cardView = (CardView) view.findViewById(R.id.ma_card_view_content);

        // Must run after cardView is assigned, since populateViews clears and fills it.
        populateViews();

        leftButton = view.findViewById(R.id.ma_popup_left_button);
        // Tags 0, 1 and 2 select the pager action in ResultCardClickListener.onClick.
        leftButton.setTag(0);
        leftButton.setOnClickListener(clickListener);

        rightButton = view.findViewById(R.id.ma_popup_right_button);
        rightButton.setTag(1);
        rightButton.setOnClickListener(clickListener);

        leftButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);

        View adContainerAlt = view.findViewById(R.id.ma_popup_ad_fullscreen);
        adContainerAlt.setTag(2);
        adContainerAlt.setOnClickListener(clickListener);

        // The fullscreen control is shown only in landscape.
        if (!AndroidUtils.isLandscape(getActivity())) adContainerAlt.setVisibility(View.GONE);

        return view;
    }

    private void populateViews() {
        if (!contentLoaded) {
            BannerAdManager adManager = AppGlobal.getInstance().adManager;

            // Without a ready provider, a container from an earlier load is hidden and the card's
            // children are left untouched; onResume will try again.
            if (!adManager.isProviderReady()) {
                if (containerView != null) containerView.setVisibility(View.INVISIBLE);

                contentLoaded = false;
            } else {
                FragmentActivity activity = getActivity();

                // The provider may be absent or return no view, and both leave contentView null.
                contentView = (adManager.adProvider == null ? null : adManager.adProvider
                        .getView(activity));

                // The lookups below expect the provider's view to contain these ids.
                boolean isFb = (adManager.adProvider != null && adManager.adProvider.isNativeAd());
                if (isFb) {
                    View content = contentView;

                    contentLoaded = false;
                    containerView = content.findViewById(R.id.ma_fb_allcontent_parent);
                    adContainer = (FrameLayout) content.findViewById(R.id.ma_fb_ad_icon);
                    overlayView = content.findViewById(R.id.ma_fb_ad_overlay);
                    bannerView = content.findViewById(R.id.ma_fb_ad_body_container);
                    titleView = (TextView) content.findViewById(R.id.ma_fb_ad_title);
                    iconView = (ImageView) content.findViewById(R.id.ma_fb_ad_img);
                    subtitleView = (TextView) content.findViewById(R.id.ma_fb_ad_headline);
                    scoreView = (TextView) content.findViewById(R.id.ma_fb_ad_rating_text);
                    hintView = (TextView) content.findViewById(R.id.ma_fb_ad_rating_text_h);
                    ratingBar = (RatingBar) content.findViewById(R.id.ma_fb_ad_rating_bar);
                    priceView = (TextView) content.findViewById(R.id.ma_fb_ad_notation);
                    buyButton = (Button) content.findViewById(R.id.ma_fb_ad_call_to_action);
                    coverView = (ImageView) content.findViewById(R.id.ma_fb_ad_cover_image);

                    // Only screens of XLARGE size or larger keep the hint text visible.
                    boolean hasScoreShowPlace = (getActivity().getResources().getConfiguration().screenLayout &
                            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

                    int textColor = AndroidUtils.getCompatColor(getResources(), R.color.Gray_777);

                    subtitleView.setTextColor(textColor);
                    scoreView.setTextColor(textColor);
                    hintView.setTextColor(textColor);
                    priceView.setTextColor(textColor);
                    titleView.setTextColor(AndroidUtils.getCompatColor(getResources(), R.color.White));

                    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_body_2));
                    scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_body_3));
                    hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_body_3));
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_body_3));

                    if (!hasScoreShowPlace) hintView.setVisibility(View.GONE);
                    // A rating within 0.1 of zero counts as none: 0.05 hides the bar, 3.5 keeps
                    // it.
                    if (Math.abs(ratingBar.getRating()) < 0.1) ratingBar.setVisibility(View.GONE);
                }

                // Clearing first keeps the card to at most one hosted view when populating
                // repeats.
                cardView.removeAllViews();

                if (contentView != null) {
                    cardView.addView(contentView);
                    // contentLoaded becomes true only when a view was actually added, which stops
                    // later populate calls.
                    contentLoaded = true;

                    cardView.invalidate();
                } else contentLoaded = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        contentLoaded = false;

        // Assumes the stored container is a RelativeLayout.
        if (containerView != null) ((RelativeLayout) containerView).removeAllViews();

        iconView = coverView = null;

        containerView = null;
        adContainer = null;
        buyButton = null;

        titleView = subtitleView = scoreView = hintView = priceView = null;
        ratingBar = null;
        leftButton = rightButton = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (clickListener != null) {
            // Clearing the weak reference makes any later click a no-op.
            clickListener.cardRef.clear();
            clickListener = null;
        }

        // Reset so that a newly created view populates its card again.
        contentLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        BannerAdManager adManager = AppGlobal.getInstance().adManager;

        if (adManager.adProvider != null) adManager.adProvider.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries loading on every resume; bannerNotShown is set to true whenever the card holds
        // content after this call, even when it was loaded earlier.
        populateViews();
        if (contentLoaded)
            AppGlobal.getInstance().adManager.bannerNotShown = true;

        BannerAdManager adManager = AppGlobal.getInstance().adManager;

        if (adManager.adProvider != null) {
            adManager.adProvider.onResume();
        }
    }

    static final class ResultCardClickListener implements View.OnClickListener {
        final WeakReference<ResultCardFragment> cardRef;

        public ResultCardClickListener(ResultCardFragment fragment) {
            this.cardRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            if (cardRef.get() != null) {
                ResultCardFragment fragment = cardRef.get();
                // The tag must be an Integer; indexes other than 0, 1 and 2 are ignored, and the
                // pager reference is used without a null check.
                int index = (Integer) view.getTag();

                switch (index) {
                    case 0:
                        fragment.pagerRef.get().onPhonemesClicked(fragment.position);
                        break;
                    case 1:
                        fragment.pagerRef.get().onSpeechClicked(fragment.position);
                        break;
                    case 2:
                        fragment.pagerRef.get().onClose();
                        break;
                    default: break;
                }
            }
        }
    }
}
