/*
 * Runs one page of an image-matching game: a title label and four cards, each with an image and a
 * text label, where the player taps the card that matches the title. onCreateView builds the four
 * cards, gives them one shared click listener and a RippleCardController each, and then hands the
 * page to the FindImageController to fill. A tap records the answer in the controller, locks cards
 * and starts a ripple. onFinished, the ripple listener callback, waits 250 ms and moves the game
 * on only when the controller holds a correct answer for this page. isBusy keeps that advance from
 * running twice, and onStateChanged clears it and re-enables the cards.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.base.ui.components.ARCardView;
import com.norvotix.base.ui.components.RippleCardView;
import com.norvotix.base.ui.components.RippleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImageChoiceFragment extends GameFragment<FindImageController> implements RippleCardController.AnimationFinishedListener {
    public List<RippleCardController> cardControllers;
    public List<View> cardViews;
    public List<ImageView> imageViews;
    public List<TextView> labelViews;
    /**
     * True when userKey is "en". English mode shows the images and hides the labels, and any other
     * key does the reverse.
     */
    public boolean isEnglish;
    /**
     * Guards onFinished so only one advance is scheduled at a time. It is cleared on state change,
     * on a new view, or when the check finds no correct answer, and it stays set after a
     * successful advance.
     */
    boolean isBusy;
    private ImageChoiceClickListener clickListener;
    public TextView titleView;

    /**
     * Holds the fragment weakly so a card's listener does not keep it alive. onDestroyView clears
     * the reference, and taps after that do nothing.
     */
    static final class ImageChoiceClickListener implements View.OnClickListener {
        final WeakReference<ImageChoiceFragment> fragment;

        public ImageChoiceClickListener(ImageChoiceFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        public final void onClick(View view) {
            if (this.fragment != null && this.fragment.get() != null) {
                ImageChoiceFragment frag = (ImageChoiceFragment) this.fragment.get();
                ImageChoiceFragment.findMatchingView(view, frag.imageViews);
                // The label is looked up by the clicked card's id, so it is found only when a
                // label carries that same id.
                TextView clickedLabel = (TextView) ImageChoiceFragment.findMatchingView(view, frag.labelViews);
                FindImageController controller = (FindImageController) frag.game;
                int targetViewId = frag.titleView.getId();
                // A tap counts as correct when the label's id equals the title's id or, failing
                // that, when the label shows the same text as the title.
                boolean correct = false;
                if (targetViewId == clickedLabel.getId()) {
                    correct = true;
                } else if (clickedLabel.getText().equals(frag.titleView.getText())) {
                    correct = true;
                }
                if (correct) {
                    // A correct answer saves the word and stores the label id under this page's
                    // position in shownPositions, which onFinished later checks before advancing.
                    controller.plan.saveWordIfAllowed(clickedLabel.getId(), false, false);
                    controller.shownPositions.append(frag.fragmentPosition, clickedLabel.getId());
                } else {
                    // Wrong picks collect in a per-position set that is created on first use. It
                    // is sized for three, the number of other cards on a four-card page, and a
                    // repeated id is kept once.
                    Set<Integer> wrongSet = (Set) controller.selectedIds.get(frag.fragmentPosition);
                    if (wrongSet == null) {
                        wrongSet = new HashSet<>(3);
                        controller.selectedIds.append(frag.fragmentPosition, wrongSet);
                    }
                    wrongSet.add(Integer.valueOf(clickedLabel.getId()));
                }
                controller.recordAnswer(targetViewId, correct);
                // After a correct tap every card is disabled and the chosen label hidden. After a
                // wrong tap only that card is disabled, so the player can try another.
                if (correct) {
                    clickedLabel.setVisibility(View.INVISIBLE);
                    for (View cv : frag.cardViews) {
                        AndroidUtils.setViewEnabled(cv, false);
                    }
                } else {
                    AndroidUtils.setViewEnabled(view, false);
                }
                // The matching controller gets callbackEnabled set from the result before its
                // ripple starts.
                RippleCardController rcc = ImageChoiceFragment.findControllerById(view, frag.cardControllers);
                rcc.callbackEnabled = correct;
                rcc.startRippleAnimation(correct);
            }
        }
    }

    /**
     * Linear search that returns the first view whose id equals view's id, or null when none
     * matches or the list is empty.
     */
    public static View findMatchingView(View view, List<? extends View> views) {
        for (int i = 0; i < views.size(); i++) {
            View matchingView = (View) views.get(i);
            if (view.getId() == matchingView.getId()) {
                return matchingView;
            }
        }
        return null;
    }

    /**
     * Same linear search against each controller's ripple view id; null when none matches.
     */
    public static RippleCardController findControllerById(View view, List<RippleCardController> controllers) {
        for (int i = 0; i < controllers.size(); i++) {
            RippleCardController matchingController = (RippleCardController) controllers.get(i);
            if (view.getId() == matchingController.getRippleViewId()) {
                return matchingController;
            }
        }
        return null;
    }

    /**
     * Clears isBusy before re-enabling each non-null card, so a later onFinished can advance again
     * after a state reset.
     */
    public final void onStateChanged() {
        this.isBusy = false;
        if (this.cardViews != null) {
            for (View cv : this.cardViews) {
                if (cv != null) {
                    AndroidUtils.setViewEnabled(cv, true);
                }
            }
        }
        super.onStateChanged();
    }

    /**
     * Fades the title with the swipe position through easeInOut. A null title, before the view
     * exists, is skipped.
     */
    public final void onPageTransform(View page, float position) {
        super.onPageTransform(page, position);
        if (this.titleView != null) {
            this.titleView.setAlpha(easeInOut(position));
        }
    }

    /**
     * After 250 ms, if no advance is under way, sets isBusy and posts the real check to the
     * handler. If it was already busy the flag is cleared instead, so a later call can try again.
     */
    public final void onFinished() {
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                if (!ImageChoiceFragment.this.isBusy) {
                    ImageChoiceFragment.this.isBusy = true;
                    new Handler().post(new Runnable() {
                        public final void run() {
                            // Advances only when the fragment is resumed and shownPositions has
                            // this page's position. Progress is reported as position plus one out
                            // of getCount, e.g. position 1 of 10 pages reports 2 of 10. The game
                            // ends when goNext returns false, and in every non-advancing case
                            // isBusy is cleared.
                            boolean derived = true;
                            if (ImageChoiceFragment.this.resumed) {
                                FindImageController findImageController = (FindImageController) ImageChoiceFragment.this.game;
                                int i = ImageChoiceFragment.this.fragmentPosition;
                                if (findImageController.shownPositions.indexOfKey(i) < 0) {
                                    derived = false;
                                }
                                if (derived) {
                                    ImageChoiceFragment.this.notifyGameProgress(ImageChoiceFragment.this.fragmentPosition + 1, ImageChoiceFragment.this.game.getCount());
                                    if (!ImageChoiceFragment.this.gameManager.goNext()) {
                                        ImageChoiceFragment.this.gameManager.notifyGameOver();
                                        return;
                                    }
                                    return;
                                }
                                ImageChoiceFragment.this.isBusy = false;
                                return;
                            }
                            ImageChoiceFragment.this.isBusy = false;
                        }
                    });
                    return;
                }
                ImageChoiceFragment.this.isBusy = false;
            }
        }, 250);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isBusy = false;
        // English mode is chosen only by an exact "en" userKey. The click listener is created here
        // and again in onCreateView.
        this.isEnglish = this.userKey.equals("en");
        this.clickListener = new ImageChoiceClickListener(this);
    }

    /**
     * Returns null after logging an exception when gameManager or game is missing. Otherwise the
     * cards are built in the order of the four layout ids, so index i in cardViews, imageViews,
     * labelViews and cardControllers refers to the same card.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView;
        if (!(this.gameManager == null || this.game == null)) {
            this.isBusy = false;
            this.clickListener = new ImageChoiceClickListener(this);
            pageView = inflater.inflate(R.layout.page_image_choice, container, false);
            pageView.setTag(Integer.valueOf(this.fragmentPosition));
            this.titleView = (TextView) pageView.findViewById(R.id.tr_item);
            List<Integer> list = Arrays.asList(new Integer[]{Integer.valueOf(R.id.card_frag_1), Integer.valueOf(R.id.card_frag_2), Integer.valueOf(R.id.card_frag_3), Integer.valueOf(R.id.card_frag_4)});
            this.cardViews = new ArrayList(4);
            for (Integer valueOf : list) {
                this.cardViews.add(pageView.findViewById(valueOf.intValue()));
            }
            this.imageViews = new ArrayList(4);
            this.labelViews = new ArrayList(4);
            this.cardControllers = new ArrayList(4);
            for (int i = 0; i < 4; i++) {
                RippleCardView cardView = (RippleCardView) this.cardViews.get(i);
                ImageView imageView = (ImageView) cardView.findViewById(R.id.image);
                TextView textView = (TextView) cardView.findViewById(R.id.text);
                cardView.setOnClickListener(this.clickListener);
                cardView.setARLayoutMode(ARCardView.ARLayoutMode.DEFAULT);
                // 0 is VISIBLE and 4 is INVISIBLE, so image and label swap while each keeps its
                // space.
                imageView.setVisibility(this.isEnglish ? 0 : 4);
                textView.setVisibility(this.isEnglish ? 4 : 0);
                this.imageViews.add(imageView);
                this.labelViews.add(textView);
                this.cardControllers.add(new RippleCardController(this, cardView, (RippleImageView) imageView, this.isEnglish));
                AndroidUtils.setViewEnabled(cardView, true);
            }
            // Restores the title id saved under "trID", which the correctness check compares with
            // label ids. buildPage is told whether this is a fresh page.
            if (savedInstanceState != null) {
                this.titleView.setId(savedInstanceState.getInt("trID"));
            }
            ((FindImageController) this.game).buildPage(this, savedInstanceState == null);
        } else {
            Analytics.logException(new RuntimeException(((this.gameManager == null ? "leGame_ " : "gameController_ ") + "is null")), false);
            return null;
        }
        return pageView;
    }

    /**
     * Clears the listener's weak reference first, so taps arriving during teardown do nothing,
     * then drops the image and card lists.
     */
    public final void onDestroyView() {
        this.clickListener.fragment.clear();
        if (this.imageViews != null) {
            for (ImageView iv : this.imageViews) {
                RippleImageView.prepare();
            }
            this.imageViews = null;
        }
        this.cardViews = null;
        System.gc();
        super.onDestroyView();
    }

    public final void onResume() {
        super.onResume();
    }

    /**
     * Saves the title's current id only when a page was built, matching the restore in
     * onCreateView.
     */
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!(this.gameManager == null || this.game == null || this.titleView == null)) {
            outState.putInt("trID", this.titleView.getId());
        }
    }
}
