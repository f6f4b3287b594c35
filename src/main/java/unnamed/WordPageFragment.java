/*
 * Displays one word page in the pager. A main panel shows the word, and an overlay hosts either a
 * phoneme list or a speech-suggestion child fragment; togglePhonemes, showSpeech and closeSpeech
 * switch between them. The phonemesOpen and speechOpen flags record which overlay is open. They
 * survive recreation through saved state and are read in createContentView to restore panel
 * visibility. Button clicks pass through ClickHandler to the PageListener along with this page's
 * position, and favorite changes reach the listener as onPageChanged.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class WordPageFragment extends PageFragment implements SuggestFragment.SuggestHost {
    /**
     * When togglePhonemes or showSpeech returns, this flag and speechOpen are never both true.
     */
    public boolean phonemesOpen;
    boolean speechOpen;
    private ViewGroup mainPanel;
    private ViewGroup phonemesPanel;
    private ViewGroup speechPanel;
    private ViewGroup overlayPanel;
    private View phonemeButton;
    private View speechButton;
    private ImageButton favoriteButton;
    /**
     * Set only when showSpeech creates the child fragment.
     */
    private WeakReference<SuggestFragment> speechFragmentRef;
    public ImageView icon = null;
    public TextView titleText = null;
    private ClickHandler clickHandler;
    /**
     * After createContentView this matches the current item's hidden field; afterwards it tracks
     * toggles of the favorite button.
     */
    boolean favorite;

    /**
     * Makes the overlay visible at once and animates the main panel out. Fill-after holds the main
     * panel's final frame, and the end callback then marks it INVISIBLE.
     */
    private void showOverlay() {
        this.overlayPanel.setVisibility(View.VISIBLE);
        Animation overlayAppear = AnimationUtils.loadAnimation(getActivity(), R.anim.word_overlay_show);
        Animation mainDisappear = AnimationUtils.loadAnimation(getActivity(), R.anim.word_main_hide);
        mainDisappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                if (WordPageFragment.this.mainPanel != null) {
                    WordPageFragment.this.mainPanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });
        mainDisappear.setFillAfter(true);
        this.mainPanel.setAnimation(mainDisappear);
        this.overlayPanel.setAnimation(overlayAppear);
        overlayAppear.start();
        mainDisappear.start();
    }

    /**
     * The reverse of showOverlay: the main panel becomes visible at once, and the overlay turns
     * INVISIBLE when its hide animation ends.
     */
    private void hideOverlay() {
        this.mainPanel.setVisibility(View.VISIBLE);
        Animation mainAppear = AnimationUtils.loadAnimation(getActivity(), R.anim.word_main_show);
        Animation overlayDisappear = AnimationUtils.loadAnimation(getActivity(), R.anim.word_overlay_hide);
        overlayDisappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                if (WordPageFragment.this.overlayPanel != null) {
                    WordPageFragment.this.overlayPanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }
        });
        this.mainPanel.setAnimation(mainAppear);
        this.overlayPanel.setAnimation(overlayDisappear);
        mainAppear.start();
        overlayDisappear.start();
    }

    /**
     * Uses a weak reference so a pending click does not keep the fragment reachable. onDestroyView
     * clears it, after which clicks do nothing.
     */
    static final class ClickHandler implements View.OnClickListener {
        final WeakReference<WordPageFragment> fragmentRef;

        public ClickHandler(WordPageFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public final void onClick(View v) {
            if (this.fragmentRef.get() != null) {
                WordPageFragment fragment = (WordPageFragment) this.fragmentRef.get();
                // The tags are set in createContentView: 0 for phonemes, 1 for speech, 2 for
                // close. The first two pass this page's position to the listener.
                switch ((Integer) v.getTag()) {
                    case 0:
                        fragment.pagerRef.get().onPhonemesClicked(fragment.position);
                        break;
                    case 1:
                        fragment.pagerRef.get().onSpeechClicked(fragment.position);
                        break;
                    case 2:
                        fragment.pagerRef.get().onClose();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // A new handler is made for each view; the previous one has been cleared in onDestroyView.
        this.clickHandler = new ClickHandler(this);
        View current = inflater.inflate(R.layout.fragment_word_normal, container, false);
        this.titleText = (TextView) current.findViewById(R.id.tvWordName);
        this.icon = (ImageView) current.findViewById(R.id.ivWordImage);
        this.mainPanel = (ViewGroup) current.findViewById(R.id.wnmPanel);
        this.phonemesPanel = (ViewGroup) current.findViewById(R.id.fragmentPanelPhonemes);
        this.speechPanel = (ViewGroup) current.findViewById(R.id.fragmentPanelSpeech);
        this.overlayPanel = (ViewGroup) current.findViewById(R.id.syllModeLayout);
        this.phonemeButton = current.findViewById(R.id.vwPhoneme);
        this.phonemeButton.setTag(Integer.valueOf(0));
        this.phonemeButton.setOnClickListener(this.clickHandler);
        this.speechButton = current.findViewById(R.id.vwSpeech);
        this.speechButton.setTag(Integer.valueOf(1));
        this.speechButton.setOnClickListener(this.clickHandler);
        View close = current.findViewById(R.id.ibClose);
        close.setTag(Integer.valueOf(2));
        close.setOnClickListener(this.clickHandler);
        // The close button is shown only in landscape.
        if (!AndroidUtils.isLandscape((Context) getActivity())) {
            close.setVisibility(View.GONE);
        }
        this.favoriteButton = (ImageButton) current.findViewById(R.id.ibFavorite);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WordPageFragment.this.setFavorite(!WordPageFragment.this.favorite);
            }
        });
        this.favoriteButton.setVisibility(View.VISIBLE);
        // Tags the favorite button for the tutorial and queues the favorite step for the game
        // screen.
        this.favoriteButton.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_FAVORITE);
        TutorialManager tutorialManager = AppGlobal.getInstance().crashReporter;
        getActivity();
        tutorialManager.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag.VT_FAVORITE);
        // Both buttons share the touch listener built in PageFragment.onCreate, which swallows a
        // release that was dragged off the button. That listener exists here because onCreate runs
        // before the view is created.
        this.phonemeButton.setOnTouchListener(this.touchListener);
        this.speechButton.setOnTouchListener(this.touchListener);

        final View finalCurrent = current.findViewById(R.id.frlWordContainer);
        final ViewTreeObserver mViewTreeObserver = finalCurrent.getViewTreeObserver();
        if (mViewTreeObserver.isAlive()) {
            mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    // One-shot listener: it removes itself on the first layout pass, using the
                    // older method name below API 16. It then passes the container's measured size
                    // to the ad provider, if there is one.
                    if (Build.VERSION.SDK_INT < 16) {
                        finalCurrent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        finalCurrent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int width = finalCurrent.getWidth();
                    int height = finalCurrent.getHeight();
                    BannerAdManager bannerManager = AppGlobal.getInstance().adManager;
                    if (bannerManager.adProvider != null) {
                        bannerManager.adProvider.setSize(width, height);
                    }
                }
            });
        }

        // For language code "en", the title is hidden and the transcription view is shown instead.
        if (AppGlobal.getInstance().preferences.getLangCode().equals("en")) {
            this.titleText.setVisibility(View.GONE);
            current.findViewById(R.id.tvWordTranscription).setVisibility(View.VISIBLE);
        }
        boolean overlayVisble;
        if (this.phonemesOpen || this.speechOpen) {
            overlayVisble = true;
        } else {
            overlayVisble = false;
        }
        // Restores panel state after recreation. Example: a saved speechOpen of true gives an
        // INVISIBLE main panel, a VISIBLE overlay and a VISIBLE speech panel.
        this.mainPanel.setVisibility(overlayVisble ? View.INVISIBLE : View.VISIBLE);
        this.overlayPanel.setVisibility(overlayVisble ? View.VISIBLE : View.INVISIBLE);
        if (this.speechOpen) {
            this.speechPanel.setVisibility(View.VISIBLE);
        }
        ((PageListener) this.pagerRef.get()).bindPage(this);
        // Relies on a reachable listener; onCreateView resolves pagerRef before calling this
        // method.
        this.favorite = ((PageListener) this.pagerRef.get()).getItem(this.wordPosition).hidden;
        // Passes the value just stored, so only the icon updates and onPageChanged does not fire.
        setFavorite(this.favorite);
        String fTag = "vf_" + this.wordPosition;
        // After recreation, the suggestion child fragment may already exist under "vf_" plus the
        // word index, so it is given this page as its host again.
        Fragment sf = getChildFragmentManager().findFragmentByTag(fTag);
        if (sf != null) {
            ((SuggestFragment) sf).setHost(this);
        }
        return current;
    }

    @Override
    public final void reset() {
        super.reset();
        // Clears both overlay flags without animating, then asks the listener to bind this page
        // again.
        this.phonemesOpen = false;
        this.speechOpen = false;
        if (this.pagerRef != null && this.pagerRef.get() != null) {
            ((PageListener) this.pagerRef.get()).bindPage(this);
        }
    }

    public final void setFavorite(boolean cond) {
        // The listener receives onPageChanged only when the value actually changes and the
        // listener is still reachable. The icon is always updated, so favoriteButton must already
        // exist.
        if (!(cond == this.favorite || this.pagerRef == null || this.pagerRef.get() == null)) {
            ((PageListener) this.pagerRef.get()).onPageChanged();
        }
        this.favorite = cond;
        this.favoriteButton.setImageResource(cond ? R.drawable.v3_favorites_selected : R.drawable.v3_favorites_unselected);
    }

    public final boolean showSpeech(ArrayList<String> suggests, boolean positiveSuggest) {
        boolean hidden;
        // hidden is true when neither overlay was open, meaning the overlay must be animated in.
        // Switching from phonemes keeps the overlay up without animating it again.
        if (this.phonemesOpen || this.speechOpen) {
            hidden = false;
        } else {
            hidden = true;
        }
        this.speechOpen = true;
        try {
            int index = this.wordPosition;
            String tag = "vf_" + index;
            FragmentManager fm = getChildFragmentManager();
            Fragment fr = fm.findFragmentByTag(tag);
            // One SuggestFragment is made per word index, tagged "vf_" plus the index.
            // executePendingTransactions attaches it before setResults runs.
            if (fr == null) {
                fr = new SuggestFragment();
                Bundle args = new Bundle();
                args.putInt("arg0", index);
                fr.setArguments(args);
                this.speechFragmentRef = new WeakReference(fr);
                ((SuggestFragment) fr).setHost(this);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(this.speechPanel.getId(), fr, tag);
                ft.disallowAddToBackStack();
                ft.commit();
                fm.executePendingTransactions();
            }
            ((SuggestFragment) fr).setResults(suggests, true, positiveSuggest);
            this.phonemesPanel.setVisibility(View.GONE);
            this.speechPanel.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Analytics.logException(e, false);
        }
        if (hidden) {
            showOverlay();
        }
        // Opening speech clears the phoneme flag.
        this.phonemesOpen = false;
        return this.speechOpen;
    }

    public final boolean togglePhonemes() {
        boolean hidden;
        if (this.phonemesOpen || this.speechOpen) {
            hidden = false;
        } else {
            hidden = true;
        }
        // Example: with speech open, a toggle sets phonemesOpen to true. Since hidden is false, no
        // overlay animation runs; the phoneme panel replaces the speech panel and speechOpen is
        // cleared.
        this.phonemesOpen = !this.phonemesOpen;
        if (this.phonemesOpen) {
            try {
                int index = this.wordPosition;
                // The phoneme list fragment is created once per word index, under "pf_" plus the
                // index.
                String tag = "pf_" + index;
                FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag(tag) == null) {
                    GroupListFragment f = new GroupListFragment();
                    Bundle args = new Bundle();
                    args.putInt("arg0", index);
                    f.setArguments(args);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(this.phonemesPanel.getId(), f, tag);
                    ft.disallowAddToBackStack();
                    ft.commit();
                    fm.executePendingTransactions();
                }
                this.phonemesPanel.setVisibility(View.VISIBLE);
                this.speechPanel.setVisibility(View.GONE);
            } catch (Exception e) {
                Analytics.logException(e, false);
            }
            if (hidden) {
                showOverlay();
            }
        } else {
            // Closing phonemes animates the overlay away.
            hideOverlay();
        }
        if (this.phonemesOpen) {
            this.speechOpen = false;
        }
        return this.phonemesOpen;
    }

    public final void closeSpeech() {
        // Does nothing unless speech is open, so hideOverlay is not replayed.
        if (this.speechOpen) {
            this.speechOpen = false;
            hideOverlay();
        }
    }

    @Override
    public final void onSuggestionClear() {
        // The listener is first told to unset the favorite, and only then is the speech overlay
        // closed.
        if (!(this.pagerRef == null || this.pagerRef.get() == null)) {
            ((PageListener) this.pagerRef.get()).setFavorite(false);
        }
        closeSpeech();
    }

    @Override
    public final Word getState() {
        // Returns null when no listener is reachable; otherwise returns the listener's item at
        // this page's word index.
        return (this.pagerRef == null || this.pagerRef.get() == null) ? null : ((PageListener) this.pagerRef.get()).getItem(this.wordPosition);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the overlay flags written by onSaveInstanceState; a fresh fragment starts with
        // both closed.
        if (savedInstanceState != null) {
            this.phonemesOpen = savedInstanceState.getBoolean("siPhonemes");
            this.speechOpen = savedInstanceState.getBoolean("siSpeech");
            return;
        }
        this.phonemesOpen = false;
        this.speechOpen = false;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.clickHandler != null) {
            // Clears the handler's weak reference so clicks that arrive after the view is
            // destroyed are ignored.
            this.clickHandler.fragmentRef.clear();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("siPhonemes", this.phonemesOpen);
        outState.putBoolean("siSpeech", this.speechOpen);
    }
}
