/*
 * Hosts a word-paging game: a ViewPager whose adapter mixes word pages with a random slot and a
 * special slot, plus header and footer controls that are shown only on word pages. Every control
 * carries an integer tag and shares one WeakClickListener, which dispatches on that tag to paging,
 * hint, phoneme, store and speech-recognition actions. Pager callbacks rebind the visible word,
 * close phoneme and speech panels on other pages, and end the game after extra swiping on the last
 * page. A shared Handler delays the arrow display and re-enabling recognition, and page, hint and
 * slot choices survive recreation through the saved-instance Bundle.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotix.base.GameActivity;
import com.norvotix.base.StoreActivity;
import com.norvotix.base.ui.components.DynamicPosLayout;
import com.norvotix.base.ui.components.HintLayout;
import com.norvotix.base.ui.components.UserViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Game fragment that pages through words and offers phoneme,
 * speech recognition and slow play controls.
 */

public final class PhonemeGameFragment extends GameFragment<VocabularyView>
        implements
        ViewPager.OnPageChangeListener,
        ViewPager.PageTransformer,
        DynamicPosLayout.EventHandler,
        PageFragment.PageListener {
    /**
     * Counts onPageScrolled callbacks on the last page during one drag; it resets when the drag
     * ends or another page is reported, and the third consecutive callback ends the game.
     */
    private int swipeCount;
    /**
     * Last page handled by onPageSelected, which compares against it before updating it, so a word
     * is re-selected and auto play stopped only on a real page change. Saved as siLUP.
     */
    private int currentPage;
    private Handler handler;
    /**
     * True while auto play was started from this fragment through onClose; the same onClose press
     * is issued again to stop it.
     */
    private boolean autoPlay;
    /**
     * Adapter input fixed at first creation and then restored from the Bundle as siCSNA, so a
     * recreated pager is built from the same value.
     */
    private boolean recognitionAllowed;
    /**
     * Adapter input restored as siCSOA; onStateChanged also reads it, drops the special slot and
     * clears it when the hoa preference is on.
     */
    private boolean introPending;
    /**
     * Debounce for showHint: set on a hint tap, cleared after 1000 ms or by any page scroll or
     * selection.
     */
    private boolean clickLocked;

    /**
     * Its tag holds the pager position last bound by onPageScrolled, seeded with currentPage, so
     * each page is rebound once per crossing of the half-way point.
     */
    public TextView pageText;
    private View leftArrow;
    private View rightArrow;
    private ImageButton backButton;

    public TextView phonemeButton;
    private ImageButton speechButton;
    /**
     * Result of the last updateSpeechState check; showContent reads it so returning from an empty
     * or loading page does not reveal a speech button that failed the check.
     */
    private boolean speechReady;

    private ImageButton slowPlayButton;
    private Button navButton;
    private Button storeButton;
    private Button nextButton;

    private View emptyView;
    private View loadingView;
    private View contentTop;
    private View contentBottom;

    private CheckBox showHintsCheckBox;

    public RandomSlotPagerAdapter pagerAdapter;

    private UserViewPager pager;

    /**
     * One listener shared by every tagged control; its weak reference is cleared in onDestroyView.
     */
    private WeakClickListener clickHandler;


    /**
     * Limits the hint overlay to one showing per fragment instance, kept across recreation as
     * siSH; HintLayoutListener also sets it.
     */
    boolean hintShown;
    HintLayout hintLayout;
    DynamicPosLayout dragLayout;

    /**
     * Gate for the speech button: false for 3 seconds after a recognizer launch, and set true
     * again by setFavorite and onPageSelected.
     */
    public boolean canRecognize;

    private boolean resetPending;

    /**
     * One counter per pager slot, zeroed by onStateChanged; built from the adapter count in
     * onCreateView unless restored from the Bundle.
     */
    public ArrayList<Integer> repeatCounts;

    /**
     * Holds the fragment weakly, so the views' listener does not keep it reachable, and clicks
     * that arrive after the reference is gone or cleared do nothing.
     */
    static final class WeakClickListener implements View.OnClickListener {
        final WeakReference<PhonemeGameFragment> fragmentRef;

        public WeakClickListener(final PhonemeGameFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void onClick(final View v) {
            final PhonemeGameFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Every click, even one with no recognised tag, dismisses the hint overlay first.
            fragment.hideHintLayout();

            if (v == null) {
                return;
            }

            Object tag = v.getTag();
            if (tag == null) {
                return;
            }

            // getTag() returns the plain tag, which must be an Integer for this cast; keyed tags
            // set under tutorial_root are separate. The values are assigned in onCreateView.
            switch ((int) tag) {
                case 2:
                    fragment.showHint(false);
                    break;
                case 3:
                    // togglePhonemes returns the new open state; opening while the game is paused
                    // starts auto play and closing stops it, the same rule as setFavorite.
                    boolean phonemesEnabled = fragment.getFragmentAt(fragment.getCurrentPosition()).togglePhonemes();
                    if (phonemesEnabled && fragment.gameManager.paused) {
                        fragment.autoPlay = true;
                        fragment.onClose();
                    }
                    if (!phonemesEnabled && fragment.autoPlay) {
                        fragment.autoPlay = false;
                        fragment.onClose();
                    }

                    // Index 2 of getCompoundDrawables is the right-hand drawable just set, so the
                    // opening or closing animation starts on it.
                    fragment.phonemeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, phonemesEnabled ? R.drawable.anim_phonemes_opening : R.drawable.anim_phonemes_closing, 0);
                    ((AnimationDrawable) fragment.phonemeButton.getCompoundDrawables()[2]).start();
                    fragment.hideHintLayout();
                    break;
                case 5:
                // The right arrow, nav button and test-next button all advance one page, or end
                // the game on the last one.
                case 8:
                    fragment.onSpeechClicked(fragment.getCurrentPosition());
                    break;
                case 4:
                    fragment.onPhonemesClicked(fragment.getCurrentPosition());
                    break;
                case 6:
                    // The activity's startActivityForResult is used with request code 15, so the
                    // activity, not this fragment, receives the result.
                    final Intent phonemeStoreIntent = new Intent(fragment.getActivity(), StoreActivity.class);
                    phonemeStoreIntent.putExtra("pSource", Game.PlacementType.NATIVE_AD.ordinal());
                    fragment.getActivity().startActivityForResult(phonemeStoreIntent, 15);
                    break;
                case 7:
                    // The warning appears only when recognition is enabled and the launch failed;
                    // during the 3-second lock the tap is simply ignored.
                    if (fragment.canRecognize && !fragment.startSpeechRecognition()) {
                        fragment.gameManager.notifyDialogMessage(MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
                                fragment.getString(R.string.general_warning),
                                fragment.getString(R.string.mic_speech_recognition));
                    }
                    break;
                case 9:
                    fragment.showHint(true);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Returns the game to its first page: zeroes the repeat counts, jumps without animation to
     * item 0 and refreshes the adapter. When the hoa preference is on and the intro is pending,
     * the special slot is removed by decrementing count and deleting the cached fragment at the
     * former last index, so a count of 11 becomes 10 and fragment 10 is dropped.
     */
    @Override
    public final void onStateChanged() {
        super.onStateChanged();
        if (repeatCounts != null) {
            for (int i = 0; i < repeatCounts.size(); i++) {
                repeatCounts.set(i, 0);
            }
        }
        this.resetPending = true;
        if (pagerAdapter != null && pager != null) {
            pager.setCurrentItem(0, false);
            pagerAdapter.notifyDataSetChanged();
            if (AppGlobal.getInstance().preferences.isHoa() && introPending) {
                RandomSlotPagerAdapter adapter = this.pagerAdapter;
                if (adapter.specialEnabled) {
                    adapter.specialEnabled = false;
                    adapter.specialIndex = -1;
                    adapter.count--;
                    adapter.fragments.delete(adapter.count);
                    adapter.notifyDataSetChanged();
                }
                introPending = false;
            }
        }
        this.currentPage = 0;

    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
        // Only the dragging state keeps the count, so settling or going idle restarts the
        // three-callback threshold.
        if (state != ViewPager.SCROLL_STATE_DRAGGING) {
            swipeCount = 0;
        }
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        this.clickLocked = false;
        this.hideHintLayout();

        // Example: on the last of 10 slots (position 9), a drag that yields three onPageScrolled
        // callbacks there calls onSpeechClicked(9), which ends the game.
        if (position == pagerAdapter.getCount() - 1) {
            swipeCount++;
            if (swipeCount > 2) {
                swipeCount = 0;
                this.onSpeechClicked(position);
            }
        } else {
            swipeCount = 0;
        }

        this.updateArrows(false);

        // The tag is the page last bound; binding happens only when the page more than half
        // visible differs from it.
        final int previousFragmentTag = (int) this.pageText.getTag();

        // Past half-way the next page dominates: position 3 at offset 0.6 binds page 4, at offset
        // 0.4 page 3. Random slots show the empty view, special slots the loading view, and word
        // pages are bound by data position.
        if (positionOffset > .5 && previousFragmentTag != position + 1) {
            final int dataPos = pagerAdapter.toDataPosition(position + 1);
            this.pageText.setTag(position + 1);
            if (pagerAdapter.isRandomPosition(position + 1)) {
                showEmptyView();
            } else if (pagerAdapter.isSpecialPosition(position + 1)) {
                showLoading();
            } else {
                showContent();
                hideLoading();
                this.game.bindPage(this, dataPos);
            }
        } else if (positionOffset <= .5f && previousFragmentTag != position) {
            final int dataPos = pagerAdapter.toDataPosition(position);
            this.pageText.setTag(position);
            if (pagerAdapter.isRandomPosition(position)) {
                showEmptyView();
            } else if (pagerAdapter.isSpecialPosition(position)) {
                showLoading();
            } else {
                showContent();
                hideLoading();
                this.game.bindPage(this, dataPos);
            }
        }
    }

    @Override
    public final void transformPage(View page, float position) {
        onPageTransform(page, position);
    }

    @Override
    public final void bindPage(WordPageFragment pageFragment) {
        VocabularyView game = this.game;
        // A negative wordPosition is logged and the page is left unbound.
        if (pageFragment.wordPosition < 0) {
            Analytics.logException(new Exception("invalid image fragment position"), false);
        } else {
            Word word = game.model.getWord(pageFragment.wordPosition);
            String text = word.word;
            pageFragment.titleText.setText(text);
            // The page is stored weakly under its word id, so bitmapViews does not keep it alive;
            // the model is then asked to load around that word id in its current order.
            game.bitmapViews.put(word.wordId, new WeakReference<>(pageFragment));
            game.model.loadWordsAround(word.wordId, game.model.order, game);
        }
    }

    /**
     * Re-enables recognition, then keeps auto play in step with the flag: true while paused starts
     * it and false while it runs stops it, each through one onClose press; other combinations
     * change nothing.
     */
    @Override
    public final void setFavorite(boolean favorite) {
        this.canRecognize = true;
        if (favorite && this.gameManager.paused) {
            this.autoPlay = true;
            this.onClose();
        }
        if (!favorite && this.autoPlay) {
            this.autoPlay = false;
            this.onClose();
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        hideHintLayout();
        this.clickLocked = false;
        this.canRecognize = true;

        this.notifyGameProgress(position, pagerAdapter.getCount());

        // currentPage still holds the previous page here, so the word is selected only on a real
        // change to a word page.
        if (this.currentPage != position &&
                !pagerAdapter.isRandomPosition(position)
                && !pagerAdapter.isSpecialPosition(position)) {
            this.game.selectWord(this, false, false);
        }

        if (this.handler != null) {
            // Clears every pending runnable on the shared handler, the delayed arrow display
            // included, before scheduleHint posts a fresh one; the arrows are hidden now and
            // reappear after 5 seconds on this page.
            handler.removeCallbacksAndMessages(null);
        }

        this.updateArrows(false);
        this.scheduleHint();

        // Closes open phoneme and speech panels on every other word page, skipping slots whose
        // fragment has not been created.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (pagerAdapter.isRandomPosition(i) || pagerAdapter.isSpecialPosition(i)) {
                continue;
            }

            final WordPageFragment previousPage = (WordPageFragment) pagerAdapter.getFragment(i);

            if ((previousPage != null) && (i != position) && previousPage.phonemesOpen) {
                previousPage.togglePhonemes();
            }

            if ((previousPage != null) && (i != position) && previousPage.speechOpen) {
                previousPage.closeSpeech();
            }
        }


        // Leaving a page stops auto play through onClose if it was running.
        if (currentPage != position) {
            if (autoPlay) {
                this.onClose();
            }

            autoPlay = false;
            this.currentPage = position;
        }


        // A paused game manager is cycled through onPause and onResume after each selection.
        if (gameManager != null && gameManager.paused) {
            gameManager.onPause();
            gameManager.onResume();
        }

        this.updateSpeechState();
    }


    /**
     * Plays the sound of the word at this pager position; the card and store slots have none.
     */
    public final void playPhoneme(int position) {
        // Random and special slots are skipped, and the pager position is mapped through
        // toDataPosition before the word is looked up; the model call receives that word's id.
        if (pagerAdapter != null && !pagerAdapter.isRandomPosition(position) && !pagerAdapter.isSpecialPosition(position)) {
            Word word = game.getItem(pagerAdapter.toDataPosition(position));
            game.model.saveWordIfAllowed(word.wordId, true, false);
        }
    }

    private void showHint(boolean slowPlay) {
        // ignore repeated taps until the delayed unlock below has run
        if (!clickLocked) {
            clickLocked = true;
            this.game.selectWord(this, true, slowPlay);
            if (gameManager.paused) {
                gameManager.onResume();
            }
            // The overlay appears only once per fragment and while the stored counter is below 3;
            // each showing increments it, so at counter 2 it shows one last time.
            if (!hintShown && AppGlobal.getInstance().preferences.getUshs() < 3) {
                hintLayout.setVisibility(View.VISIBLE);
                View anchor = getActivity().findViewById(R.id.game_hint_anchor);
                String text = getString(slowPlay ? R.string.hint_play_word_slowly : R.string.hint_play_word);
                ViewTreeObserver viewTreeObserver = hintLayout.getViewTreeObserver();
                // A zero width means the layout is not measured yet, so HintLayoutListener defers
                // showHint to the next global layout and requestLayout forces one.
                if (hintLayout.getWidth() > 0) {
                    hintLayout.showHint(this.dragLayout.getChildAt(0), anchor, text);
                    hintShown = true;
                    AppGlobal.getInstance().preferences.incrementUshs();
                } else if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new HintLayoutListener(this, anchor, text));
                    hintLayout.requestLayout();
                }
            }
            // A new Handler is used, so handler.removeCallbacksAndMessages in onPause and
            // onPageSelected never cancels this unlock.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 1000);
        }
    }

    /**
     * Random-slot state: hides the hint and all word controls and shows the empty view.
     * showLoading differs by showing the loading view and hiding the empty view as INVISIBLE
     * instead of GONE.
     */
    private void showEmptyView() {
        this.hideHintLayout();
        contentTop.setVisibility(View.INVISIBLE);
        dragLayout.setVisibility(View.INVISIBLE);
        speechButton.setVisibility(View.INVISIBLE);
        contentBottom.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        contentTop.setVisibility(View.VISIBLE);
        dragLayout.setVisibility(View.VISIBLE);
        // The speech button follows speechReady, so a failed speech check stays hidden when a word
        // page returns.
        speechButton.setVisibility(speechReady?View.VISIBLE:View.INVISIBLE);
        contentBottom.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        this.hideHintLayout();
        contentTop.setVisibility(View.INVISIBLE);
        dragLayout.setVisibility(View.INVISIBLE);
        speechButton.setVisibility(View.INVISIBLE);
        contentBottom.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        showContent();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public final void onPageChanged() {
        // Flips the hidden flag of the word at the current data position and hands the word with
        // its model to the content manager.
        VocabularyView l = this.game;
        Word w = l.getItem(getCurrentItemId());
        w.hidden = !w.hidden;
        VocabularyView.VocabularyModel vm = l.model;
        AppGlobal.getInstance().contentManager.addWord(vm, w);
    }

    @Override
    public final void onPhonemesClicked(final int pos) {
        // Nothing happens on the first page; otherwise the pager moves back one page with
        // animation.
        if (pos > 0) {
            this.pager.setCurrentItem(pos - 1);
        }
    }

    @Override
    public final void onSpeechClicked(final int pos) {
        // Last slot: closes the panels on it if it is a word page, resets every created page and
        // reports game over; any earlier position just advances. With a count of 10, pos 9
        // finishes and pos 8 goes to 9.
        if (pos >= pagerAdapter.getCount() - 1) {
            if (!pagerAdapter.isRandomPosition(pos) && !pagerAdapter.isSpecialPosition(pos)) {
                WordPageFragment actualFragment = (WordPageFragment) pagerAdapter.getFragment(pos);
                if ((actualFragment != null) && actualFragment.phonemesOpen) {
                    actualFragment.togglePhonemes();
                }

                if ((actualFragment != null) && actualFragment.speechOpen) {
                    actualFragment.closeSpeech();
                }
            }

            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                final PageFragment page = pagerAdapter.getFragment(i);
                if (page != null) {
                    page.reset();
                }
            }
            // the task is done
            this.gameManager.notifyGameOver();
        } else {
            this.pager.setCurrentItem(pos + 1);
        }
    }


    /**
     * speechReady is true only when the English settings carry the hidden flag and the network is
     * up. The button is then shown if there is no adapter yet or the current slot is a word page
     * with a created fragment, and is otherwise left as it is. When ready, a speech tutorial step
     * is queued.
     */
    private void updateSpeechState() {
        Language e = AndroidUtils.getEnglishSettings();
        speechReady = true;
        if (e.hidden && Connectivity.isNetworkConnected(getContext())) {
            if (pagerAdapter != null) {
                if (getFragmentAt(getCurrentPosition())!=null) {
                    speechButton.setVisibility(View.VISIBLE);
                }
            } else {
                speechButton.setVisibility(View.VISIBLE);
            }
        } else {
            speechReady = false;
            speechButton.setVisibility(View.INVISIBLE);
        }

        if (speechReady) {
            AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag.VT_SPEECH_RECOGNITION);
        }
    }

    /**
     * Calls setFavorite(true) first, which may start auto play, then launches the free-form
     * recognizer with the settings' tag and the prompt. It returns false, so the caller shows the
     * warning, when the settings are missing or not hidden, the network is down, or no activity
     * handles the intent.
     */
    private boolean startSpeechRecognition() {
        setFavorite(true);
        final Language e = AndroidUtils.getEnglishSettings();
        if (e != null && e.hidden && Connectivity.isNetworkConnected(getActivity())) {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, e.tag);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_recognition_prompt));
            try {
                // The activity starts the recognizer under request code 18, so the result arrives
                // in the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 18);
            } catch (ActivityNotFoundException e1) {
                Log.e("GFV", "Exception:" + e1.toString());
                return false;
            }

            // The 3-second lock makes WeakClickListener ignore speech taps until the posted
            // runnable re-enables them.
            this.canRecognize = false;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhonemeGameFragment.this.canRecognize = true;
                }
            }, 3000);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onSwapFinished() {
        hideHintLayout();
    }

    final void hideHintLayout() {
        hintLayout.setVisibility(View.GONE);
    }


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys are written in onSaveInstanceState; a null repeatCounts makes onCreateView
        // build a fresh zero list.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("siLUP");
            autoPlay = savedInstanceState.getBoolean("siSAP");
            repeatCounts = savedInstanceState.getIntegerArrayList("siVRR");
            this.hintShown = savedInstanceState.getBoolean("siSH");
        } else {
            currentPage = 0;
            autoPlay = false;
            repeatCounts = null;
            this.hintShown = false;
        }
        canRecognize = true;
        this.handler = new Handler();
        this.swipeCount = 0;
        this.clickLocked = false;
        AppGlobal.getInstance().adManager.startAdProvider(getActivity().getApplicationContext());
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_phoneme_game, container, false);
        view.setTag(fragmentPosition);

        // Without a game manager or a game no view is created, and clickHandler and pager stay
        // null; onDestroyView checks the same two fields.
        if (gameManager == null || game == null) {
            Analytics.logException(new RuntimeException((gameManager == null ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }

        clickHandler = new WeakClickListener(this);

        pageText = (TextView) view.findViewById(R.id.textView_head_vocabulary);
        // Seeds the bound-page tag so onPageScrolled does not rebind the page that is already
        // shown.
        pageText.setTag(currentPage);

        phonemeButton = (TextView) view.findViewById(R.id.textView_show_phonemes);
        phonemeButton.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_PHONEME);
        leftArrow = view.findViewById(R.id.imageView_left_arrow);
        rightArrow = view.findViewById(R.id.imageView_right_arrow);

        // The arrows start hidden; scheduleHint from onResume reveals them after 5 seconds.
        this.updateArrows(false);

        // Tag values select the WeakClickListener case: 2 back, 3 phonemes, 4 previous page, 5 and
        // 8 next or finish, 6 store, 7 speech, 9 slow play.
        leftArrow.setTag(4);
        rightArrow.setTag(5);


        rightArrow.setOnClickListener(clickHandler);
        leftArrow.setOnClickListener(clickHandler);

        backButton = (ImageButton) view.findViewById(R.id.imageButton_scroll_back);
        backButton.setTag(2);
        backButton.setOnClickListener(clickHandler);

        speechButton = (ImageButton) view.findViewById(R.id.imageButton_gameview_speech);
        speechButton.setTag(7);
        speechButton.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SPEECH_RECOGNITION);
        speechButton.setOnClickListener(clickHandler);

        slowPlayButton = (ImageButton) view.findViewById(R.id.imageButton_scroll_forward);
        slowPlayButton.setTag(9);
        slowPlayButton.setOnClickListener(clickHandler);

        this.updateSpeechState();

        AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag.VT_PHONEME);

        phonemeButton.setTag(3);
        phonemeButton.setOnClickListener(clickHandler);

        emptyView = view.findViewById(R.id.ll_no_position);
        contentTop =  view.findViewById(R.id.rl_pager_header);
        storeButton = (Button) view.findViewById(R.id.b_open_store);
        storeButton.setTag(6);
        storeButton.setOnClickListener(clickHandler);
        emptyView.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.ll_loading);
        nextButton = (Button) view.findViewById(R.id.b_test_next);
        nextButton.setTag(8);
        nextButton.setOnClickListener(clickHandler);

        navButton = (Button) view.findViewById(R.id.b_nav_next);
        navButton.setTag(5);
        navButton.setOnClickListener(clickHandler);

        loadingView.setVisibility(View.GONE);

        contentBottom = view.findViewById(R.id.rl_pager_footer);
        // The whole footer also toggles phonemes.
        contentBottom.setTag(3);
        contentBottom.setClickable(true);
        contentBottom.setOnClickListener(clickHandler);

        showHintsCheckBox = (CheckBox) view.findViewById(R.id.cb_show_hints);
        showHintsCheckBox.setVisibility(View.VISIBLE);
        showHintsCheckBox.setOnCheckedChangeListener(new HintToggleListener(this));
        // The listener is attached before setChecked, so restoring the stored state fires
        // HintToggleListener whenever it differs from the box's initial state.
        showHintsCheckBox.setChecked(AppGlobal.getInstance().preferences.isHoa());

        this.dragLayout = (DynamicPosLayout) view.findViewById(R.id.scroll_layout);

        SoundPlayer.init(getContext());
        // Without tempo support the slow-play button is removed; otherwise it and the back button
        // get long-press dragging, and this fragment receives drag events.
        if (!SoundPlayer.getInstance().backend.isTempoSupported()) {
            this.dragLayout.removeView(slowPlayButton);
        } else {
            DragLongClickListener dragLongClickListener = new DragLongClickListener(this);
            slowPlayButton.setOnLongClickListener(dragLongClickListener);
            backButton.setOnLongClickListener(dragLongClickListener);
            this.dragLayout.getChildAt(0).setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SLOW_PLAY);
            this.dragLayout.setEventHandler(this);
        }

        this.hintLayout = (HintLayout) view.findViewById(R.id.hint_layout);

        if (savedInstanceState == null) {
            final Point ss = AndroidUtils.getScreenSize((Context) getActivity());

            // Requires a non-LOW cache size, neither hsi nor uar set, a ready ad provider, a
            // network connection and a smaller screen side of at least 340 dp; for example, 360 dp
            // passes and 320 dp does not.
            this.recognitionAllowed = !BitmapUtils.pickCacheSize(getActivity()).equals(BitmapUtils.CacheSize.LOW)
                    && !AppGlobal.getInstance().preferences.isHsi()
                    && !AppGlobal.getInstance().preferences.isUar()
                    && AppGlobal.getInstance().adManager.isProviderReady()
                    && Connectivity.isNetworkConnected(getActivity())
                    && AndroidUtils.pxToDp((Context) getActivity(), (float) Math.min(ss.x, ss.y)) >= 340f;

            // True only when every listed condition is false; any single one, such as difficulty
            // 3, disables it.
            this.introPending = !(AppGlobal.getInstance().preferences.isHoa()
                    || AppGlobal.getInstance().preferences.getDifficulty() >= 3
                    || Word.WordListUtils.isCompoundId(gameManager.gameType)
                    || AppGlobal.getInstance().preferences.isHsi()
                    || AppGlobal.getInstance().preferences.isUar()
                    || AndroidUtils.getUnlockedLevel() >= 3);
        } else {
            // Restored values keep the adapter inputs unchanged across recreation even if the
            // network or preferences changed in between.
            this.recognitionAllowed = savedInstanceState.getBoolean("siCSNA");
            this.introPending = savedInstanceState.getBoolean("siCSOA");
        }

        final boolean recognitionAllowed = this.recognitionAllowed;
        final boolean introEnabled = this.introPending;


        this.pager = (UserViewPager) view.findViewById(R.id.pager);
        this.pagerAdapter = new RandomSlotPagerAdapter(getChildFragmentManager(), game, this, recognitionAllowed, introEnabled);

        if (savedInstanceState != null) {
            // The saved random index is put back on the adapter before the pager reads it through
            // setAdapter.
            pagerAdapter.randomIndex = savedInstanceState.getInt("siNAP");
        }
        this.pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive.
        this.pager.setOffscreenPageLimit(2);
        this.pager.addOnPageChangeListener(this);
        pager.setCurrentItem(currentPage);

        ViewPagerScroller.attach(pager);

        // Applies to the initial page the same slot-type choice that onPageScrolled makes.
        int pos = this.getCurrentPosition();
        if (pagerAdapter.isRandomPosition(pos)) {
            showEmptyView();
        } else if (pagerAdapter.isSpecialPosition(pos)) {
            showLoading();
        } else {
            showContent();
            hideLoading();
            this.game.refreshPage(this, false);
        }

        boolean phonemesEnabled = false;
        WordPageFragment fragment = getFragmentAt(getCurrentPosition());
        if (fragment!=null) {
            phonemesEnabled = fragment.phonemesOpen;
        }
        phonemeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, phonemesEnabled ? R.drawable.phonemes_button_opened : R.drawable.phonemes_button_closed, 0);

        // One zero per slot; for example, 10 slots give ten zeros.
        if (this.repeatCounts == null) {
            repeatCounts = new ArrayList<>(pagerAdapter.getCount());
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                repeatCounts.add(0);
            }
        }
        return view;
    }

    public final void updateArrows(boolean animate) {
        // Passing false always hides both arrows. Passing true shows the right arrow, and the left
        // one past the first page, unless the game manager is paused, in which case nothing
        // changes. For example, true at position 0 while running leaves the left arrow hidden and
        // shows the right one.
        if (!animate || gameManager == null || !gameManager.paused) {
            this.leftArrow.setVisibility((animate && getCurrentPosition() > 0) ? View.VISIBLE : View.INVISIBLE);
            this.rightArrow.setVisibility(animate ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Get current position in ViewPager
     *
     * @return current position or -1 if there is no pager
     */

    public final int getCurrentPosition() {
        return pager == null ? -1 : pager.getCurrentItem();
    }

    /**
     * Convert current pager item to its position in the data
     *
     * @return current pager position in data or -1 if there is no pager
     */

    public final int getCurrentItemId() {
        if (pager == null) return -1;
        int position = this.pager.getCurrentItem();
        int id = this.pagerAdapter.toDataPosition(position);
        return id;
    }

    /**
     * Get index of a word in the game model
     *
     * @param id - id of the word
     * @return index of the word, or 0 if unknown
     */

    @Override
    public final int getPageIndex(final int id) {
        if (game == null) {
            return 0;
        }
        final GameModel model = game.model;
        return model.wordIndex == null ? 0 : model.wordIndex.get(id);
    }

    @Override
    public final Word getCurrentItem() {
        return this.gameManager == null ? null : this.gameManager.dataSource;
    }

    /**
     * Get item based on id
     *
     * @param id - word id
     * @return word, or null if the game or the adapter is missing
     */

    @Override
    public final Word getItem(int id) {
        return game == null || pagerAdapter == null ? null : game.getItem(id);
    }

    /**
     * Null for random and special slots and whenever the adapter has not created the page; the
     * cast assumes every other slot holds a WordPageFragment.
     */
    public final WordPageFragment getFragmentAt(final int page) {
        return (WordPageFragment)(pagerAdapter.isRandomPosition(page)
                || pagerAdapter.isSpecialPosition(page)?null:pagerAdapter.getFragment(page));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Mirrors the early return in onCreateView. Clearing the weak reference turns late clicks
        // into no-ops, and the pager stops calling back into this fragment.
        if (gameManager != null && game != null) {
            if (clickHandler != null) {
                clickHandler.fragmentRef.clear();
            }
            if (pager != null) {
                pager.clearOnPageChangeListeners();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancels every runnable on the shared handler, the delayed arrows included; onResume
        // schedules the arrows again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.scheduleHint();
    }


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here matches a read in onCreate or onCreateView.
        outState.putInt("siLUP", this.currentPage);
        outState.putInt("siNAP", pagerAdapter.randomIndex);
        outState.putBoolean("siCSNA", recognitionAllowed);
        outState.putBoolean("siCSOA", introPending);
        outState.putBoolean("siSAP", autoPlay);
        outState.putIntegerArrayList("siVRR", repeatCounts);
        outState.putBoolean("siSH", hintShown);
    }

    @Override
    public final void onClose() {
        // The host must be a GameActivity; with no hint button nothing happens.
        GameActivity gameActivity = (GameActivity) getActivity();
        if (gameActivity.hintButton != null) {
            gameActivity.onButtonClick(gameActivity.hintButton);
        }
    }

    private void scheduleHint() {
        // Shows the arrows after 5000 ms through the shared handler, so onPause and onPageSelected
        // can cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateArrows(true);
            }
        }, 5000);
    }
}
