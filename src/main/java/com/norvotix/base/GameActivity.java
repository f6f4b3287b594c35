/*
 * Runs one game screen: it checks that the shared session in AppGlobal holds a loaded game, binds
 * that game's GamePager to the ViewPager, and moves between three states (playing, paused and
 * ended) with animated overlays over a tinted transition view. When the game data is missing,
 * onCreate stops early with reloadPending set, and onActivityResult finishes the setup once the
 * loader activities return; onStart, onResume, onResumeFragments and onPause skip their work while
 * that flag is set. Paused, ended, progress, page position, seed and weights are saved in
 * onSaveInstanceState, and after onCreate reads them back, setupViews replays the saved state.
 * Button clicks arrive through the weakly held ClickHandler and are dispatched by integer tag in
 * onButtonClick, while play time is added up in a shared GameStats object across resume, pause and
 * game over.
 */
package com.norvotix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.norvotix.base.ui.components.GProgressBar;
import com.norvotix.base.ui.components.UserViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.BannerAdManager;
import unnamed.BitmapUtils;
import unnamed.Course;
import unnamed.DeferredFragmentUpdate;
import unnamed.Game;
import unnamed.GameFragment;
import unnamed.GamePager;
import unnamed.GameSession;
import unnamed.MessageDialogFragment;
import unnamed.PhonemeGameFragment;
import unnamed.ReportWordDialogFragment;
import unnamed.StatisticsManager;
import unnamed.TabPagerAdapter;
import unnamed.TutorialManager;
import unnamed.Word;
import unnamed.WordPageFragment;

/**
 * Registered as listener on the current GamePager (game progress and game over), the banner
 * manager, the tutorial manager and two dialog fragments, so most of its public methods are
 * callbacks driven from outside.
 */
public class GameActivity extends AppCompatActivity
    implements GamePager.GameListener, BannerAdManager.BannerListener, TutorialManager.TutorialListener, MessageDialogFragment.IMDResultHandler, ReportWordDialogFragment.ReportWordResultHandler {
  /**
   * Set when a tutorial step was pending in onResumeFragments and game input was blocked for it;
   * onTutorialFinished clears it and unblocks input.
   */
  private boolean pendingTutorial;
  /**
   * True while the game has to be rebuilt by a loader activity; lifecycle callbacks skip pager and
   * ad work until onActivityResult sets it back to false.
   */
  private boolean reloadPending;
  private boolean paused;
  private boolean ended;
  /**
   * Shared statistics object, picked in onCreate for review or default games; startTime is set on
   * resume, and stopTimer is called on pause, stop and game over.
   */
  private StatisticsManager.GameStats timer;
  /**
   * Seed and weights only travel through saved state into the GameLSActivity intent when the game
   * must be rebuilt; -1 and null mean none was known.
   */
  private int randomSeed;
  private int[] weights;
  private int progressValue;
  private int progressMax;
  /**
   * Last known pager index; onCreate starts it at -1, and it is only restored when greater than 0,
   * so page 0 never needs restoring.
   */
  private int pagePosition;
  private boolean tutorialShown;
  private boolean tutorialVisible;
  public ImageButton hintButton;
  /**
   * Hint toggle state, 0 or 1; tapping the hint button flips it, and updateHintIcon forces it back
   * to 0.
   */
  private int hintState;
  private MenuItem reportMenuItem;
  private UserViewPager viewPager;
  private View pauseView;
  private View pauseViewAlt;
  private View endView;
  private View endViewAlt;
  private View closeView;
  private View resultView;
  private ImageView backgroundImage;
  private ImageView thumbnailImage;
  private View bottomPanel;
  private View transitionView;
  private GProgressBar progressBar;
  private View tutorialView;
  private ClickHandler buttonListener;
  private List<Word> wordList;

  public GameActivity() {
    timer = null;
  }

  /**
   * Formats with the app's current locale rather than the default one, so counts use that locale's
   * digits.
   */
  private static String formatCount(int i) {
    return String.format(AndroidUtils.getCurrentLocale(), "%d", new Object[]{Integer.valueOf(i)});
  }

  /**
   * A negative rating selects the plain active/inactive stars, filling the first -rating stars
   * (e.g. -2 fills the first two). A positive rating uses a gold/silver pair for the level:
   * levelToIndex must return 0 to 2 for the six-entry table. Example: index 1 gives idx 2, so with
   * rating 2 the first two stars get imgIds[3] and the third gets imgIds[2].
   */
  private void setStarRating(int rating, int level) {
    ImageView star1 = (ImageView) findViewById(R.id.first_star_image);
    ImageView star2 = (ImageView) findViewById(R.id.second_star_image);
    ImageView star3 = (ImageView) findViewById(R.id.third_star_image);
    if (rating < 0) {
      star1.setImageResource(rating < 0 ? R.drawable.end_star_active : R.drawable.end_star_inactive);
      star2.setImageResource(rating <= -2 ? R.drawable.end_star_active : R.drawable.end_star_inactive);
      star3.setImageResource(rating <= -3 ? R.drawable.end_star_active : R.drawable.end_star_inactive);
    } else {
      int[] imgIds = {R.drawable.star_level_1_gold, R.drawable.star_level_1_silver,
          R.drawable.star_level_2_gold, R.drawable.star_level_2_silver,
          R.drawable.star_level_3_gold, R.drawable.star_level_3_silver};
      int idx = AndroidUtils.levelToIndex(level) * 2;
      star1.setImageResource(rating > 0 ? imgIds[idx + 1] : imgIds[idx]);
      star2.setImageResource(rating >= 2 ? imgIds[idx + 1] : imgIds[idx]);
      star3.setImageResource(rating >= 3 ? imgIds[idx + 1] : imgIds[idx]);
    }
  }

  /**
   * Hides the pause or end overlay and returns to play: the source view plays an appear animation,
   * the target is kept invisible while it runs, and the tinted background fades back to
   * transparent over the same 500 ms. Callers always pass closeView as the button, which is faded
   * out and kept hidden by fillAfter.
   */
  private void animateOutToGame(View source, final View target, final View button) {
    if (source != null && target != null) {
      boolean landscape = AndroidUtils.isLandscape(this);
      boolean rtl = AndroidUtils.isRtl(source);
      final View background = transitionView;
      transitionView.setVisibility(View.VISIBLE);
      transitionView.bringToFront();
      // The animation corner depends on orientation and layout direction, mirrored for
      // right-to-left in landscape.
      Animation anim = AnimationUtils.loadAnimation(this, landscape ? (rtl ? R.anim.appear_top_right : R.anim.appear_top_left) : R.anim
          .appear_top_center);
      anim.setDuration(500);
      anim.setAnimationListener(new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
          (new Handler()).post(new Runnable() {
            public final void run() {
              target.setVisibility(View.VISIBLE);
              background.setVisibility(View.GONE);
              button.invalidate();
            }
          });
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
          if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
          }
          target.setVisibility(View.INVISIBLE);
        }
      });
      if (viewPager != null) {
        viewPager.setEnabled(true);
      }

      source.startAnimation(anim);
      TransitionDrawable drawable = null;
      // The cast yields null when there is no background and throws when the background is another
      // drawable type; both cases fall through to creating a fresh drawable.
      try {
        drawable = (TransitionDrawable) transitionView.getBackground();
      } catch (ClassCastException e) {
      }
      if (drawable == null) {
        drawable = createTransitionDrawable();
        // A new drawable starts at its first layer, so it is jumped to the tinted end state first;
        // otherwise reversing it would show no fade.
        drawable.startTransition(0);
      }
      drawable.reverseTransition(500);
      if (button != null) {
        Animation buttonAnim = AnimationUtils.loadAnimation(this, R.anim.appear_fade_out);
        buttonAnim.setDuration(500);
        buttonAnim.setFillAfter(true);
        button.startAnimation(buttonAnim);
      }
    }
  }

  /**
   * Shows the pause overlay (load true) or the end overlay (load false): the pager is disabled,
   * the background fades from transparent to tinted over 500 ms, and once the animation ends the
   * matching tutorial step is queued and shown. The target stays invisible until then, so the
   * overlay cannot be tapped mid-animation.
   */
  private void animateIntoGame(final View source, final View target, final View button, final boolean load) {
    if (source != null && target != null) {
      transitionView.bringToFront();
      boolean landscape = AndroidUtils.isLandscape(this);
      boolean rtl = AndroidUtils.isRtl(source);
      Animation anim = AnimationUtils.loadAnimation(this, landscape ? (rtl ? R.anim.disappear_top_left : R.anim.disappear_top_right) : R
          .anim.disappear_top_center);
      anim.setDuration(500);
      anim.setAnimationListener(new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
          (new Handler()).post(new Runnable() {
            public final void run() {
              target.setVisibility(View.VISIBLE);
              GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
              // On old devices the find-image game hides the pager unless the language is English
              if (viewPager != null && page != null && page.getGameType() == Game.GameType.GAMETYPE_FIND_IMAGE && Build.VERSION
                  .SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && !"en".equals(AppGlobal.getInstance().preferences.getLangCode())) {
                viewPager.setVisibility(View.INVISIBLE);
              }
              button.invalidate();
              if (load) {
                AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag.VT_PLAY);
              } else {
                AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag
                    .VT_NEXT_GAME);
              }
              AndroidUtils.showDelayed(GameActivity.this, TutorialManager.ScreenType.AT_GAME, GameActivity.this, false);
            }
          });
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
          target.setVisibility(View.INVISIBLE);
        }
      });
      if (viewPager != null) {
        viewPager.setEnabled(false);
      }

      source.startAnimation(anim);
      // Each call installs a new transparent-to-tinted drawable as the transition view's
      // background, so the fade always starts from transparent.
      createTransitionDrawable().startTransition(500);
      if (button != null) {
        anim = AnimationUtils.loadAnimation(this, R.anim.disappear_fade_in);
        anim.setDuration(500);
        button.startAnimation(anim);
      }
    }
  }

  /**
   * Always pauses the current game page and resets hintState to 0; the animated start icon is only
   * shown when asked for and a hint was actually on, otherwise the off icon is set without
   * animation.
   */
  private void updateHintIcon(boolean setHintIcon) {
    final GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (page != null) {
      page.onPause();
    }
    int prevState = hintState;
    hintState = 0;
    if (hintButton != null) {
      if (setHintIcon && prevState != 0) {
        hintButton.setImageResource(R.drawable.brightness_start);
        ((AnimationDrawable) hintButton.getDrawable()).start();
      } else {
        hintButton.setImageResource(R.drawable.brightness_off);
      }
    }
  }

  /**
   * The int tag is what onButtonClick switches on; a missing view returns null, so the ids whose
   * result is chained in setupViews must exist in the layout.
   */
  private ImageButton findAndBindButton(int id, int tag) {
    ImageButton button;
    button = (ImageButton) findViewById(id);
    if (button != null) {
      button.setTag(tag);
      button.setOnClickListener(buttonListener);
    }
    return button;
  }

  /**
   * Binds the session's GamePager to this activity's ViewPager. The old pager the page held is
   * cleared of page-change listeners first, so a pager left over from an earlier activity instance
   * stops reporting to the page. Without a current game the activity cancels and closes.
   */
  private void showActiveGame() {
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (page != null) {
      Log.i("GA", "showActiveGame");
      page.addListener(this);
      UserViewPager pager = viewPager;
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (page.pager != null && page.pager.get() != null) {
        (page.pager.get()).clearOnPageChangeListeners();
      }
      page.pager = new WeakReference<>(pager);
      pager.addOnPageChangeListener(page);
      // The adapter is only set once per pager; an IllegalStateException from the fragment manager
      // is swallowed and leaves the pager without an adapter.
      if (pager.getAdapter() == null) {
        try {
          pager.setAdapter(new TabPagerAdapter(fragmentManager, page));
        } catch (IllegalStateException e) {

        }
      }
      pager.setOffscreenPageLimit(1);
      pager.setPageTransformer(false, page);
      page.attachPager(pager);
      // Game type ordinals double as word ids in wordList, which is loaded before this runs.
      Word ws = Word.WordListUtils.findById(this.wordList, page.getGameType().ordinal());
      String title = ws != null ? ws.translation : "";
      String subtitle = "";
      int gameType = page.gameType;
      Course course = AppGlobal.getInstance().gameSettings.dataManager;
      if (course != null && ws != null) {
        Word word = course.wordStore.getWord(gameType);
        if (word != null) {
          subtitle = word.translation;
          // Outside English, and for unmarked words, the original word is appended, e.g.
          // translation "Escribir" and word "Write" give "Escribir (Write)".
          if (!AppGlobal.getInstance().preferences.getLangCode().equals("en") && !word.marked) {
            subtitle = subtitle + " (" + word.word + ")";
          }
          if (AndroidUtils.isLandscape(this)) {
            TextView titleLabel = (TextView) findViewById(R.id.title_label);
            TextView subtitleLabel = (TextView) findViewById(R.id.subtitle_label);
            thumbnailImage = (ImageView) findViewById(R.id.thumbnail_image);
            if (titleLabel != null) {
              titleLabel.setText(word.translation);
            }

            if (subtitleLabel != null) {
              if (!word.marked) {
                subtitleLabel.setText(word.word);
              } else {
                subtitleLabel.setVisibility(View.GONE);
              }
            }

            if (thumbnailImage != null) {
              int resId = 0;
              // Here ws.wordId is read as a GameType ordinal to pick the thumbnail; types with no
              // case leave resId at 0 and no image is set.
              switch (Game.GameType.values()[ws.wordId]) {
                case GAMETYPE_CHOOSE_WORD:
                  resId = R.drawable.pic_choose_words;
                  break;
                case GAMETYPE_FIND_IMAGE:
                  resId = R.drawable.pic_find_image;
                  break;
                case GAMETYPE_LISTEN_CHOOSE:
                  resId = R.drawable.pic_listen_choose;
                  break;
                case GAMETYPE_LISTEN_WRITE:
                  resId = R.drawable.pic_listen_write;
                  break;
                case GAMETYPE_MATCH_WORDS:
                  resId = R.drawable.pic_match_words;
                  break;
                case GAMETYPE_VOCABULARY:
                  resId = R.drawable.pic_vocabulary;
                  break;
                case GAMETYPE_WRITE_WORD:
                  resId = R.drawable.pic_write_words;
                  break;

              }
              if (resId != 0) {
                // Decoded at a tenth of the screen size to save memory, e.g. a 1080x1920 screen
                // gives a 108x192 target.
                Point size = AndroidUtils.getScreenSize(this);
                size.x /= 10;
                size.y /= 10;
                thumbnailImage.setImageBitmap(BitmapUtils.decodeSampledBitmap(this, resId, size, true));
              }
            }
          }
        }
      }
      if (getSupportActionBar() != null) {
        // Empty strings leave the action bar's current title and subtitle untouched.
        if (!title.isEmpty()) {
          getSupportActionBar().setTitle(title);
        }

        if (!subtitle.isEmpty()) {
          getSupportActionBar().setSubtitle(subtitle);
        }
      }
    } else {
      setResult(Activity.RESULT_CANCELED);
      this.finish();
      AndroidUtils.overrideTransitionBack(this);
    }
  }

  /**
   * Needs a current game, since page is dereferenced without a check. Fewer than 4 words ends the
   * activity with result code 9 and the data source id in "scID", for example a set of 3 words.
   */
  private boolean checkGameValid() {
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (4 > page.getWordCount()) {
      Intent intent = new Intent();
      intent.putExtra("scID", page.dataSource.wordId);
      setResult(9, intent);
      finish();
      AndroidUtils.overrideTransitionBack(this);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Does nothing while tutorialShown is set. The paused check keeps the overlay animation from
   * running again when the activity is rebuilt in the paused state; the overlays are then made
   * visible directly.
   */
  private void pauseGame() {
    if (!this.tutorialShown) {
      if (reportMenuItem != null) {
        reportMenuItem.setVisible(false);
      }
      if (hintButton != null) {
        hintButton.setVisibility(View.INVISIBLE);
      }

      bottomPanel.setVisibility(View.INVISIBLE);
      transitionView.setVisibility(View.VISIBLE);
      resultView.setVisibility(View.VISIBLE);
      if (!paused) {
        animateIntoGame(pauseView, pauseViewAlt, closeView, true);
      }

      updateHintIcon(false);
      paused = true;
      AndroidUtils.setViewEnabled(viewPager, false);
      if (timer != null) {
        timer.stopTimer();
      }
    }
  }

  @SuppressLint("NewApi")
  private TransitionDrawable createTransitionDrawable() {
    ColorDrawable[] array = {new ColorDrawable(getResources().getColor(android.R.color.transparent)),
        new ColorDrawable(getResources().getColor(R.color.light_blue_transparent))};
    TransitionDrawable result = new TransitionDrawable(array);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      transitionView.setBackground(result);
    } else {
      transitionView.setBackgroundDrawable(result);
    }
    return result;
  }

  /**
   * Undoes whichever overlay is up, or just hides the transition view when neither was. The pager
   * index is put back only if it was remembered as above 0 and the pager sits at 0 or below, which
   * happens after a rebuild.
   */
  private void resumeGame() {
    if (paused) {
      animateOutToGame(pauseView, pauseViewAlt, closeView);
    } else if (ended) {
      animateOutToGame(endView, endViewAlt, closeView);
    } else {
      transitionView.setVisibility(View.GONE);
    }
    AndroidUtils.setViewEnabled(viewPager, true);
    paused = false;
    ended = false;
    if (pagePosition > 0 && viewPager.getCurrentItem() <= 0) {
      viewPager.setCurrentItem(pagePosition);
    }

    if (reportMenuItem != null) {
      reportMenuItem.setVisible(true);
    }
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    // The hint button only belongs to vocabulary games.
    if (hintButton != null && page != null && page.getGameType() == Game.GameType.GAMETYPE_VOCABULARY) {
      hintButton.setVisibility(View.VISIBLE);
    }
    if (timer != null) {
      // Play time starts counting again from now.
      timer.startTime = System.currentTimeMillis();
    }
  }

  /**
   * Fills the results overlay from the page's state. The rating is hits scaled into thirds of
   * 1000, rounded and clamped to 1..3: 500 hits give round(1.5) = 2, and 0 hits give 1. That
   * rating indexes titles, so one of its last three strings is shown.
   */
  private void showEndScreen() {
    updateHintIcon(false);
    if (reportMenuItem != null) {
      reportMenuItem.setVisible(false);
    }
    if (hintButton != null) {
      hintButton.setVisibility(View.INVISIBLE);
    }

    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    int unlockedLevel = AndroidUtils.getUnlockedLevel();
    GamePager.PageState s = page.state;
    TextView titleLabel = (TextView) findViewById(R.id.end_title_label);
    TextView topLabel = (TextView) findViewById(R.id.hits_count_label);
    TextView bottomLabel = (TextView) findViewById(R.id.miss_count_label);
    TextView topHint = (TextView) findViewById(R.id.hits_count_str_label);
    TextView bottomHint = (TextView) findViewById(R.id.miss_count_str_label);
    int rating = Math.max(1, Math.min(3, (int) Math.round(s.hits * 3.0 / 1000.0)));
    int[] titles = {R.string.endre_excellent, R.string.endre_excellent_pt1, R.string
        .endre_excellent_pt2, R.string.endre_excellent_pt3};
    titleLabel.setText(getResources().getString(titles[rating]));
    if (s.hits > 0) {
      topLabel.setText(GameActivity.formatCount(s.hits));
      // The lower label shows the larger of score and hits, so it never shows less than the hit
      // count.
      bottomLabel.setText(GameActivity.formatCount(Math.max(s.score, s.hits)));
    } else {
      topLabel.setVisibility(View.INVISIBLE);
      bottomLabel.setVisibility(View.INVISIBLE);
      topHint.setVisibility(View.INVISIBLE);
      bottomHint.setVisibility(View.INVISIBLE);
    }
    // Compound ids are passed as a negative rating, which selects the plain star set in
    // setStarRating and hides the best score.
    if (Word.WordListUtils.isCompoundId(page.gameType)) {
      bottomLabel.setVisibility(View.INVISIBLE);
      bottomHint.setVisibility(View.INVISIBLE);
      setStarRating(-rating, unlockedLevel);
    } else {
      setStarRating(rating, unlockedLevel);
    }
    // Input is blocked on the page as well as the pager, so the finished game cannot be touched
    // under the overlay.
    resultView.setVisibility(View.INVISIBLE);
    bottomPanel.setVisibility(View.VISIBLE);
    transitionView.setVisibility(View.VISIBLE);
    AndroidUtils.setViewEnabled(viewPager, false);
    page.setInputBlocked(true);
    if (!ended) {
      animateIntoGame(endView, endViewAlt, closeView, false);
    }

    ended = true;
    // Play time and counts are only added when a timer is set. In onCreate the timer is assigned
    // after setupViews, so a game rebuilt in the ended state is not counted a second time.
    if (timer != null) {
      StatisticsManager.GameStats timerCpy = timer;
      int wordCount = page.getWordCount();
      timerCpy.stopTimer();
      // The active period is moved into the total and reset, so the next game starts counting from
      // zero.
      timerCpy.totalTime += timerCpy.activeTime;
      timerCpy.activeTime = 0L;
      timerCpy.totalGames++;
      timerCpy.totalWords += wordCount;
      timerCpy.saveTotalTime();
      timerCpy.saveTotalGames();
      timerCpy.saveTotalWords();
    }
  }

  /**
   * Replays the saved state first (pause, end or play) using views already found in onCreate; the
   * hint button is only found afterwards, so the final check hides it for the paused and ended
   * states.
   */
  private void setupViews() {
    if (paused) {
      pauseGame();
    } else if (ended) {
      showEndScreen();
    } else {
      resumeGame();
    }
    progressBar = (GProgressBar) findViewById(R.id.game_progress_bar);
    backgroundImage = (ImageView) findViewById(R.id.bkg_image);
    findViewById(R.id.end_title_label);
    findViewById(R.id.miss_count_label);
    findViewById(R.id.hits_count_label);
    tutorialView = findViewById(R.id.tutorial_root);
    if (tutorialVisible) {
      tutorialView.setVisibility(View.VISIBLE);
    }
    // Tags: 1 repeats the game, 2 closes it, 4 moves on to the next one, 5 resumes and 6 toggles
    // the hint. The settings and second close buttons share tag 2. The second tag on three buttons
    // is a tutorial view marker stored under the tutorial root id.
    findAndBindButton(R.id.settings_button, 2);
    findAndBindButton(R.id.close_button, 1);
    findAndBindButton(R.id.next_button, 4).setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_NEXT_GAME);
    findAndBindButton(R.id.play_button, 5).setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_PLAY);
    (findAndBindButton(R.id.hint_button, 6)).setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_AUTO_PLAY);
    findAndBindButton(R.id.close1_button, 2);
    Point scaledSize = AndroidUtils.getScreenSize(this);
    scaledSize.x /= 10;
    scaledSize.y /= 10;
    // The background is decoded at a tenth of screen size to limit memory.
    backgroundImage.setImageBitmap(BitmapUtils.decodeSampledBitmap(this, R.drawable.bkg_simple_2, scaledSize, true));
    AppGlobal.getInstance().adManager.requestBanner(this);
    AppGlobal.getInstance().adManager.startAdProvider(getApplicationContext());
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    hintButton = (ImageButton) findViewById(R.id.hint_button);
    if (page != null) {
      if (page.getGameType() != Game.GameType.GAMETYPE_VOCABULARY) {
        hintButton.setVisibility(View.GONE);
      } else {
        AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_GAME, TutorialManager.ViewTag.VT_AUTO_PLAY);
      }
      // A page that reports itself paused is shown with the hint on (state 1), so the icon matches
      // the page after a rebuild.
      if (page.paused) {
        hintState = 1;
        hintButton.setImageResource(R.drawable.hint_icon);
      } else {
        hintState = 0;
        hintButton.setImageResource(R.drawable.brightness_off);
      }
    } else {
      hintState = 0;
    }
    if (paused || ended) {
      hintButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Returns true only when the course, its word store and the current game are all loaded. With no
   * course or no word store it resets progress and starts PhaseOneLSActivity with request 3, whose
   * result rebuilds the game in onActivityResult. A word store that is still loading only returns
   * false.
   */
  private boolean ensureGameData() {
    boolean success = true;
    Course course = AppGlobal.getInstance().gameSettings.dataManager;
    if (course == null || course.wordStore == null) {
      pagePosition = 0;
      progressValue = 0;
      success = false;
      reloadPending = true;
      startActivityForResult(new Intent(this, PhaseOneLSActivity.class), 3);
    } else if (!course.wordStore.loaded) {
      success = false;
    } else {
      GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
      if (page == null || !page.game.loaded) {
        success = false;
        reloadPending = true;
      }
    }
    return success;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cases that return bypass the check at the end of the method; cases that break finish the
    // activity when the result is not RESULT_OK.
    switch (requestCode) {
      case 7:
        // Request 7 only clears tutorialShown, which lets pauseGame run again.
        tutorialShown = false;
        return;
      case 15:
        // Request 15 is the store opened from the banner placeholder; returning here keeps the
        // game open whatever the store returned.
        return;
      // Request 1 is the GameLSActivity started below. Views are built only now, because onCreate
      // returned early; checkGameValid may finish the activity instead.
      case 1:
        reloadPending = false;
        if (!checkGameValid()) {
          return;
        }
        if (AppGlobal.getInstance().gameSettings.dataManager != null) {
          wordList = AppGlobal.getInstance().gameSettings.dataManager.wordStore.getWords(0, 3, true);
        }
        setupViews();
        showActiveGame();
        break;
      // Request 18 carries speech results under the standard recognizer extra and is only used
      // when page 0 is a phoneme game. upInit is true for the first recognition at the current
      // position; the count is then set to 1, and the update is posted 50 ms later.
      case 18:
        if (resultCode == Activity.RESULT_OK && data != null) {
          ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
          GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
          if (page != null) {
            GameFragment fragment = page.getPage(0);
            if (fragment instanceof PhonemeGameFragment) {
              PhonemeGameFragment game = (PhonemeGameFragment) fragment;
              game.canRecognize = true;

              WordPageFragment page1 = game.getFragmentAt(game.getCurrentPosition());
              if (page1 instanceof WordPageFragment) {
                int pos = game.getCurrentPosition();
                boolean upInit = game.repeatCounts.get(pos) == 0;
                game.repeatCounts.set(pos, 1);
                (new Handler()).postDelayed(new DeferredFragmentUpdate(game, page1, matches, upInit), 50L);
              }
            }
          }
          return;
        }
        // A cancel is silent; any other failed result shows the no-speech message.
        if (resultCode != Activity.RESULT_CANCELED) {
          onShowDialogMessage(MessageDialogFragment.MessageDialogType.TYPE_CONFIRM, getString(R.string.no_speech_recognized),
              getString(R.string.learning_service_stopped));
        }
        return;
      default:
        break;
      // Requests 3 and 2 rebuild the game: the original intent's type, store and course ids, plus
      // the seed and weights saved in onSaveInstanceState, go to GameLSActivity with startGame
      // false, and its answer arrives as request 1.
      case 3:
      case 2:
        reloadPending = true;
        Game.GameType gameType = Game.GameType.values()[getIntent().getIntExtra("gType", Game.GameType.GAMETYPE_INVALID.ordinal())];
        int storeId = getIntent().getIntExtra("scID", -1);
        int courseId = getIntent().getIntExtra("cID", -1);
        Intent intent = new Intent(this, GameLSActivity.class);
        intent.putExtra("gType", gameType.ordinal());
        intent.putExtra("scID", storeId);
        intent.putExtra("cID", courseId);
        intent.putExtra("startGame", false);
        intent.putExtra("randSeed", randomSeed);
        intent.putExtra("weights", weights);
        startActivityForResult(intent, 1);
        break;
    }

    // Runs after the launch above too, so a non-OK result for request 3 or 2 starts the loader and
    // then finishes this activity.
    if (resultCode != Activity.RESULT_OK) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      AndroidUtils.overrideTransitionBack(this);
    }
  }

  /**
   * Back works in steps: it first advances a visible tutorial, then pauses a running game, and
   * only leaves from the pause or end overlay, with RESULT_OK only when the game had ended.
   */
  @Override
  public void onBackPressed() {
    if (tutorialVisible) {
      AppGlobal.getInstance().crashReporter.advance();
    } else if (!paused && !ended) {
      pauseGame();
    } else {
      AppGlobal.getInstance().gameSettings.stopGame();
      if (ended) {
        setResult(RESULT_OK);

        Analytics.logUserAction(Analytics.ActionId.GAME_BACK, "");
      } else {
        Analytics.logUserAction(Analytics.ActionId.GAME_CANCEL, "");
      }
      if (closeView != null) {
        closeView.setVisibility(View.INVISIBLE);
      }
      AppGlobal.getInstance().adManager.removeBanner(this);
      super.onBackPressed();
      AndroidUtils.overrideTransitionBack(this);
    }
  }

  /**
   * When an ad is available and the user has neither the update flag nor ad-free days left, a
   * smart banner is shown with a request built once and reused on the manager. The placeholder
   * container is hidden whenever an ad is available. Otherwise the placeholder is shown and opens
   * the store on tap.
   */
  @Override
  public void onBannerAdAvailable(boolean available) {
    View bannerContainer = findViewById(R.id.rootContainer);
    if (available) {
      BannerAdManager adManager = AppGlobal.getInstance().adManager;
      if (!AppGlobal.getInstance().preferences.isUpdateFlag() && !(AppGlobal.getInstance().preferences.getAdFreeDaysLeft() > 0)) {
        AdSize adSize = AdSize.SMART_BANNER;
        int width = getResources().getDimensionPixelSize(R.dimen.ad_banner_width);
        int height = getResources().getDimensionPixelSize(R.dimen.ad_banner_height);
        if (adManager.adRequest == null) {
          adManager.adRequest = new AdRequest.Builder().build();
        }
        adManager.showBanner(1, R.id.googleAd, this, "ca-app-pub-0000000000000000/0000000000", adSize, width,
            height, adManager.adRequest);
      }
      bannerContainer.setVisibility(View.INVISIBLE);
    } else {
      BannerAdManager.showAdPlaceholder(this, true, (ImageView) findViewById(R.id.ad_icon), (TextView) findViewById(R.id.ad_message));

      bannerContainer.setOnClickListener(new View.OnClickListener() {
        public final void onClick(View v) {
          Intent intent = new Intent(GameActivity.this, StoreActivity.class);
          intent.putExtra("pSource", Game.PlacementType.BANNER.ordinal());
          startActivityForResult(intent, 15);
        }
      });
      bannerContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBeforeGameOver() {
    AppGlobal.getInstance();
  }

  /**
   * The view tags are set in findAndBindButton; tag 3 toggles sound, but no button in this class
   * is bound to it.
   */
  public void onButtonClick(View view) {
    switch ((int) view.getTag()) {
      case 3:
        boolean vEnabled = !AppGlobal.getInstance().preferences.isSoundOn();
        AppGlobal.getInstance().preferences.setSound(vEnabled);
        break;

      // Result codes: 3 means another game follows, 4 another question, RESULT_OK means the
      // session is done and is stopped here.
      case 4:
        if (AppGlobal.getInstance().gameSettings.hasNextGame()) {
          setResult(3);
        } else if (AppGlobal.getInstance().gameSettings.hasNextQuestion()) {
          setResult(4);
        } else {
          setResult(RESULT_OK);
          AppGlobal.getInstance().gameSettings.stopGame();
        }

        GameSession gs = AppGlobal.getInstance().gameSettings;
        int index = gs.questionIndex;
        if (gs.hasNextGame()) {
          // Steps to the next slot in the game type order, e.g. questionIndex 2 and TYPE_ORDER
          // entry 3 give 6 modulo the number of types. If that slot holds GAMETYPE_INVALID, it
          // falls back to the same sum without the +1.
          index = (index + 1 + Game.TYPE_ORDER[gs.gameType.ordinal()]) % Game.GameType.values().length;
          if (Game.GameType.values()[index] == Game.GameType.GAMETYPE_INVALID) {
            index = (Game.TYPE_ORDER[gs.gameType.ordinal()] + gs.questionIndex) % Game.GameType.values().length;
          }
          Game.GameType gameType = Game.GameType.values()[Game.TYPE_ORDER[index]];
          Word nextWord = gs.getCurrentItem();
          if (nextWord != null) {
            GameSession.recordGameResult(gs.unitId, nextWord.wordId, gameType);
          }
        } else {
          Game.GameType gameType = Game.GameType.GAMETYPE_VOCABULARY;
          // For vocabulary sessions the next word is found by locating levelId in the unit's level
          // list and stepping itemIndex + 1 ahead with wrap-around: position 4 of 5 words with
          // itemIndex 0 gives (4 + 1) % 5 = 0. If levelId is not in the list, nothing is recorded.
          int offset = gs.itemIndex + 1;
          if (gs.hasNextQuestion()) {
            int unitId = gs.unitId;
            int levelId = gs.levelId;
            List<Word> levelWords = gs.dataManager.wordStore.getWords(unitId, 2, true);
            int position = 0;
            while (position < levelWords.size() && levelWords.get(position).wordId != levelId) {
              ++position;
            }

            Word nextWord;
            if (position == levelWords.size()) {
              nextWord = null;
            } else {
              nextWord = levelWords.get((position + offset) % levelWords.size());
            }
            if (nextWord != null) {
              GameSession.recordGameResult(gs.unitId, nextWord.wordId, gameType);
            }
          }
        }

        AppGlobal.getInstance().cacheManager.clear();
        Analytics.logUserAction(Analytics.ActionId.GAME_NEXT, "");
        AppGlobal.getInstance().adManager.removeBanner(this);
        finish();
        AndroidUtils.overrideTransitionBack(this);
        break;
      case 5:
        resumeGame();
        break;
      // Repeats the same game in place: progress goes back to zero, the game data is reloaded, the
      // page state is rebuilt and input is unblocked.
      case 1:
        GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
        if (page == null) {
          setResult(Activity.RESULT_CANCELED);
          finish();
          AndroidUtils.overrideTransitionBack(this);
        } else {
          pagePosition = 0;
          onGameProgress(0, progressMax);
          page.onPause();
          AppGlobal.getInstance().cacheManager.clear();
          page.game.reload();
          page.state = new GamePager.PageState(page.game);
          page.setInputBlocked(false);
          ViewPager pager = page.getPager();
          if (pager != null) {
            // Removing the views and setting the adapter to null, then setting it back, forces the
            // pager to rebuild every page fragment. The page is then told that page 0 is selected,
            // since setCurrentItem alone may not report an unchanged index.
            PagerAdapter adapter = pager.getAdapter();
            pager.removeAllViews();
            pager.setAdapter(null);
            adapter.notifyDataSetChanged();
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0, false);
            page.onPageSelected(0);
          }
          updateHintIcon(false);
          resumeGame();
          if (timer != null) {
            StatisticsManager.GameStats timerCpy = timer;
            page.getGameType();
            // The repeated game's play time counts from here (0 would stop the clock).
            timerCpy.startTime = System.currentTimeMillis();
          }
        }

        Analytics.logUserAction(Analytics.ActionId.GAME_REPEAT, "");
        break;
      case 2:
        Analytics.logUserAction(ended ? Analytics.ActionId.GAME_BACK : Analytics.ActionId.GAME_CANCEL, "");
        setResult(ended ? RESULT_OK : RESULT_CANCELED);
        AppGlobal.getInstance().gameSettings.stopGame();
        if (closeView != null) {
          closeView.setVisibility(View.INVISIBLE);
        }
        AppGlobal.getInstance().adManager.removeBanner(this);
        finish();
        AndroidUtils.overrideTransitionBack(this);
        break;
      // Hint
      case 6:
        if (hintState == 0) {
          GamePager<?> page_ = AppGlobal.getInstance().gameSettings.currentGame;
          if (page_ != null) {
            page_.onResume();
          }

          int prevState = hintState;
          int tmp = 1;
          hintState = tmp;
          if (hintButton != null) {
            if (prevState != tmp) {
              hintButton.setImageResource(R.drawable.brightness_end);
              ((AnimationDrawable) hintButton.getDrawable()).start();
            } else {
              hintButton.setImageResource(R.drawable.hint_icon);
            }
          }
        } else {
          updateHintIcon(true);
        }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The locale is applied before the layout is inflated, so its strings resolve in the app
    // language.
    AndroidUtils.applyLocale(this);

    setContentView(R.layout.activity_game2);
    viewPager = (UserViewPager) findViewById(R.id.vp);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    buttonListener = new ClickHandler(this);
    // -1 marks that no pager index is remembered yet.
    pagePosition = -1;
    transitionView = findViewById(R.id.offer_app);
    bottomPanel = findViewById(R.id.game_end_view);
    resultView = findViewById(R.id.game_results_view);
    pauseView = findViewById(R.id.background_view);
    closeView = findViewById(R.id.close_view);
    // Aliases: pause and end both animate the background view; the pause target is the results
    // view and the end target is the bottom panel.
    pauseViewAlt = resultView;
    endView = pauseView;
    endViewAlt = bottomPanel;
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    supportInvalidateOptionsMenu();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().show();
    }
    if (savedInstanceState != null) {
      paused = savedInstanceState.getBoolean("siPause");
      ended = savedInstanceState.getBoolean("siEnd");
      progressValue = savedInstanceState.getInt("siPBPos");
      progressMax = savedInstanceState.getInt("siPBSize");
      pagePosition = savedInstanceState.getInt("siVPPos");
      tutorialShown = savedInstanceState.getBoolean("siTutorial");
      tutorialVisible = savedInstanceState.getBoolean("siTV", false);
      randomSeed = savedInstanceState.getInt("siRandSeed");
      weights = savedInstanceState.getIntArray("siWeights");
      reloadPending = savedInstanceState.getBoolean("siReload");
      pendingTutorial = savedInstanceState.getBoolean("siRS", false);
      // With no game data, setup stops here with reloadPending set; onActivityResult completes it
      // once the loader returns.
      if (reloadPending || !ensureGameData()) {
        reloadPending = true;
        return;
      }
    } else {
      paused = false;
      ended = false;
      randomSeed = -1;
      tutorialShown = false;
      weights = null;
      tutorialVisible = false;
      if (reloadPending || !ensureGameData()) {
        reloadPending = true;
        return;
      }
      progressValue = 0;
      // A fresh game starts with the bar empty and sized to the game's item count.
      progressMax = AppGlobal.getInstance().gameSettings.currentGame.game.getCount();
      pendingTutorial = false;
    }
    if (checkGameValid()) {
      reloadPending = false;
      Course cwt = AppGlobal.getInstance().gameSettings.dataManager;
      if (cwt != null) {
        wordList = cwt.wordStore.getWords(0, 3, true);
        setupViews();
        GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
        if (page != null) {
          page.addListener(this);
          // Compound ids count as review games and use the separate review statistics.
          if (Word.WordListUtils.isCompoundId(page.gameType)) {
            timer = AppGlobal.getInstance().trackingManager.reviewGameStats;
          } else {
            timer = AppGlobal.getInstance().trackingManager.defaultGameStats;
          }
          if (timer != null) {
            StatisticsManager.GameStats timerCpy = timer;
            page.getGameType();
            // onResume runs next and sets the real start time.
            timerCpy.startTime = 0L;
          }
        }
      } else {
        Analytics.logException(new RuntimeException("cwt is null"), false);
        setResult(Activity.RESULT_CANCELED);
        finish();
        AndroidUtils.overrideTransitionBack(this);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Game.GameType type = Game.GameType.GAMETYPE_INVALID;
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (page != null) {
      type = page.getGameType();
    }

    // The report item is kept so pause and end can hide it. The vocabulary report item is shown
    // disabled in vocabulary games and hidden in all others.
    getMenuInflater().inflate(R.menu.menu_game, menu);
    reportMenuItem = menu.findItem(R.id.action_report_word);
    MenuItem vocabularyReportItem = menu.findItem(R.id.action_vocabulary_report_word);
    if (vocabularyReportItem != null) {
      if (type == Game.GameType.GAMETYPE_VOCABULARY) {
        vocabularyReportItem.setEnabled(false);
      } else {
        vocabularyReportItem.setVisible(false);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (page != null) {
      // Only the first weak reference to this activity is removed from the page's listeners, so
      // the page no longer calls back into a destroyed activity.
      for (int i = 0; i < page.listeners.size(); ++i) {
        if (((WeakReference) page.listeners.get(i)).get() == this) {
          page.listeners.remove(i);
          break;
        }
      }
    }
    if (buttonListener != null) {
      // Clearing the handler's reference makes any late click a no-op.
      buttonListener.activityRef = null;
      buttonListener = null;
    }
    if (backgroundImage != null) {
      backgroundImage.setImageBitmap(null);
      backgroundImage = null;
    }
    if (thumbnailImage != null) {
      thumbnailImage.setImageBitmap(null);
      thumbnailImage = null;
    }
    viewPager = null;
    System.gc();
  }

  @Override
  public void onGameOver() {
    showEndScreen();
  }

  @Override
  public void onGameProgress(int progress, int total) {
    // Values are only stored once the progress bar exists, so calls made before setupViews change
    // nothing.
    if (progressBar != null) {
      progressBar.setMax(total);
      progressBar.setProgress(progress);
      progressValue = progress;
      progressMax = total;
    }
  }

  @Override
  public void onMessageDialogResult(int resId) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // The toolbar's up arrow goes through the same step-by-step back handling.
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_report_word:
        Word w = null;
        GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
        if (page != null) {
          w = page.game.getCurrentItem();
        }
        if (w != null) {
          // Reports the page's current item; nothing opens when there is none.
          ReportWordDialogFragment.show(this, w.wordId, w.translation, w.word, w.tag);
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onPause() {
    // While reloading, the pager may have no adapter, so the index and the ad are left alone.
    if (!reloadPending) {
      pagePosition = viewPager.getCurrentItem();
      AppGlobal.getInstance().adManager.pauseAdView(1);
    }

    if (timer != null) {
      timer.stopTimer();
    }
    if (tutorialView != null) {
      // Saved here so a rebuilt activity reopens the tutorial if it was on screen.
      tutorialVisible = tutorialView.getVisibility() == View.VISIBLE;
    }
    super.onPause();
  }

  @Override
  public void onReportWordDialogResult(boolean success) {
    AndroidUtils.showToast(this, getString(success ? R.string.words_reported_successful : R.string.words_reported_error));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Puts the saved progress back on the bar and restarts the play clock.
    if (!reloadPending) {
      onGameProgress(progressValue, progressMax);
      AppGlobal.getInstance().adManager.resumeAdView(1);
      if (timer != null) {
        timer.startTime = System.currentTimeMillis();
      }
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    if (!reloadPending) {
      // The saved index is applied only if the adapter already has that many pages; exceptions
      // from the pager are ignored.
      if (pagePosition > 0 && viewPager != null) {
        try {
          if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > pagePosition) {
            viewPager.setCurrentItem(pagePosition, false);
          }
        } catch (Exception e) {
        }
      }
      GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
      GameFragment page1 = null;
      if (page != null) {
        page1 = page.getPage(viewPager.getCurrentItem());
      }
      if (page1 != null) {
        try {
          // State loss is allowed because this can run after the activity's state has been saved.
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.show(page1);
          transaction.commitAllowingStateLoss();
        } catch (Exception e) {

        }
      } else {
        Log.w("GA", "onResumeFramgents >> null fragment found at position " + viewPager.getCurrentItem());
      }
      // After 500 ms the page held by the current game is told again which page is selected, by
      // which time its fragment has been attached; it is skipped when that fragment is still
      // missing.
      new Handler().postDelayed(new Runnable() {
        public final void run() {
          GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
          if (page != null && page.pager != null && page.pager.get() != null) {
            UserViewPager pager2 = page.pager.get();
            int page2 = pager2.getCurrentItem();
            if (page.getPage(page2) != null) {
              page.onPageSelected(page2);
            }
          }
        }
      }, 500);
      AndroidUtils.showDelayed(this, TutorialManager.ScreenType.AT_GAME, this, !tutorialVisible);
      // While a tutorial step is pending, game input stays blocked until onTutorialFinished.
      if (AppGlobal.getInstance().crashReporter.hasPendingStep(TutorialManager.ScreenType.AT_GAME) && page != null) {
        page.setInputBlocked(true);
        pendingTutorial = true;
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // A negative pager index falls back to the remembered one.
    int pagePosition = viewPager.getCurrentItem();
    if (pagePosition < 0) {
      pagePosition = this.pagePosition;
    }
    state.putBoolean("siPause", paused);
    state.putBoolean("siEnd", ended);
    state.putInt("siPBPos", progressValue);
    state.putInt("siPBSize", progressMax);
    state.putInt("siVPPos", pagePosition);
    state.putBoolean("siReload", reloadPending);
    state.putBoolean("siTutorial", tutorialShown);
    state.putBoolean("siTV", tutorialVisible);
    state.putBoolean("siRS", pendingTutorial);
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    int randomSeed = this.randomSeed;
    int[] weights = this.weights;
    if (page != null) {
      // The seed comes from the running session's config when there is one, otherwise -1. The
      // page's selected ids are stored as weights and passed back to GameLSActivity on rebuild.
      if (page.game != null && page.game.session != null) {
        randomSeed = page.game.session.config.seed;
      } else {
        randomSeed = -1;
      }
      List pageSelectedIds = page.getSelectedIds();
      if (pageSelectedIds != null) {
        weights = new int[pageSelectedIds.size()];
        for (int i = 0; i < pageSelectedIds.size(); ++i) {
          weights[i] = (Integer) pageSelectedIds.get(i);
        }
      }
    }
    state.putInt("siRandSeed", randomSeed);
    // Weights are left out when unknown, so onCreate reads them back as null.
    if (weights != null) {
      state.putIntArray("siWeights", weights);
    }
  }

  @Override
  public void onShowDialogMessage(int messageType, String title, String text) {
    MessageDialogFragment.show(this, messageType, title, text, -1);
  }

  @Override
  protected void onStart() {
    try {
      // Failures while starting are logged rather than thrown; the activity closes unless a
      // rebuild is already under way.
      super.onStart();
    } catch (Exception e) {
      Analytics.logException(e, false);
      if (!reloadPending) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        AndroidUtils.overrideTransitionBack(this);
      }
    }
    Analytics.trackScreen(this);
    if (!reloadPending) {
      showActiveGame();
    }
    if (AppGlobal.getInstance().crashReporter.hasPendingStep(TutorialManager.ScreenType.AT_GAME)) {
      // The whole screen stops taking touches while a tutorial step is pending; the tutorial
      // callbacks turn touch back on.
      AndroidUtils.setTouchable(this, false);
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.initTracker();
    if (timer != null) {
      timer.stopTimer();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Multi-touch gestures, and any touch while the pager is disabled, are consumed without
    // default handling.
    return event.getPointerCount() <= 1 && (viewPager == null || viewPager.isEnabled()) ? super.onTouchEvent(event) : true;
  }

  @Override
  public void onTutorialFinished() {
    // Unblocks input only if onResumeFragments blocked it, then binds the game session to the
    // fragment on the current page.
    AndroidUtils.setTouchable(this, true);
    tutorialVisible = false;
    GamePager<?> page = AppGlobal.getInstance().gameSettings.currentGame;
    if (page != null && pendingTutorial) {
      pendingTutorial = false;
      page.setInputBlocked(false);
      GameFragment fragment = page.getPage(page.currentPage);
      if (fragment == null || page.game == null) {
        return;
      }

      page.game.bindSession(fragment);
    }
  }

  @Override
  public void onTutorialVisibilityChanged(boolean tutorialVisibile) {
    AndroidUtils.setTouchable(this, true);
    tutorialVisible = tutorialVisibile;
  }

  /**
   * A weak reference lets views hold this listener without keeping a destroyed activity alive;
   * onDestroy also clears it.
   */
  final static class ClickHandler implements View.OnClickListener {
    WeakReference<GameActivity> activityRef;

    public ClickHandler(GameActivity activity) {
      activityRef = new WeakReference<GameActivity>(activity);
    }

    @Override
    public final void onClick(View view) {
      if (activityRef != null && activityRef.get() != null) {
        activityRef.get().onButtonClick(view);
      }

    }
  }
}
