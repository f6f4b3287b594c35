/*
 * Runs one page of a choose-the-word game: an image, a text and two answer buttons, whose clicks
 * go to game.onButtonClicked, which returns whether the answer is correct. A correct click on a
 * still-enabled button disables both buttons, starts a colour ripple reported to
 * AnswerAnimationListener, and schedules a check 1250 ms later that advances if the button's tag
 * is true. answerPending marks that such a check is queued; it is saved under "siCS", and if it
 * was true when the view is rebuilt, an advance is posted at once. onStateChanged and
 * onDestroyView remove queued callbacks so a stale check does not fire.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.base.ui.components.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class GameFragment2 extends GameFragment<ChooseWordController> {
    /**
     * Green background plus enabled for a correct answer; red background plus disabled for a wrong
     * one.
     */
    public static void setButtonState(Button button, boolean correct) {
        button.setBackgroundResource(correct ? R.drawable.button_answer_background_green : R.drawable.button_answer_background_red);
        AndroidUtils.setViewEnabled(button, correct);
    }

    /**
     * Public view references filled in onCreateView; they stay null before the view exists.
     */
    public ImageView imageView = null;
    public TextView textView = null;
    public List<Button> buttons;

    /**
     * True from the moment a delayed check is queued until it runs or the page state resets, so at
     * most one check is queued at a time.
     */
    boolean answerPending;

    private AnswerAnimationListener animListener;
    private Handler handler;

    /**
     * Does nothing before onCreateView has created the button list.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (buttons != null)
            for (Button btn : buttons) AndroidUtils.setViewEnabled(btn, enabled);
    }

    final void advance() {
        // Progress is reported one-based before moving on: position 2 of 10 pages reports 3 of 10.
        notifyGameProgress(fragmentPosition + 1, game.getCount());
        // From the last page there is no next one to show, so the game ends there.
        if (!gameManager.goNext()) gameManager.notifyGameOver();
    }

    @Override
    public final void onStateChanged() {
        super.onStateChanged();

        // Clears the pending flag and every queued callback on the handler, including a delayed
        // check that has not run yet.
        answerPending = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageTransform(View page, float position) {
        super.onPageTransform(page, position);
    }

    @Override
    public void onBecomeHidden() {
        super.onBecomeHidden();
        // Re-enables the answers when the page is hidden, so a page locked after a correct answer
        // is usable when shown again.
        setButtonsEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores a check that was still pending when state was saved; the advance itself is
        // posted from onCreateView.
        if (savedInstanceState != null) answerPending = savedInstanceState.getBoolean("siCS");
        else answerPending = false;

        animListener = new AnswerAnimationListener(this);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without gameManager or game the page cannot be built: the exception is only logged and
        // no view is returned; the message names gameManager if both are null.
        if (gameManager == null || game == null) {
            RuntimeException e = new RuntimeException((gameManager == null ? "leGame_" : "gameController_") + "is null");

            Analytics.logException(e, false);

            return null;
        }

        View view = inflater.inflate(R.layout.ma_fragment_vocabulary_card0_easy_choose_word, container, false);
        view.setTag(fragmentPosition);

        imageView = (ImageView) view.findViewById(R.id.ma_popup_image);
        textView = (TextView) view.findViewById(R.id.ma_popup_text);
        // Exactly two answer buttons, in the fixed order btn1, btn2.
        buttons = new ArrayList<>(2);
        buttons.add((Button) view.findViewById(R.id.ma_popup_answer_btn1));
        buttons.add((Button) view.findViewById(R.id.ma_popup_answer_btn2));

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Button button = (Button) v;
                    // The enabled check below reads the button's state after the game has handled
                    // this click.
                    boolean correct = game.onButtonClicked(GameFragment2.this, button);

                    if (button.isEnabled()) {
                        MaterialButton mb = (MaterialButton) button;

                        int mainColor = correct ? R.color.MatchCorrect : R.color.MatchWrong;
                        int backgroundDrawable = correct ? R.drawable.button_answer_background_green : R.drawable.button_answer_background_red;

                        if (correct) {
                            animListener.setAnimView(button);

                            setButtonsEnabled(false);

                            // Only the first correct click queues a check; the button's tag is
                            // cast to Boolean when the delay ends, so it must hold a Boolean by
                            // then, and this class never sets it.
                            if (!answerPending) {
                                Log.i("GameFragmentCW", "onAnimationEnd >> checking if " + button.getText()
                                        + " is correct");

                                answerPending = true;

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((Boolean) button.getTag())
                                            advance();

                                        // Cleared whether or not the page advanced, so a later
                                        // correct answer can queue a new check.
                                        answerPending = false;
                                    }
                                }, 1250);
                            }
                        } else {
                            // A wrong answer disables only that button; the other one stays
                            // usable.
                            AndroidUtils.setViewEnabled(button, false);
                        }

                        // Only a correct answer passes the listener, so only its ripple end clears
                        // the stored animation view.
                        mb.startRipple(mainColor, backgroundDrawable, (correct ? animListener : null), false);
                    }

                    // Runs for every correct click, even when the button was disabled and no
                    // ripple or check was started.
                    if (correct) {
                        GameFragment2.this.game.skipPage(GameFragment2.this);
                    }
                }
            });
        }

        setButtonsEnabled(true);

        // For the "en" key the text is hidden and the icon view shown in its place.
        if (userKey.equals("en")) {
            textView.setVisibility(View.GONE);
            view.findViewById(R.id.ma_popup_text_icon).setVisibility(View.VISIBLE);
        }

        game.bindPage(GameFragment2.this);

        // Posted rather than run inline, so a check restored from saved state advances only after
        // onCreateView and bindPage have finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (answerPending) {
                    answerPending = false;
                    GameFragment2.this.advance();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (animListener != null) {
            // With both references null the listener ignores any animation that ends after the
            // view is gone.
            animListener.gameRef = null;
            animListener.animViewRef = null;
        }

        // Listeners and animations are detached only when the game objects were present, which
        // matches the case where onCreateView wired them.
        if (gameManager != null && game != null && buttons != null) {
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setOnClickListener(null);
                buttons.get(i).setAnimation(null);
            }

            if (handler != null) handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("siCS", answerPending);
    }

    /**
     * Holds the fragment and animated view weakly, so a running animation does not keep either
     * alive.
     */
    static final class AnswerAnimationListener implements Animation.AnimationListener {
        WeakReference<GameFragment2> gameRef;
        WeakReference<View> animViewRef;

        public AnswerAnimationListener(GameFragment2 fragment) {
            this.gameRef = new WeakReference<>(fragment);
            this.animViewRef = new WeakReference<>(null);
        }

        @Override
        public void onAnimationEnd(Animation anim) {
            // gameRef is null once the fragment's view is gone (onDestroyView).
            if (gameRef != null && gameRef.get() != null) {
                GameFragment2 fragment = gameRef.get();
                animViewRef.get();

                // When an animation ends while the fragment is alive, the stored animated view is
                // dropped.
                fragment.animListener.setAnimView(null);
            }
        }

        @Override
        public void onAnimationRepeat(Animation anim) {
        }

        @Override
        public void onAnimationStart(Animation anim) {
        }

        public void setAnimView(View animView) {
            animViewRef = new WeakReference<>(animView);
        }
    }
}
