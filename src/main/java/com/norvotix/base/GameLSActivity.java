/*
 * Acts as a launcher between game screens. On each resume, runGame builds a game from the shared
 * GameSession, either advancing it or starting fresh from the intent extras, and starts it.
 * Results that come back under request code 4 set the flags that decide what the next runGame
 * does, and any result that clears active is passed straight back to the caller. When the intent
 * asks for loading, a looping animation shows and the game starts after a one-second delay. As a
 * GamePager.LoadingHost it opens GameActivity once data loading finishes, or shows an error dialog
 * that ends the screen with result 2.
 */
package com.norvotix.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.Course;
import unnamed.Game;
import unnamed.GamePager;
import unnamed.GameSession;
import unnamed.MessageDialogFragment;
import unnamed.Word;

public class GameLSActivity extends FragmentActivity implements GamePager.LoadingHost, MessageDialogFragment.IMDResultHandler {
    private View headerView;
    private View loadingContainer;
    private ImageView loadingImage;
    /**
     * While true, each resume builds and starts another game; results that end the screen clear
     * it.
     */
    private boolean active;
    /**
     * Makes runGame advance the session instead of restarting from the intent extras.
     */
    private boolean continueSession;
    /**
     * Makes runGame rewind to the vocabulary game of the current word.
     */
    private boolean resetToVocabulary;
    private boolean finishing;
    /**
     * Copied from the "loading" extra; decides whether the header and animation show and whether
     * runGame waits one second.
     */
    private boolean loading;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 4, used when GameActivity is launched, is handled here; other codes go
        // to super.
        if(requestCode == 4) {
            // Each result starts from active. The OK, canceled and 9 codes clear it, while 3, 4
            // and 5 keep the screen alive so the next resume starts another game.
            active = true;

            switch(resultCode) {
                case Activity.RESULT_OK:
                    active = false;
                    break;

                case Activity.RESULT_CANCELED:
                    active = false;
                    break;

                case 3:
                    // continue with the next game
                    if(AppGlobal.getInstance().gameSettings.hasNextGame()) {
                        // continueSession is set here and cleared in onCreate or by a reset
                        // request, so otherwise it stays true for later results.
                        continueSession = true;
                    }
                    break;

                // If there is no next game or question, continueSession keeps its earlier value;
                // with no flag set, the next runGame starts over from the intent extras.
                case 4:
                    // continue with the next question
                    if(AppGlobal.getInstance().gameSettings.hasNextQuestion()) {
                        continueSession = true;
                    }
                    break;

                case 5:
                    // Clearing continueSession is required because runGame checks it before
                    // resetToVocabulary.
                    continueSession = false;
                    resetToVocabulary = true;
                    break;

                case 9:
                    active = false;
                    break;
            }

            if(!active) {
                finishing = true;
                // The child's result code and data go to the caller unchanged; for example,
                // RESULT_CANCELED from the game ends this screen with RESULT_CANCELED too.
                setResult(resultCode, data);
                finish();
            }
            else {
                // When the screen stays active, the return is not animated and the loading overlay
                // is hidden, since the next game starts from onResume.
                overridePendingTransition(0, 0);
                if(loading) {
                    if(loadingContainer != null) {
                        loadingContainer.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle instance) {
        super.onCreate(instance);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A screen already marked as finishing does no setup.
        if(finishing) {
            return;
        }

        Course dataManager = AppGlobal.getInstance().gameSettings.dataManager;
        // Without course data or its word store no game can be built, so the screen ends canceled
        // before any view is inflated.
        if(dataManager == null || dataManager.wordStore == null) {
            finishing = true;
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_gamels);
        AndroidUtils.applyLocale(this);

        finishing = false;
        active = true;
        continueSession = false;
        resetToVocabulary = false;
        loading = getIntent().getBooleanExtra("loading", false);
        loadingImage = null;

        headerView = findViewById(R.id.carousel_header);
        if(loading) {
            loadingImage = (ImageView) findViewById(R.id.loading_image);
            loadingContainer = findViewById(R.id.loading_container);

            // A hardware layer lets the frame animation started in onStart draw from a cached
            // layer.
            loadingImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            headerView.setVisibility(View.GONE);
        }

        // hide the image on small screens in portrait mode and when the update or uar flag is set
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_SMALL && !AndroidUtils.isLandscape(this)
                || AppGlobal.getInstance().preferences.isUpdateFlag() || AppGlobal.getInstance().preferences.isUar()) {
            findViewById(R.id.game_image_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /* ---------------------- GamePager.LoadingHost ---------------------- */
    @Override
    public void onLoadingDataException(final Exception e) {
        // The confirm dialog has id 2, and the exception's cause is appended to its message;
        // whatever the answer, onMessageDialogResult ends the screen with result 2.
        MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
                getResources().getString(R.string.general_error_title),
                getResources().getString(R.string.error_downloading_activities) + e.getCause(),
                2);

        Analytics.logException(e, true);
    }

    @Override
    public void onLoadingDataFinished() {
        // A missing "startGame" extra counts as true.
        final boolean startGame = getIntent().getBooleanExtra("startGame", true);
        if(!startGame) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            final Intent received = getIntent();
            final Intent activity = new Intent(GameLSActivity.this, GameActivity.class);
            // The game type, sub-category and category extras are copied through; absent ones
            // become the invalid type's ordinal or -1.
            activity.putExtra("gType", received.getIntExtra("gType", Game.GameType.GAMETYPE_INVALID.ordinal()));

            //set subCategoryId & categoryId
            activity.putExtra("scID", received.getIntExtra("scID",-1));
            activity.putExtra("cID", received.getIntExtra("cID",-1));

            // Request code 4 routes GameActivity's result to the handled branch of
            // onActivityResult.
            startActivityForResult(activity, 4);
            AndroidUtils.overrideTransitionForward(this);
        }
    }

    @Override
    public void onLoadingDataProgress(final int done, final int count) {
    }
    /* ---------------------- /GamePager.LoadingHost ---------------------- */

    @Override
    public void onMessageDialogResult(final int resultCode) {
        setResult(2);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onActivityResult, so the posted task sees the flags set by the last
        // game result. The handler is created on the main thread, so runGame runs there after 1000
        // ms when loading and 0 ms otherwise.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runGame();
            }

            }, loading ? 1000 : 0);
    }

    // builds the next game from the session state or the intent and starts it, finishing if none can be started
    private void runGame() {
        // A screen that is ending starts nothing; this also stops a delayed run after a result
        // that cleared active.
        if(!active) {
            return;
        }

        GamePager<?> newGame;
        if(continueSession) {
            GameSession gameSession = AppGlobal.getInstance().gameSettings;
            if(gameSession.hasNextGame()) {
                // Worked example: say the TYPE_ORDER entry for the current type is 2,
                // questionIndex moves to 3 and there are six game types; then index is (2 + 3) % 6
                // = 5.
                gameSession.questionIndex++;
                int index = (Game.TYPE_ORDER[gameSession.gameType.ordinal()] + gameSession.questionIndex) % Game.GameType.values().length;
                // If that slot holds GAMETYPE_INVALID, questionIndex is bumped once more and index
                // is recomputed; a second invalid slot is not checked.
                if(Game.GameType.values()[index] == Game.GameType.GAMETYPE_INVALID) {
                    gameSession.questionIndex++;
                    index = (Game.TYPE_ORDER[gameSession.gameType.ordinal()] + gameSession.questionIndex) % Game.GameType.values().length;
                }
                // The wrapped index is mapped through TYPE_ORDER again before the type is
                // picked.
                Game.GameType gType = Game.GameType.values()[Game.TYPE_ORDER[index]];
                Word currentItem = gameSession.getCurrentItem();
                if(currentItem != null) {
                    // The current item's word id goes where a fresh start passes the sub-category
                    // id, and -1 goes where it passes a forced word id.
                    newGame = gameSession.createGame(gType, currentItem.wordId, -1);
                    GameSession.recordGameResult(gameSession.unitId, currentItem.wordId, gType);
                }
                else {
                    newGame = null;
                }
            }
            else {
                // When the game types run out, the session rewinds to the vocabulary game of the
                // next question. It ends if there is no next question.
                gameSession.questionIndex = 0;
                gameSession.gameType = Game.GameType.GAMETYPE_VOCABULARY;
                if(gameSession.hasNextQuestion()) {
                    // itemIndex moves to the next word, so getCurrentItem returns the word that
                    // the vocabulary game is built for.
                    gameSession.itemIndex++;
                    Word currentItem = gameSession.getCurrentItem();
                    if(currentItem != null) {
                        newGame = gameSession.createGame(gameSession.gameType, currentItem.wordId, -1);
                        GameSession.recordGameResult(gameSession.unitId, currentItem.wordId, gameSession.gameType);
                    }
                    else {
                        newGame = null;
                    }
                }
                else {
                    newGame = null;
                }
            }

            if(newGame != null) {
                // Progress is logged under the level id only when the continue path produced a
                // game.
                Analytics.logProgress("uprog-scat", Integer.toString(AppGlobal.getInstance().gameSettings.levelId));
            }
        }
        else if(resetToVocabulary) {
            //move to vocabulary game
            GameSession gameSession = AppGlobal.getInstance().gameSettings;
            // Rewinds to vocabulary within the current question; itemIndex is kept.
            gameSession.questionIndex = 0;
            // gameType is left as vocabulary, so later continues compute their next types from the
            // vocabulary entry of TYPE_ORDER.
            gameSession.gameType = Game.GameType.GAMETYPE_VOCABULARY;
            Word currentItem = gameSession.getCurrentItem();
            newGame = gameSession.createGame(gameSession.gameType, currentItem.wordId, -1);
        }
        else {
            if(AppGlobal.getInstance().gameSettings.dataManager != null) {
                AppGlobal.getInstance();
            }

            // The intent's gType ordinal picks the type; a missing extra gives GAMETYPE_INVALID.
            Game.GameType gType = Game.GameType.values()[getIntent().getIntExtra("gType", Game.GameType.GAMETYPE_INVALID.ordinal())];
            int subCategoryId = getIntent().getIntExtra("scID", -1);
            int categoryId = getIntent().getIntExtra("cID", -1);
            int forcedWordId = getIntent().getIntExtra("fwID", -1);

            GameSession gameSession = AppGlobal.getInstance().gameSettings;
            // A fresh start resets the session: type, level and unit come from the extras, and
            // both indices go back to zero, so later continues count from the first word.
            gameSession.gameType = gType;
            gameSession.levelId = subCategoryId;
            gameSession.unitId = categoryId;
            gameSession.itemIndex = 0;
            gameSession.questionIndex = 0;
            newGame = gameSession.createGame(gType, subCategoryId, forcedWordId);
            // Here the category id and sub-category id are recorded, where the continue path
            // records the unit id and word id.
            GameSession.recordGameResult(categoryId, subCategoryId, gType);
        }

        boolean failed;
        if(newGame != null) {
            // randSeed goes to dataIndex, with -1 by default, and weights replace selectedIds only
            // when present.
            int randSeed = getIntent().getIntExtra("randSeed", -1);
            int[] weights = getIntent().getIntArrayExtra("weights");
            if(weights != null) {
                Integer[] boxedWeights = new Integer[weights.length];
                // The int[] is boxed element by element because Arrays.asList on a primitive array
                // would make a one-element list holding the array; for example, {3, 7} becomes [3,
                // 7].
                for(int i = 0; i < weights.length; i++) {
                    boxedWeights[i] = weights[i];
                }
                newGame.selectedIds = Arrays.asList(boxedWeights);
            }
            newGame.dataIndex = randSeed;

            Point size = AndroidUtils.getScreenSize(this);
            // A false return from start counts as failure, like no game being built. Both
            // finish with RESULT_CANCELED.
            failed = !newGame.start(this, size.x, size.y);
        }
        else {
            failed = true;
        }

        if(failed) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this);

        // The loading animation loops until the screen goes away; it only runs when the loading
        // views were looked up in onCreate.
        AnimationDrawable ad = (AnimationDrawable) AndroidUtils.getDrawable(this, R.drawable.loading_game);
        if(ad != null && loadingImage != null) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.setImageDrawable(ad);
            ad.setOneShot(false);
            ad.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.initTracker();
    }
}
