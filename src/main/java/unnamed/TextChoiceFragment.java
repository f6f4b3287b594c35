/*
 * Runs one page of a text-choice game: four cards, each with an image and a TextSwitcher, plus a
 * hint text with a toggle, a skip button and a next button inside a DynamicPosLayout. The next
 * button stays only when the sound backend supports tempo. onCreateView builds the cards and
 * ChooseView.bindItems fills them; the correct answer is the Integer tag on the skip button. A
 * correct card tap records the answer in ChooseView and schedules a move to the next page after
 * one second. Skip and next call advance, which loads another item and blocks repeats for one
 * second. hintShown, autoAdvancePending and advanced survive recreation through saved state, and
 * onStateChanged resets them.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvotix.base.ui.components.DynamicPosLayout;
import com.norvotix.base.ui.components.RippleCardView;
import com.norvotix.base.ui.components.RippleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TextChoiceFragment extends GameFragment<ChooseView> implements RippleCardController.AnimationFinishedListener {
    /**
     * Set once this page has moved the game on, so a second timer or a restored pending advance
     * does not advance again.
     */
    boolean advanced;
    /**
     * True between a correct tap and its delayed advance. It is saved and restored so a recreated
     * view can finish that advance.
     */
    boolean autoAdvancePending;
    public List<RippleCardController> cardControllers;
    public List<View> cardViews;
    public List<ImageView> imageViews;
    public ImageButton skipButton;
    public List<TextSwitcher> textSwitchers;
    private TextChoiceClickListener clickListener;
    DynamicPosLayout positionLayout;
    private boolean hintShown;
    private ImageButton toggleButton;
    public TextView hintView;
    private ImageButton nextButton;
    /**
     * Set by onStateChanged. The next onCreate then drops the restored hint and advance flags.
     */
    private boolean firstRun;
    private boolean isEnglish;
    /**
     * Blocks further advance calls for one second after one starts.
     */
    private boolean loading;
    /**
     * Runs the delayed auto-advance. onDestroyView removes its pending callbacks.
     */
    private Handler handler;

    /**
     * Handles only the hint toggle and the skip button; cards and the next button have their own
     * listeners. It holds the fragment weakly and does nothing once that reference is cleared.
     */
    static final class TextChoiceClickListener implements View.OnClickListener {
        final WeakReference<TextChoiceFragment> fragment;

        public TextChoiceClickListener(TextChoiceFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        public final void onClick(View view) {
            if (this.fragment.get() != null) {
                TextChoiceFragment frag = (TextChoiceFragment) this.fragment.get();
                // Each toggle tap flips hintShown and changes the hint visibility and the button
                // icon together, so the three stay in step.
                if (view.getId() == R.id.choose_text_hint_toggle_button) {
                    if (!frag.hintShown) {
                        frag.hintShown = true;
                        frag.hintView.setVisibility(View.VISIBLE);
                        frag.toggleButton.setImageResource(R.drawable.me_hint_on);
                        return;
                    }
                    frag.hintShown = false;
                    frag.hintView.setVisibility(View.INVISIBLE);
                    frag.toggleButton.setImageResource(R.drawable.me_hint_off);
                } else if (view.getId() == R.id.choose_text_skip_button) {
                    // Skip passes false to advance; the next button passes true.
                    frag.advance(false);
                }
            }
        }
    }

    /**
     * Returns the first view whose id equals view's id, or null when none matches.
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
     * Returns the controller whose ripple view id equals view's id, or null when none matches.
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

    // Keeps the first child of the navigation layout in line with the controller's dirty flag.
    private void realignFirstChild(boolean animate) {
        View child = this.positionLayout.getChildAt(0);
        // The first child is switched when it disagrees with dirty. A dirty controller with
        // another view first is corrected only when animate is true. A clean controller with the
        // next button first is corrected every time.
        if (animate && ((ChooseView) this.game).dirty && child.getId() != R.id.nav_skip_btn) {
            this.positionLayout.switchView(child, DynamicPosLayout.Direction.D_RIGHT, false);
        }
        if (!((ChooseView) this.game).dirty && child.getId() == R.id.nav_skip_btn) {
            this.positionLayout.switchView(child, DynamicPosLayout.Direction.D_RIGHT, false);
        }
    }

    /**
     * Ripple ends need no action here, because advancing is driven by the card tap's own timer.
     */
    public final void onFinished() {
    }

    /**
     * Resets per-page flags after the game state changes. firstRun makes the next onCreate ignore
     * saved values as well.
     */
    public final void onStateChanged() {
        super.onStateChanged();
        this.hintShown = false;
        this.advanced = false;
        this.firstRun = true;
        this.autoAdvancePending = false;
    }

    /**
     * Ignored while loading. Otherwise ChooseView.loadItem runs and loading stays true for 1000
     * ms, so two taps within that second load only once.
     */
    private void advance(boolean byNext) {
        if (!this.loading) {
            this.loading = true;
            this.game.loadItem(this, true, byNext);
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    TextChoiceFragment.this.loading = false;
                }
            }, 1000);
        }
    }

    public final void onPageTransform(View page, float position) {
        super.onPageTransform(page, position);
        // toggleButton, skipButton and hintView are assigned together in onCreateView, so checking
        // one covers all three.
        if (this.toggleButton != null) {
            float alpha = easeInOut(position);
            this.toggleButton.setAlpha(alpha);
            this.skipButton.setAlpha(alpha);
            this.hintView.setAlpha(alpha);
        }
    }

    public final void onBecomeVisible() {
        super.onBecomeVisible();
        // Realigns the navigation layout, with animation allowed, each time the page becomes
        // visible.
        realignFirstChild(true);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isEnglish = this.userKey.equals("en");
        // Reads the three flags from the "si0" to "si2" keys written in onSaveInstanceState, or
        // starts them false on a fresh page.
        if (savedInstanceState != null) {
            this.hintShown = savedInstanceState.getBoolean("si0");
            this.autoAdvancePending = savedInstanceState.getBoolean("si1");
            this.advanced = savedInstanceState.getBoolean("si2");
        } else {
            this.hintShown = false;
            this.autoAdvancePending = false;
            this.advanced = false;
        }
        // After a state reset the restored hint and progress flags no longer apply.
        if (this.firstRun) {
            this.hintShown = false;
            this.advanced = false;
            this.firstRun = false;
        }
        // loading is not saved, so it always starts false and cannot block the new page.
        this.loading = false;
        this.handler = new Handler();
    }

    /**
     * Returns null after logging an exception when gameManager or game is missing. Cards are built
     * in the order of the four layout ids, so index i in cardViews, imageViews, textSwitchers and
     * cardControllers is the same card.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView;
        if (!(this.gameManager == null || this.game == null)) {
            pageView = inflater.inflate(R.layout.page_text_choice, container, false);
            pageView.setTag(Integer.valueOf(this.fragmentPosition));
            this.clickListener = new TextChoiceClickListener(this);
            View.OnClickListener cardClick = new View.OnClickListener() {
                public final void onClick(View view) {
                    int index;
                    TextChoiceFragment frag = TextChoiceFragment.this;
                    TextSwitcher clickedLabel = (TextSwitcher) TextChoiceFragment.findMatchingView(view, frag.textSwitchers);
                    ChooseView controller = (ChooseView) frag.game;
                    int clickedId = clickedLabel.getId();
                    // The correct id comes from the skip button's tag, which must hold an Integer
                    // before any tap. Correctness is an exact id match with the clicked label.
                    int targetId = ((Integer) frag.skipButton.getTag()).intValue();
                    boolean correct = targetId == clickedId;
                    // Finds the card whose image id equals the clicked label's id. For example, a
                    // match on the third image gives index 2, and no match falls back to 0.
                    int index2 = 0;
                    while (true) {
                        if (index2 >= frag.imageViews.size()) {
                            index = 0;
                            break;
                        } else if (((ImageView) frag.imageViews.get(index2)).getId() == clickedId) {
                            index = index2;
                            break;
                        } else {
                            index2++;
                        }
                    }
                    if (!correct) {
                        // Wrong picks collect in a per-position set created on first use; a
                        // repeated id is kept once.
                        Set<Integer> wrongSet = (Set) controller.idsByPosition.get(frag.fragmentPosition);
                        if (wrongSet == null) {
                            wrongSet = new HashSet<>(3);
                            controller.idsByPosition.append(frag.fragmentPosition, wrongSet);
                        }
                        wrongSet.add(Integer.valueOf(frag.textSwitchers.get(index).getId()));
                    }
                    controller.recordAnswer(targetId, correct);
                    // A correct tap refreshes the page text and disables every card. A wrong tap
                    // updates only the clicked label and disables only that card, leaving the rest
                    // open.
                    if (correct) {
                        controller.refreshText(frag);
                        for (View cv : frag.cardViews) {
                            AndroidUtils.setViewEnabled(cv, false);
                        }
                    } else {
                        controller.updateText(clickedLabel);
                        AndroidUtils.setViewEnabled(view, false);
                    }
                    RippleCardController rcc = TextChoiceFragment.findControllerById(view, frag.cardControllers);
                    rcc.callbackEnabled = correct;
                    rcc.startRippleAnimation(correct);
                    // Only the first correct tap schedules an advance. After 1000 ms it clears the
                    // pending flag and, unless the page already advanced, it does four things. It
                    // stores in dirty whether the next button is first in the layout, reports
                    // progress as position plus one out of getCount (position 0 of 5 reports 1 of
                    // 5), goes next or ends the game when goNext returns false, and marks the page
                    // advanced.
                    if (correct && !frag.autoAdvancePending) {
                        frag.autoAdvancePending = true;
                        frag.handler.postDelayed(new Runnable() {
                            public final void run() {
                                TextChoiceFragment.this.autoAdvancePending = false;
                                if (!TextChoiceFragment.this.advanced) {
                                    ((ChooseView) TextChoiceFragment.this.game).dirty = TextChoiceFragment.this.positionLayout.getChildAt(0).getId() == R.id.nav_skip_btn;
                                    TextChoiceFragment.this.notifyGameProgress(TextChoiceFragment.this.fragmentPosition + 1, TextChoiceFragment.this.game.getCount());
                                    if (!TextChoiceFragment.this.gameManager.goNext()) {
                                        TextChoiceFragment.this.gameManager.notifyGameOver();
                                    }
                                    TextChoiceFragment.this.advanced = true;
                                }
                            }
                        }, 1000);
                    }
                }

            };
            this.skipButton = (ImageButton) pageView.findViewById(R.id.choose_text_skip_button);
            this.toggleButton = (ImageButton) pageView.findViewById(R.id.choose_text_hint_toggle_button);
            this.hintView = (TextView) pageView.findViewById(R.id.choose_text_hint_textview);
            List<Integer> list = Arrays.asList(new Integer[]{Integer.valueOf(R.id.choose_text_card_1), Integer.valueOf(R.id.choose_text_card_2), Integer.valueOf(R.id.choose_text_card_3), Integer.valueOf(R.id.choose_text_card_4)});
            this.cardViews = new ArrayList(4);
            for (Integer valueOf : list) {
                this.cardViews.add(pageView.findViewById(valueOf.intValue()));
            }
            this.imageViews = new ArrayList(4);
            this.textSwitchers = new ArrayList(4);
            this.cardControllers = new ArrayList(4);
            for (int i = 0; i < 4; i++) {
                RippleCardView cardView = (RippleCardView) this.cardViews.get(i);
                ImageView imageView = (ImageView) cardView.findViewById(R.id.choose_text_card_image);
                TextSwitcher textSwitcher = (TextSwitcher) cardView.findViewById(R.id.choose_text_card_text);
                cardView.setOnClickListener(cardClick);
                // English mode hides the text (8 is GONE) and shows the bookmark icon; any other
                // mode does the reverse.
                textSwitcher.setVisibility(this.isEnglish ? 8 : 0);
                cardView.findViewById(R.id.bookmark_iv).setVisibility(this.isEnglish ? 0 : 8);
                this.imageViews.add(imageView);
                this.textSwitchers.add(textSwitcher);
                this.cardControllers.add(new RippleCardController(this, cardView, (RippleImageView) imageView, true));
                AndroidUtils.setViewEnabled(cardView, true);
                // Copied into a final local so the factory below reads the word for this card.
                final int cardIndex = i;
                textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                    public final View makeView() {
                        TextView t = new TextView(TextChoiceFragment.this.getActivity());
                        t.setTextColor(AndroidUtils.getCompatColor(TextChoiceFragment.this.getResources(), R.color.TemplateTextApp_text_secondary));
                        // The unit is pixels, matching the pixel value getDimension returns. The
                        // text is centred both ways.
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextChoiceFragment.this.getResources().getDimension(R.dimen.TemplateTextApp_text_template_medium));
                        t.setGravity(Gravity.CENTER);
                        // Lines are capped at three. For example, a 20-character word and a
                        // 40-character translation give ceil(20/15)=2 and ceil(40/15)=3, so 3
                        // lines are reserved.
                        t.setMaxLines(3);
                        // The pair at this page's position holds a list as its second element,
                        // indexed by card.
                        Word word = (Word) ((List) ((ChooseView) TextChoiceFragment.this.game).adapter.getOrderedPair(TextChoiceFragment.this.fragmentPosition).second).get(cardIndex);
                        // Reserve enough lines (up to 3) for the longer of the two texts, about 15 characters per line.
                        t.setLines(Math.min(3, Math.max((int) Math.ceil((((double) word.translation.length()) * 1.0d) / 15.0d), (int) Math.ceil((((double) word.word.length()) * 1.0d) / 15.0d))));
                        int padding = TextChoiceFragment.this.getResources().getDimensionPixelSize(R.dimen.TemplateApp_vertical_margin);
                        t.setPadding(padding, 0, padding, 0);
                        return t;
                    }
                });
                textSwitcher.setInAnimation(getActivity(), R.anim.text_switcher_fade_in);
                textSwitcher.setOutAnimation(getActivity(), R.anim.text_switcher_fade_out);
                // The first text set appears without the fade; later changes fade out and in.
                textSwitcher.setAnimateFirstView(false);
            }
            this.skipButton.setOnClickListener(this.clickListener);
            this.toggleButton.setOnClickListener(this.clickListener);
            this.toggleButton.setVisibility(View.VISIBLE);
            // The hint's visibility and icon follow the restored hintShown value.
            this.hintView.setVisibility(this.hintShown ? View.VISIBLE : View.INVISIBLE);
            this.toggleButton.setImageResource(this.hintShown ? R.drawable.me_hint_on : R.drawable.me_hint_off);
            this.nextButton = (ImageButton) pageView.findViewById(R.id.nav_skip_btn);
            this.positionLayout = (DynamicPosLayout) pageView.findViewById(R.id.nav_layout);
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    TextChoiceFragment.this.advance(true);
                }
            });
            SoundPlayer.init(getContext());
            // Without tempo support the next button is removed from the layout. Otherwise a long
            // press on either button switches it within the layout. The first child is then
            // aligned, with animation only on restore, and tagged for the tutorial.
            if (!SoundPlayer.getInstance().backend.isTempoSupported()) {
                this.positionLayout.removeView(this.nextButton);
            } else {
                View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
                    public final boolean onLongClick(View v) {
                        TextChoiceFragment.this.positionLayout.switchView(v, DynamicPosLayout.Direction.D_RIGHT, true);
                        return true;
                    }
                };
                this.nextButton.setOnLongClickListener(onLongClick);
                this.skipButton.setOnLongClickListener(onLongClick);
                realignFirstChild(savedInstanceState != null);
                this.positionLayout.getChildAt(0).setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SLOW_PLAY);
            }
            ((ChooseView) this.game).bindItems(this);
            // Posted after binding. If a correct tap's timer was still pending when state was
            // saved, the advance it would have made runs here instead, with the same steps and the
            // same advanced guard.
            new Handler().post(new Runnable() {
                public final void run() {
                    if (TextChoiceFragment.this.autoAdvancePending) {
                        TextChoiceFragment.this.autoAdvancePending = false;
                        if (!TextChoiceFragment.this.advanced) {
                            ((ChooseView) TextChoiceFragment.this.game).dirty = TextChoiceFragment.this.positionLayout.getChildAt(0).getId() == R.id.nav_skip_btn;
                            TextChoiceFragment.this.notifyGameProgress(TextChoiceFragment.this.fragmentPosition + 1, TextChoiceFragment.this.game.getCount());
                            if (!TextChoiceFragment.this.gameManager.goNext()) {
                                TextChoiceFragment.this.gameManager.notifyGameOver();
                            }
                            TextChoiceFragment.this.advanced = true;
                        }
                    }
                }
            });
        } else {
            Analytics.logException(new RuntimeException(((this.gameManager == null ? "leGame_" : "gameController_") + "is null")), false);
            return null;
        }
        return pageView;
    }

    /**
     * Clears the weak reference so the hint and skip buttons stop acting, then removes pending
     * handler callbacks, including an auto-advance timer. Its pending flag stays set, so a rebuilt
     * view can finish the advance.
     */
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.clickListener != null) {
            this.clickListener.fragment.clear();
        }
        this.handler.removeCallbacksAndMessages(null);
    }

    public final void onPause() {
        super.onPause();
    }

    public final void onResume() {
        super.onResume();
        // Realigns again on resume, with animation allowed.
        realignFirstChild(true);
    }

    /**
     * Writes the three flags read back in onCreate under the same keys.
     */
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("si0", this.hintShown);
        outState.putBoolean("si1", this.autoAdvancePending);
        outState.putBoolean("si2", this.advanced);
    }
}
