/*
 * Shows a learner's statistics in six sections (today, overall, completed, reviewed, skills,
 * targets) and fills them from the StatsData held by the global StatisticsManager, either right
 * away when it is already loaded or when the load task calls onStatsDataLoaded. Without cached
 * data every section starts invisible and bindStats reveals them one by one: it fades in the
 * section at currentSection, refills every visible section, then calls scheduleVisibleCheck. That
 * method skips to the next hidden section and, if part of it is on screen, posts another bindStats
 * one second later. A hidden section that is off screen waits until the scroll view's
 * onPreBottomReached callback repeats the check, and currentSection survives recreation under the
 * saved-state key "vlid".
 */
package com.norvotix.base;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.base.ui.components.CircularProgressBar;
import com.norvotix.base.ui.components.InteractiveScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.Analytics;
import unnamed.MessageDialogFragment;
import unnamed.StatisticsManager;

/**
 * Stats screen that reveals its six sections one at a time, top to bottom, as each scrolls into
 * view while it is being filled from StatisticsManager.
 */
public class StatsActivity extends AppCompatActivity implements StatisticsManager.StatsListener, MessageDialogFragment.IMDResultHandler
{
    /**
     * Thresholds compared against stats.masteredWordsCapped, in ascending order; entry i is paired
     * by index with milestoneLabels and milestoneIcons, so all three must hold the same 16 entries
     * in the same order.
     */
    private static final int[] MILESTONES = new int[]
            {
                    1, 5, 10,
                    50, 100, 200, 300, 400, 500,
                    1000, 1500, 2000, 3000, 4000, 5000, 6000
            };

    /**
     * Whether StatisticsManager had loaded data when onCreate ran; when false, the scroll view and
     * all six sections start hidden behind the loading view.
     */
    private boolean fromCache;
    /**
     * Holds AndroidUtils.isRtl for the scroll view; when false, onCreate zeroes the compound
     * drawable padding of the overall and reviewed labels.
     */
    private boolean isCompact;
    /**
     * Read after applyLocale; every number on screen goes through formatNumber with it, so digits
     * follow this locale.
     */
    private Locale locale;

    private InteractiveScrollView scrollView;
    private View loadingView;

    /**
     * Index 0 to 5, in screen order, of the section bindStats reveals next; scheduleVisibleCheck
     * advances it past sections already visible, onStatsDataLoaded resets it to 0 and
     * onSaveInstanceState stores it.
     */
    int currentSection;
    /**
     * Set while a delayed bindStats is posted and cleared when bindStats finishes, so repeated
     * scroll callbacks during the wait don't queue extra reveals.
     */
    private boolean scrollCheckPending;

    // today
    private View todaySection;
    private TextView todayCorrectLabel;
    private TextView todayIncorrectLabel;
    private CircularProgressBar todayProgress;
    private TextView todayButton;

    // overall
    private View overallSection;
    private TextView overallAnswersLabel;
    private TextView overallMinutesLabel;
    private TextView overallLevelsLabel;
    private TextView overallHoursLabel;
    private TextView overallButton;

    // completed
    private View completedSection;
    private TextView completedButton;
    private CircularProgressBar completedProgressA;
    private CircularProgressBar completedProgressB;
    private CircularProgressBar completedProgressC;

    // reviewed
    private View reviewedSection;
    private TextView reviewedButton;
    private TextView reviewedWordsLabel;
    private TextView reviewedCountLabel;
    private TextView reviewedTimeLabel;
    private TextView reviewedHoursLabel;

    // skills
    private View skillsSection;
    private TextView skillsButton;
    private CircularProgressBar skillBarA;
    private CircularProgressBar skillBarB;
    private CircularProgressBar skillBarC;
    private CircularProgressBar skillBarD;

    // targets
    private View targetsSection;
    private TextView targetsButton;
    /**
     * Filled in onCreate in MILESTONES order, one label per threshold.
     */
    private List<TextView> milestoneLabels;
    private List<ImageView> milestoneIcons;

    // listeners
    private View.OnClickListener tabClickListener;

    /**
     * Formats with the screen's locale rather than the default one, so digits follow that locale;
     * plain %d adds no grouping separators, e.g. 1500 prints as 1500.
     */
    private String formatNumber(int value)
    {
        return String.format(locale, "%d", value);
    }

    /**
     * Long overload for totals derived from milliseconds, such as minutes and hours.
     */
    private String formatNumber(long value)
    {
        return String.format(locale, "%d", value);
    }

    /**
     * The Handler below uses the looper of the calling thread, so the delayed bindStats runs on
     * that same thread; nothing happens while a reveal is already pending.
     */
    final void scheduleVisibleCheck()
    {
        // find the first section not shown yet and reveal it once it scrolls into view
        if (!scrollCheckPending)
        {
            View actualSection;
            // Walks forward from currentSection over sections already visible. Example: with today
            // and overall shown and currentSection 0, it stops at 2, the completed section; it
            // never goes past 5.
            while (true) {
                switch (currentSection) {
                    case 0:
                        actualSection = todaySection;
                        break;
                    case 1:
                        actualSection = overallSection;
                        break;
                    case 2:
                        actualSection = completedSection;
                        break;
                    case 3:
                        actualSection = reviewedSection;
                        break;
                    case 4:
                        actualSection = skillsSection;
                        break;
                    case 5:
                        actualSection = targetsSection;
                        break;
                    default:
                        actualSection = null;
                        break;
                }
                // Stops at the first hidden section, or at index 5 even when targets is already
                // visible, which leaves currentSection on the last section.
                if (currentSection >= 5 || actualSection != null && actualSection.getVisibility() != View.VISIBLE) {
                    break;
                }
                currentSection++;
            }

            // Nothing is scheduled when the section reached is already visible, as at index 5 once
            // targets is shown.
            if (currentSection <= 5 && actualSection != null && actualSection.getVisibility() != View.VISIBLE)
            {
                Rect scrollBounds;
                scrollBounds = new Rect();
                // The hit rect is only a starting value; getLocalVisibleRect below overwrites it
                // with the part of the section that is visible.
                scrollView.getHitRect(scrollBounds);

                // True when any part of the hidden section lies in the visible area; otherwise the
                // check ends and waits for the next onPreBottomReached call.
                if (actualSection.getLocalVisibleRect(scrollBounds))
                {
                    // Set before posting, so calls made during the one-second delay return early.
                    scrollCheckPending = true;

                    Handler h = new Handler();
                    // After 1000 ms, bindStats reveals the section at currentSection, refills the
                    // visible sections with the manager's current stats, clears the flag and
                    // checks again, so sections that are on screen appear one per second.
                    h.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            StatisticsManager trackingManager = AppGlobal.getInstance().trackingManager;
                            bindStats(trackingManager.stats);
                        }
                    }, 1000L);
                }
            }
        }
    }

    /**
     * Acts only on a view not yet visible, so repeated bindStats calls on a shown section don't
     * replay the fade; the 500 ms duration overrides whatever the fade_in resource sets.
     */
    private void showWithAnimation(View view)
    {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(StatsActivity.this, R.anim.fade_in);
            // manual speed
            animation.setDuration(500);
            view.setAnimation(animation);

            animation.start();
        }
    }

    /**
     * Reached milestones get the blue label and the success icon, the others the red label and the
     * fail icon; onCreate calls it with false for every milestone to set the starting state.
     */
    private static void setMilestoneReached(TextView label, ImageView icon, boolean reached)
    {
        label.setBackgroundResource(reached ? R.drawable.ic_stats_milestone_label_blue : R.drawable.ic_stats_milestone_label_red);
        icon.setImageResource(reached ? R.drawable.ic_stats_milestone_success : R.drawable.ic_stats_milestone_fail);
    }

    /**
     * Fills only sections that are visible, so hidden ones get their values on a later call once
     * revealed; it is also the one place that hides the loading view and clears
     * scrollCheckPending.
     */
    private void bindStats(StatisticsManager.StatsData stats)
    {
        loadingView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // Reveals at most one section per call, the one at currentSection; a value above 5 matches
        // no case.
        switch (currentSection)
        {
            case 0: showWithAnimation(todaySection); break;
            case 1: showWithAnimation(overallSection); break;
            case 2: showWithAnimation(completedSection); break;
            case 3: showWithAnimation(reviewedSection); break;
            case 4: showWithAnimation(skillsSection); break;
            case 5: showWithAnimation(targetsSection); break;
        }

        if (todaySection.getVisibility() == View.VISIBLE)
        {
            int correct = stats.sessionRightAnswers;
            int wrong = stats.sessionWrongAnswers;
            todayCorrectLabel.setText(formatNumber(correct));
            todayIncorrectLabel.setText(formatNumber(wrong));
            todayProgress.setInnerLayoutType(CircularProgressBar.LayoutType.NONE);
            // Max is the session's total answers and progress the correct ones, e.g. 7 right and 3
            // wrong gives 7 of 10.
            todayProgress.setMax(correct + wrong);
            todayProgress.setProgress(correct);
        }

        if (overallSection.getVisibility() == View.VISIBLE)
        {
            int answers = stats.correctAnswersAll + stats.wrongAnswersAll;
            long minutes = stats.avgTimePerDay;
            int levels = stats.passedLevel1 + stats.passedLevel2 + stats.passedLevel3;
            long hours = stats.defaultTotalTime;
            overallAnswersLabel.setText(formatNumber(answers));
            // Integer division floors milliseconds to whole minutes, e.g. 150000 ms shows 2.
            overallMinutesLabel.setText(formatNumber(minutes / 60000));
            overallLevelsLabel.setText(formatNumber(levels));
            // Floors to whole hours, e.g. 5400000 ms shows 1.
            overallHoursLabel.setText(formatNumber(hours / 3600000));
        }

        if (completedSection.getVisibility() == View.VISIBLE)
        {
            int completedA = stats.passedLevel1;
            int completedB = stats.passedLevel2;
            int completedC = stats.passedLevel3;
            // Replaces the NONE set on these bars in onCreate.
            completedProgressA.setInnerLayoutType(CircularProgressBar.LayoutType.FRACTION);
            // All three bars share the fixed max of 141, each with its own passed-level count as
            // progress.
            completedProgressA.setMax(141);
            completedProgressA.setProgress(completedA);
            completedProgressB.setInnerLayoutType(CircularProgressBar.LayoutType.FRACTION);
            completedProgressB.setMax(141);
            completedProgressB.setProgress(completedB);
            completedProgressC.setInnerLayoutType(CircularProgressBar.LayoutType.FRACTION);
            completedProgressC.setMax(141);
            completedProgressC.setProgress(completedC);
        }

        if (reviewedSection.getVisibility() == View.VISIBLE)
        {
            int reviewCount = stats.reviewTotalWords;
            int reviewTotal = stats.reviewTotalGames;
            // Divides the long total first, so only the minute count is narrowed to int.
            int reviewMinutes = (int) (stats.reviewTotalTime / 60000);
            long reviewHours = stats.reviewTotalTime;
            reviewedWordsLabel.setText(formatNumber(reviewCount));
            reviewedCountLabel.setText(formatNumber(reviewTotal));
            reviewedTimeLabel.setText(formatNumber(reviewMinutes));
            // The review time in milliseconds, shown as whole minutes and as whole hours.
            reviewedHoursLabel.setText(formatNumber(reviewHours / 3600000));
        }

        if (skillsSection.getVisibility() == View.VISIBLE)
        {
            int skillListenRight = stats.correctListenAnswers, skillListenWrong = stats.wrongListenAnswers;
            // No game asks for speaking, so StatisticsManager counts no speaking answers.
            int skillSpeakRight = 0, skillSpeakWrong = 0;
            int skillReadRight = stats.correctChoiceAnswers, skillReadWrong = stats.wrongChoiceAnswers;
            int skillWriteRight = stats.correctWriteAnswers, skillWriteWrong = stats.wrongWriteAnswers;

            skillBarA.setInnerLayoutType(CircularProgressBar.LayoutType.IMAGE);
            // Each skill bar's max is that skill's right plus wrong answers, and its progress the
            // right ones.
            skillBarA.setMax(skillListenRight + skillListenWrong);
            skillBarA.setProgress(skillListenRight);
            skillBarB.setInnerLayoutType(CircularProgressBar.LayoutType.IMAGE);
            // With both speaking counts fixed at 0, this bar always receives max 0 and progress 0.
            skillBarB.setMax(skillSpeakRight + skillSpeakWrong);
            skillBarB.setProgress(skillSpeakRight);
            skillBarC.setInnerLayoutType(CircularProgressBar.LayoutType.IMAGE);
            skillBarC.setMax(skillReadRight + skillReadWrong);
            skillBarC.setProgress(skillReadRight);
            skillBarD.setInnerLayoutType(CircularProgressBar.LayoutType.IMAGE);
            skillBarD.setMax(skillWriteRight + skillWriteWrong);
            skillBarD.setProgress(skillWriteRight);
        }

        if (targetsSection.getVisibility() == View.VISIBLE)
        {
            // Each threshold at or below this count is marked reached, e.g. 120 marks 1, 5, 10, 50
            // and 100 and leaves the other eleven unreached; the loop takes its length from the
            // label list and indexes MILESTONES with it.
            int milestone = stats.masteredWordsCapped;
            for (int i = 0; i < milestoneLabels.size(); i++) {
                setMilestoneReached(milestoneLabels.get(i), milestoneIcons.get(i), MILESTONES[i] <= milestone);
            }
        }

        // Cleared only after the views are filled, so the chained check below can post the next
        // reveal.
        scrollCheckPending = false;
        scheduleVisibleCheck();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applies the back transition once the base class has handled the back press.
        AndroidUtils.overrideTransitionBack(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale it sets is in place when the layout inflates.
        AndroidUtils.applyLocale(this);

        setContentView(R.layout.activity_stats);

        locale = AndroidUtils.getCurrentLocale();

        StatisticsManager statsManager = AppGlobal.getInstance().trackingManager;
        // Captured once; decides below whether the screen starts with the loading view and hidden
        // sections.
        fromCache = statsManager.loaded;

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // top level elements
        scrollView = ((InteractiveScrollView) findViewById(R.id.stats_activity_scrollView));
        loadingView = findViewById(R.id.stats_activity_loadingProgress);
        if (!fromCache)
        {
            scrollView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }

        // Scrolling near the bottom re-runs the reveal check, which is how a hidden section
        // waiting off screen gets picked up; onBottomReached is left empty.
        scrollView.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener()
        {
            @Override
            public void onPreBottomReached()
            {
                scheduleVisibleCheck();
            }

            @Override
            public void onBottomReached()
            {
            }
        });

        // listeners
        tabClickListener = new TabClickListener(this);

        isCompact = AndroidUtils.isRtl(scrollView);

        // today fields
        todaySection = findViewById(R.id.stats_activity_today_out);
        todayIncorrectLabel = (TextView) findViewById(R.id.stats_activity_today_labelIncorrect);
        todayCorrectLabel = (TextView) findViewById(R.id.stats_activity_today_labelCorrect);
        todayProgress = (CircularProgressBar) findViewById(R.id.stats_activity_progressBarA);
        todayButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_today);
        // Tags 0 to 5 are the section indexes TabClickListener reads back as Integer to choose its
        // label.
        todayButton.setTag(0);
        todayButton.setOnClickListener(tabClickListener);
        todayProgress.setInnerLayoutType(CircularProgressBar.LayoutType.NONE);

        // overall fields
        overallSection = findViewById(R.id.stats_activity_overall_out);
        overallAnswersLabel = (TextView) findViewById(R.id.stats_activity_ansfers_overallAnswers);
        overallMinutesLabel = (TextView) findViewById(R.id.stats_activity_ansfers_overallMinutes);
        overallLevelsLabel = (TextView) findViewById(R.id.stats_activity_ansfers_overallLevelsCompleted);
        overallHoursLabel = (TextView) findViewById(R.id.stats_activity_ansfers_overallHours);
        overallButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_overall);
        overallButton.setTag(1);
        overallButton.setOnClickListener(tabClickListener);
        // The overall labels lose their compound drawable padding when isCompact is false.
        if (!isCompact) {
            overallAnswersLabel.setCompoundDrawablePadding(0);
            overallMinutesLabel.setCompoundDrawablePadding(0);
            overallLevelsLabel.setCompoundDrawablePadding(0);
            overallHoursLabel.setCompoundDrawablePadding(0);
        }

        // completed fields
        completedSection = findViewById(R.id.stats_activity_completed_out);
        completedButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_completed);
        completedButton.setTag(2);
        completedButton.setOnClickListener(tabClickListener);
        completedProgressA = (CircularProgressBar) findViewById(R.id.stats_activity_words);
        completedProgressB = (CircularProgressBar) findViewById(R.id.stats_activity_phrases);
        completedProgressC = (CircularProgressBar) findViewById(R.id.stats_activity_sentences);
        // Placeholder layout only. bindStats switches these bars to FRACTION.
        completedProgressA.setInnerLayoutType(CircularProgressBar.LayoutType.NONE);
        completedProgressB.setInnerLayoutType(CircularProgressBar.LayoutType.NONE);
        completedProgressC.setInnerLayoutType(CircularProgressBar.LayoutType.NONE);

        // reviewed fields
        reviewedSection = findViewById(R.id.stats_activity_reviewed_out);
        reviewedWordsLabel = (TextView) findViewById(R.id.stats_activity_reviewed_total);
        reviewedCountLabel = (TextView) findViewById(R.id.stats_activity_reviewed_words);
        reviewedTimeLabel = (TextView) findViewById(R.id.stats_activity_reviewed_minutes);
        reviewedHoursLabel = (TextView) findViewById(R.id.stats_activity_reviewed_hours);
        reviewedButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_reviewed);
        reviewedButton.setTag(3);
        reviewedButton.setOnClickListener(tabClickListener);
        // Same padding rule as the overall labels, applied to the reviewed labels.
        if (!isCompact) {
            reviewedWordsLabel.setCompoundDrawablePadding(0);
            reviewedCountLabel.setCompoundDrawablePadding(0);
            reviewedTimeLabel.setCompoundDrawablePadding(0);
            reviewedHoursLabel.setCompoundDrawablePadding(0);
        }

        // skills fields
        skillsSection = findViewById(R.id.stats_activity_skills_out);
        skillBarA = (CircularProgressBar) findViewById(R.id.stats_activity_progressBarA_skills);
        skillBarB = (CircularProgressBar) findViewById(R.id.stats_activity_progressBarB_skills);
        skillBarC = (CircularProgressBar) findViewById(R.id.stats_activity_progressBarC_skills);
        skillBarD = (CircularProgressBar) findViewById(R.id.stats_activity_progressBarD_skills);
        skillsButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_skills);
        skillsButton.setTag(4);
        skillsButton.setOnClickListener(tabClickListener);
        // Skill bars start empty; bindStats later sets their IMAGE layout and real values.
        skillBarA.setProgress(0);
        skillBarB.setProgress(0);
        skillBarC.setProgress(0);
        skillBarD.setProgress(0);

        // targets fields
        targetsSection = findViewById(R.id.stats_activity_milestones_out);
        targetsButton = (TextView) findViewById(R.id.stats_activity_buttonViewMore_milestones);
        targetsButton.setTag(5);
        targetsButton.setOnClickListener(tabClickListener);
        // Labels and icons are added in the same ascending order as MILESTONES, since bindStats
        // pairs all three by index.
        milestoneLabels = new ArrayList<>(MILESTONES.length);
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n1));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n5));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n10));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n50));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n100));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n200));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n300));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n400));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n500));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n1000));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n1500));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n2000));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n3000));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n4000));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n5000));
        milestoneLabels.add((TextView) findViewById(R.id.stats_activity_milestone_n6000));
        milestoneIcons = new ArrayList<>(MILESTONES.length);
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n1_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n5_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n10_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n50_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n100_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n200_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n300_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n400_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n500_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n1000_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n1500_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n2000_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n3000_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n4000_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n5000_img));
        milestoneIcons.add((ImageView) findViewById(R.id.stats_activity_milestone_n6000_img));
        // Each label shows its threshold number and starts unreached until bindStats runs on a
        // visible targets section.
        for (int i = 0; i < milestoneLabels.size(); i++)
        {
            TextView label = milestoneLabels.get(i);
            label.setText(formatNumber(MILESTONES[i]));
            setMilestoneReached(label, milestoneIcons.get(i), false);
        }

        // Without cached data every section starts INVISIBLE so that bindStats and
        // scheduleVisibleCheck reveal them in order; with cached data they keep the layout's
        // visibility.
        if (!fromCache)
        {
            todaySection.setVisibility(View.INVISIBLE);
            overallSection.setVisibility(View.INVISIBLE);
            completedSection.setVisibility(View.INVISIBLE);
            reviewedSection.setVisibility(View.INVISIBLE);
            skillsSection.setVisibility(View.INVISIBLE);
            targetsSection.setVisibility(View.INVISIBLE);
        }

        // Restores the reveal position saved under "vlid"; a fresh start begins at section 0.
        if (savedInstanceState != null) {
            currentSection = savedInstanceState.getInt("vlid");
        } else {
            currentSection = 0;
        }

        // Must be false before the first bindStats, which ends by calling scheduleVisibleCheck.
        scrollCheckPending = false;

        // bind cached stats right away, otherwise wait for the loader to report back
        if (statsManager.loaded)
        {
            // Cached data is bound at once, starting from the section at currentSection.
            bindStats(statsManager.stats);
        }
        else
        {
            // A load already running only needs this screen registered, so that onStatsDataLoaded
            // or onStatsDataError reaches it.
            if (statsManager.loading)
            {
                statsManager.setListener(this);
            }
            else
            {
                statsManager.setListener(this);
                // Marking the manager as loading sends a later onCreate into the branch above
                // instead of starting another load; a new StatsLoadTask is built and run with the
                // manager's stats object only when sessionStats is null.
                statsManager.loading = true;
                statsManager.loaded = false;
                if (statsManager.sessionStats == null)
                {
                    statsManager.sessionStats = new StatisticsManager.StatsLoadTask(statsManager);
                    statsManager.sessionStats.execute(new StatisticsManager.StatsData[]{statsManager.stats});
                }
            }
        }
    }

    @Override
    public void onMessageDialogResult(int id)
    {
        // 2 is the id passed to the dialog in onStatsDataError; the same 2 goes to the caller as
        // the result code before the screen closes.
        if (id == 2) {
            setResult(id);
            finish();
            AndroidUtils.overrideTransitionBack(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The Up button finishes with RESULT_OK and the back transition; the call to super
            // still runs afterwards.
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                AndroidUtils.overrideTransitionBack(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one onCreate reads.
        savedInstanceState.putInt("vlid", currentSection);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reports this screen to Analytics each time it starts.
        Analytics.trackScreen(this);
    }

    @Override
    public void onStatsDataError(Exception e)
    {
        // Shows a confirm dialog with id 2, whose result onMessageDialogResult turns into closing
        // the screen, and logs the exception to Analytics.
        MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM, getString(R.string.popup_stats_title), getString(R.string.popup_stats_msg), 2);
        Analytics.logException(e, false);
    }

    @Override
    public void onStatsDataLoaded(StatisticsManager.StatsData data)
    {
        // Fresh data restarts the reveal from the top section, whatever position was restored.
        currentSection = 0;
        bindStats(data);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.initTracker();
    }
}
