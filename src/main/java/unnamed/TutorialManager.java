/*
 * Runs a step-by-step overlay that spotlights tagged views on three screens, one step at a time.
 * Static tables list each screen's steps, and TutorialState keeps per-screen priority queues,
 * persisted sets of shown priorities, replay flags and in-memory active flags. A caller queues
 * steps with queueStep, checks hasPendingStep, then calls showWhenLaidOut. That reaches showStep,
 * which pops the lowest priority, finds the view carrying that step's ViewTag, positions the
 * overlay and records the step as shown. Taps lead to advance or hideTutorial. Both read
 * activityRef, screen and listenerRef, which only showStep sets, so showStep must run first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.norvotix.base.ui.components.TutorialLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public final class TutorialManager {
    /**
     * Static step tables shared by all instances. Each step's priority serves as its id within the
     * screen: shownIds stores priorities and findStep looks steps up by them, so priorities must
     * stay unique per screen.
     */
    private static List<TutorialStep> mainSteps = new ArrayList<>();
    private static List<TutorialStep> searchSteps;
    private static List<TutorialStep> gameSteps;
    /**
     * Lookup used by showStep, queueStep and TutorialState.findStep. A screen missing here makes
     * showStep return early and queueStep do nothing.
     */
    private static Map<ScreenType, List<TutorialStep>> stepsByScreen;
    /**
     * Targets whose spotlight rectangle grows by tw_inset_amount on all four sides. Tags in
     * horizontalInsetTags grow only left and right.
     */
    private static Set<ViewTag> insetTags;
    private static Set<ViewTag> horizontalInsetTags;
    /**
     * Non-null while a step is on screen. Setting it to null is what makes the next showStep pop a
     * fresh step from the queue.
     */
    private TutorialStep currentStep;
    /**
     * Held weakly, so the manager does not keep the activity or listener alive. advance and
     * hideTutorial read these back and skip work if they were collected.
     */
    private WeakReference<Activity> activityRef;
    private ScreenType screen;
    private WeakReference<TutorialListener> listenerRef;
    private Context context;
    public TutorialState state;

    static {
        // Arguments are target tag, arrow anchor, screen, text and priority. Lower priority pops
        // first, so main runs shuffle (-1), then settings (1), then search (2) once all three are
        // queued.
        mainSteps.add(new TutorialStep(ViewTag.VT_SETTINGS, Position.ANCHOR_LEFT, ScreenType.AT_MAIN, R.string.tutorial_settings, 1));
        mainSteps.add(new TutorialStep(ViewTag.VT_SHUFFLE, Position.ANCHOR_LEFT, ScreenType.AT_MAIN, R.string.tutorial_shuffle, -1));
        mainSteps.add(new TutorialStep(ViewTag.VT_SEARCH, Position.ANCHOR_LEFT, ScreenType.AT_MAIN, R.string.tutorial_search, 2));
        searchSteps = new ArrayList<>();
        searchSteps.add(new TutorialStep(ViewTag.VT_SEARCH_SEARCH, Position.ANCHOR_BOTTOM, ScreenType.AT_SEARCH, R.string.tutorial_search_box, -2));
        searchSteps.add(new TutorialStep(ViewTag.VT_SEARCH_ITEM, Position.ANCHOR_BOTTOM, ScreenType.AT_SEARCH, R.string.tutorial_search_item, -1));
        gameSteps = new ArrayList<>();
        gameSteps.add(new TutorialStep(ViewTag.VT_SPEECH_RECOGNITION, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_record, 1));
        gameSteps.add(new TutorialStep(ViewTag.VT_NEXT_GAME, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_next_game, -1));
        gameSteps.add(new TutorialStep(ViewTag.VT_PLAY, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_play, -2));
        gameSteps.add(new TutorialStep(ViewTag.VT_AUTO_PLAY, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_autoplay, 2));
        gameSteps.add(new TutorialStep(ViewTag.VT_PHONEME, Position.ANCHOR_BOTTOM, ScreenType.AT_GAME, R.string.tutorial_phoneme, 3));
        gameSteps.add(new TutorialStep(ViewTag.VT_FAVORITE, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_favorite, 4));
        gameSteps.add(new TutorialStep(ViewTag.VT_SLOW_PLAY, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_slow_play, -3));
        gameSteps.add(new TutorialStep(ViewTag.VT_HELP, Position.ANCHOR_LEFT, ScreenType.AT_GAME, R.string.tutorial_game_help, -4));
        stepsByScreen = new HashMap<>();
        stepsByScreen.put(ScreenType.AT_MAIN, mainSteps);
        stepsByScreen.put(ScreenType.AT_SEARCH, searchSteps);
        stepsByScreen.put(ScreenType.AT_GAME, gameSteps);
        insetTags = new HashSet<>();
        insetTags.add(ViewTag.VT_SHUFFLE);
        insetTags.add(ViewTag.VT_AUTO_PLAY);
        insetTags.add(ViewTag.VT_SEARCH);
        insetTags.add(ViewTag.VT_SETTINGS);
        insetTags.add(ViewTag.VT_SPEECH_RECOGNITION);
        horizontalInsetTags = new HashSet<>();
        horizontalInsetTags.add(ViewTag.VT_PHONEME);
    }

    public TutorialManager(Context context) {
        this.context = context;
        // Private preferences file holding the TVI_ (shown ids) and TVR_ (replay) keys written by
        // TutorialState.
        SharedPreferences preferences = context.getSharedPreferences("TutorialPreferences", Context.MODE_PRIVATE);
        this.currentStep = null;
        this.state = new TutorialState(preferences);
    }

    /**
     * Clears the current step and hides tutorial_root. The listener gets visibility false and then
     * finished, but only if the activity and root view still exist.
     */
    public final void hideTutorial() {
        this.currentStep = null;
        Activity activity = this.activityRef.get();
        if (activity != null) {
            View root = activity.findViewById(R.id.tutorial_root);
            if (root != null) {
                root.setVisibility(View.GONE);
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onTutorialVisibilityChanged(false);
                    listenerRef.get().onTutorialFinished();
                }
            }
        }
    }

    /**
     * Runs on a tap on the overlay or its OK button. The overlay closes only when the screen's
     * replayFlags entry is false and no negative priority heads its queue; otherwise the next
     * step is shown. currentStep is cleared first so showStep pops a new step. The post defers
     * this to the calling thread's looper, so the caller must be on a looper thread.
     */
    public final void advance() {
        if (!state.isReplaying(screen) && !state.hasPriorityStep(screen)) {
            hideTutorial();
        } else {
            this.currentStep = null;
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    TutorialManager.this.showWhenLaidOut(TutorialManager.this.activityRef.get(), TutorialManager.this.screen, TutorialManager.this.listenerRef.get());
                }
            });
        }
    }

    /**
     * Shows at once if tutorial_root already has a width. Otherwise it defers showStep to the next
     * global layout so the overlay can be measured. If the observer is dead, it reports finished
     * without showing anything.
     */
    public final void showWhenLaidOut(final Activity activity, final ScreenType type, final TutorialListener listener) {
        if (activity == null || listener == null) {
            return;
        }

        final View target = activity.findViewById(R.id.tutorial_root);
        final ViewTreeObserver vto = target.getViewTreeObserver();

        if (target.getWidth() > 0) {
            showStep(activity, type, listener);
            return;
        }
        if (vto.isAlive()) {
            // Wait for the first layout pass so the tutorial overlay has a size
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The observer is fetched again because the one captured at registration may
                    // no longer be alive. The listener removes itself after one call so showStep
                    // runs once per request.
                    final ViewTreeObserver vto2 = target.getViewTreeObserver();
                    showStep(activity, type, listener);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        vto2.removeOnGlobalLayoutListener(this);
                    } else {
                        vto2.removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Asks for a layout pass so the global layout callback fires even if nothing else is
            // pending.
            target.requestLayout();
        } else {
            listener.onTutorialFinished();
        }
    }

    /**
     * Finds the first step on the screen with this tag and queues its priority. It skips
     * priorities that are already queued or already in shownIds, so a step is never queued twice
     * or shown again. An unknown tag does nothing.
     */
    public final void queueStep(ScreenType type, ViewTag tag) {
        TutorialStep step;
        List<TutorialStep> steps = stepsByScreen.get(type);
        TutorialState tutorialState;
        PriorityQueue<Integer> queue;
        Set<Integer> done;

        if (steps == null || steps.isEmpty()) {
            step = null;
        } else {
            step = null;
            for (TutorialStep item : steps) {
                if (!item.tag.equals(tag)) continue;
                step = item;
                break;
            }
        }
        if (step != null) {
            tutorialState = state;
            queue = tutorialState.queues.get(type);
            done = tutorialState.shownIds.get(type);
            if (!(queue.contains(step.priority) || done.contains(step.priority))) {
                queue.add(step.priority);
            }
        }
    }

    /**
     * True only when the screen may pop a step (see isAvailable) and its queue holds at least one
     * priority.
     */
    public final boolean hasPendingStep(ScreenType type) {
        TutorialState tutorialState;
        PriorityQueue<Integer> queue;
        boolean enabled = false;

        tutorialState = state;
        if (tutorialState.isAvailable(type) && (queue = tutorialState.queues.get(type)) != null && !queue.isEmpty()) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Shows the current step, or pops the next one if currentStep is null. A step with no visible
     * target view hides the whole tutorial instead of skipping to another step.
     */
    public final void showStep(final Activity activity, ScreenType type, final TutorialListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.screen = type;
        this.listenerRef = new WeakReference<>(listener);

        List<TutorialStep> steps = stepsByScreen.get(type);
        if (steps == null) return;

        View tutorialRoot = activity.findViewById(R.id.tutorial_root);
        if (tutorialRoot == null) return;

        boolean isNew = false;
        if (this.currentStep == null) {
            TutorialStep step = null;

            TutorialState tutorialState = this.state;
            if (tutorialState.isAvailable(type)) {
                PriorityQueue<Integer> queue = tutorialState.queues.get(type);
                if (queue != null && !queue.isEmpty()) {
                    // remove returns the smallest priority. For example, a game queue of {-2, 1,
                    // 3} yields -2, the play step. findStep may return null, which leads to
                    // hideTutorial below.
                    step = TutorialState.findStep(type, queue.remove());

                    Map<ScreenType, Boolean> screenMap = tutorialState.activeFlags;
                    // After the first pop, further pops on this screen need replayFlags true or
                    // a negative head, per isAvailable.
                    screenMap.put(type, false);
                }
            }
            this.currentStep = step;
            isNew = true;
        }

        if (this.currentStep == null) {
            hideTutorial();
            return;
        }

        View contentRoot = activity.findViewById(android.R.id.content);
        ViewTag currentTag = this.currentStep.tag;
        // Searches depth-first under the content root; when several views match, the first found
        // is used.
        ArrayList<View> tagged = ViewGeometry.findTaggedViews((ViewGroup) contentRoot, currentTag);
        View target;
        if (tagged.size() > 0) {
            if (tagged.size() > 1) {
                Log.w("TT", "fvbt >> more than one view with tag " + currentTag);
            }
            target = tagged.get(0);
        } else {
            target = null;
        }
        // A view that exists but is not shown counts as missing, so the overlay never points at
        // hidden content.
        if (target != null && !target.isShown()) {
            target = null;
        }

        TutorialLayout tutorialLayout = (TutorialLayout) tutorialRoot;
        if (target == null || tutorialLayout == null || this.currentStep == null) {
            hideTutorial();
            return;
        }

        listener.onTutorialVisibilityChanged(true);
        tutorialLayout.bringToFront();
        // The spotlight animation restarts only for a newly popped step. A repeat showStep for the
        // same step, such as after a relayout, keeps its running animation.
        if (isNew) {
            tutorialLayout.spotlightAnimation = null;
            tutorialLayout.animationStarted = false;
        }
        final View tapArea = tutorialLayout.findViewById(R.id.tutorial_tap_area);
        // The rectangle uses content-root coordinates. With an inset of 8px, (10,20,50,60) becomes
        // (2,12,58,68), or (2,20,58,60) for a horizontal-only tag, because negative Rect.inset
        // values grow the rectangle.
        Rect rectangle = ViewGeometry.getRelativeRect(target, contentRoot);
        if (insetTags.contains(this.currentStep.tag)) {
            int resources = activity.getResources().getDimensionPixelSize(R.dimen.tw_inset_amount);
            rectangle.inset(-resources, -resources);
        } else if (horizontalInsetTags.contains(this.currentStep.tag)) {
            int resources = activity.getResources().getDimensionPixelSize(R.dimen.tw_inset_amount);
            rectangle.inset(-resources, 0);
        }
        tutorialLayout.setActiveElement(rectangle, this.currentStep.arrow, tapArea);
        tutorialLayout.setTextLayout(activity.findViewById(R.id.tutorial_text));
        TutorialStep st = this.currentStep;
        TextView textLabel = (TextView) tutorialLayout.findViewById(R.id.tutorial_txt_text);
        Button okButton = (Button) tutorialLayout.findViewById(R.id.tutorial_txt_ok);
        textLabel.setText(st.textResId);
        // One listener serves both the OK button and taps anywhere on the layout, so both paths go
        // through advance.
        TutorialClickListener clickListener = new TutorialClickListener(this, tutorialLayout);
        okButton.setOnClickListener(clickListener);
        tutorialLayout.setOnClickListener(clickListener);
        tutorialRoot.setVisibility(View.VISIBLE);
        TutorialState tutorialState2 = this.state;
        // The step is recorded and persisted as soon as it is displayed, so it counts as shown
        // even if the user leaves without tapping.
        Set<Integer> doneSet = tutorialState2.shownIds.get(type);
        doneSet.add(this.currentStep.priority);
        tutorialState2.saveShown(type);
        // Every step of this screen has been shown: clear the screen's flag
        if (stepsByScreen.get(type).size() == doneSet.size()) {
            tutorialState2.replayFlags.put(type, false);
            tutorialState2.saveReplay();
        }
        final View tut = target;
        // Taps inside the spotlight differ from taps on the overlay. When not replaying, they
        // close the tutorial even if a negative priority is queued (advance would continue in that
        // case), and then they pass the click on to the target.
        tapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean fwd = false;

                // While the screen's replayFlags entry is false, the tap closes the overlay.
                // Otherwise it moves on to the next step and the tap is not forwarded.
                if (!TutorialManager.this.state.isReplaying(TutorialManager.this.screen)) {
                    fwd = true;
                    TutorialManager.this.hideTutorial();
                } else {
                    TutorialManager.this.advance();
                }
                // Pass the tap through to the highlighted view once the tutorial is closed
                if (fwd) {
                    tut.callOnClick();
                }
            }
        });
    }

    /**
     * Int constants for the arrow side passed to setActiveElement. copyValues returns a clone, so
     * callers cannot alter the shared array.
     */
    public static final class Position {
        public static final int ANCHOR_TOP = 1;
        public static final int ANCHOR_BOTTOM = 2;
        public static final int ANCHOR_LEFT = 3;
        public static final int ANCHOR_RIGHT = 4;
        private static final int[] anchors;

        static {
            anchors = new int[]{ANCHOR_TOP, ANCHOR_BOTTOM, ANCHOR_LEFT, ANCHOR_RIGHT};
        }

        public static int[] copyValues() {
            return anchors.clone();
        }

        protected Position() {
        }
    }

    /**
     * Matched against the object each view stores under the key R.id.tutorial_root, as read by
     * findTaggedViews.
     */
    public enum ViewTag {
        VT_SETTINGS,
        VT_SPEECH_RECOGNITION,
        VT_AUTO_PLAY,
        VT_FAVORITE,
        VT_SEARCH_ITEM,
        VT_NEXT_GAME,
        VT_SHUFFLE,
        VT_HELP,
        VT_SEARCH,
        VT_SLOW_PLAY,
        VT_PLAY,
        VT_PHONEME,
        VT_SEARCH_SEARCH
    }

    /**
     * The ordinal forms the preference keys TVI_n and TVR_n, so reordering these constants would
     * tie stored progress to the wrong screens.
     */
    public enum ScreenType {
        AT_MAIN,
        AT_GAME,
        AT_SEARCH
    }

    public interface TutorialListener {
        void onTutorialFinished();

        void onTutorialVisibilityChanged(boolean visible);
    }

    /**
     * Per-screen tutorial progress. The constructor builds queues, then loads shown ids and strips
     * them from the queues, then loads replay flags, and finally sets every active flag to true.
     * removeShownFromQueues needs both queues and shownIds, so that order matters.
     */
    public static final class TutorialState {
        Map<ScreenType, PriorityQueue<Integer>> queues;
        public Map<ScreenType, Boolean> activeFlags;
        private SharedPreferences prefs;
        public Map<ScreenType, Set<Integer>> shownIds;
        // True while a screen's steps are shown one after another, as after the settings' reset.
        public Map<ScreenType, Boolean> replayFlags;

        public TutorialState(SharedPreferences prefs) {
            this.prefs = prefs;
            initQueues();
            shownIds = new HashMap<>(ScreenType.values().length);
            loadShown(ScreenType.AT_MAIN);
            loadShown(ScreenType.AT_SEARCH);
            loadShown(ScreenType.AT_GAME);
            removeShownFromQueues();
            replayFlags = new HashMap<>(ScreenType.values().length);
            loadReplay(ScreenType.AT_MAIN);
            loadReplay(ScreenType.AT_SEARCH);
            loadReplay(ScreenType.AT_GAME);
            initActiveFlags();
        }

        /**
         * Serialises the ids as semicolon-separated text, for example {1, -1} to "1;-1" or "-1;1"
         * following the set's iteration order. A null or empty set gives "".
         */
        private static String joinIds(Set<Integer> idsSet) {
            if (idsSet == null || idsSet.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (Integer id : idsSet.toArray(new Integer[idsSet.size()])) {
                sb.append(sep).append(Integer.toString(id));
                sep = ";";
            }
            return sb.toString();
        }

        /**
         * The inverse of joinIds. A token that is not an integer makes Integer.valueOf throw
         * NumberFormatException, which propagates to the constructor.
         */
        private static Set<Integer> splitIds(String raw) {
            Set<Integer> out = new HashSet<>();
            if (raw != null && !raw.isEmpty()) {
                for (String token : raw.split(";")) {
                    out.add(Integer.valueOf(token));
                }
            }
            return out;
        }

        /**
         * Linear search over the screen's steps. It returns null when no step on the screen has
         * the given priority.
         */
        static TutorialStep findStep(ScreenType screen, int priority) {
            for (TutorialStep step : stepsByScreen.get(screen)) {
                if (step.priority == priority) {
                    return step;
                }
            }
            return null;
        }

        private void initQueue(List<TutorialStep> steps, ScreenType type, Comparator<Integer> cmp) {
            // The TutorialStep constructor sets enabled true for every step, so this loop adds
            // nothing and each queue starts empty; steps arrive only through queueStep.
            PriorityQueue<Integer> queue = new PriorityQueue<>(steps.size(), cmp);
            // Only steps without the flag start queued; flagged ones are queued on demand
            for (int i = 0; i < steps.size(); ++i) {
                if (steps.get(i).enabled) continue;
                queue.add(steps.get(i).priority);
            }
            queues.put(type, queue);
        }

        /**
         * Active flags live only in memory. Each screen starts true, which lets its first pop
         * happen regardless of the replay flag.
         */
        private void initActiveFlags() {
            activeFlags = new HashMap<>(ScreenType.values().length);
            for (int i = 0; i < ScreenType.values().length; ++i) {
                ScreenType screen = ScreenType.values()[i];
                activeFlags.put(screen, true);
            }
        }

        /**
         * Drops already-shown priorities from the pending queues. A screen missing from either map
         * is logged and skipped.
         */
        private void removeShownFromQueues() {
            for (int i = 0; i < ScreenType.values().length; ++i) {
                ScreenType screen = ScreenType.values()[i];
                Set<Integer> shown = shownIds.get(screen);
                PriorityQueue<Integer> q = queues.get(screen);
                if (shown == null || q == null) {
                    Log.e("TT", "invalid maped data");
                    continue;
                }
                for (Integer id : shown) {
                    q.remove(id);
                }
            }
        }

        /**
         * A missing key reads as false.
         */
        private void loadReplay(ScreenType screen) {
            String key = "TVR_" + screen.ordinal();
            boolean flag = prefs.getBoolean(key, false);
            replayFlags.put(screen, flag);
        }

        private void loadShown(ScreenType screen) {
            String key = "TVI_" + screen.ordinal();
            String raw = prefs.getString(key, "");
            Set<Integer> ids = splitIds(raw);
            shownIds.put(screen, ids);
        }

        /**
         * Writes all three screens' replay flags in one editor. It relies on loadReplay having
         * filled replayFlags for every screen, since a missing entry would fail to unbox.
         */
        public final void saveReplay() {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < ScreenType.values().length; ++i) {
                ScreenType screen = ScreenType.values()[i];
                String key = "TVR_" + screen.ordinal();
                editor.putBoolean(key, replayFlags.get(screen));
            }
            editor.apply();
        }

        /**
         * Unboxes the stored flag. Every screen has an entry because the constructor loads all
         * three.
         */
        public final boolean isReplaying(ScreenType screen) {
            return replayFlags.get(screen);
        }

        public final void initQueues() {
            queues = new HashMap<>(ScreenType.values().length);
            // Orders ascending, so negative priorities pop before positive ones: {-3, 2, -4, 1}
            // pops -4, -3, 1, 2.
            Comparator<Integer> cmp = new Comparator<Integer>() {
                @Override
                public final int compare(Integer a, Integer b) {
                    return a.intValue() - b.intValue();
                }
            };
            initQueue(mainSteps, ScreenType.AT_MAIN, cmp);
            initQueue(searchSteps, ScreenType.AT_SEARCH, cmp);
            initQueue(gameSteps, ScreenType.AT_GAME, cmp);
        }

        /**
         * A negative head marks a step that must still be shown after the screen's first pop. It
         * also keeps advance from closing the overlay.
         */
        public final boolean hasPriorityStep(ScreenType screen) {
            PriorityQueue<Integer> q = queues.get(screen);
            return q != null && !q.isEmpty() && q.peek() < 0;
        }

        /**
         * True if the screen is still active; otherwise true if its replayFlags entry is set;
         * otherwise true if a negative priority heads its queue.
         */
        final boolean isAvailable(ScreenType screen) {
            boolean flag = activeFlags.get(screen);
            // The assignment inside the condition stores the replay flag in flag, so the queue
            // check runs only when both earlier flags are false.
            if (!flag && !(flag = replayFlags.get(screen))) {
                flag = hasPriorityStep(screen);
            }
            return flag;
        }

        /**
         * Persists the screen's shown set under TVI_ plus the screen ordinal, for example "TVI_1"
         * for AT_GAME.
         */
        public final void saveShown(ScreenType screen) {
            String key = "TVI_" + screen.ordinal();
            String joined = joinIds(shownIds.get(screen));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, joined);
            editor.apply();
        }
    }

    public static final class ViewGeometry {
        /**
         * Sums getLeft and getTop up the parent chain until the parent is root. For example, a
         * child at left 5 inside a group at left 20 under root gets left 25. The child must be a
         * descendant of root.
         */
        public static Rect getRelativeRect(View child, View root) {
            int l = offsetLeft(child, root);
            int t = offsetTop(child, root);
            return new Rect(l, t, l + child.getWidth(), t + child.getHeight());
        }

        /**
         * Recurses into each child group before testing the child itself, so a group's matching
         * descendants precede the group in the result. The parent passed in is never tested.
         */
        public static ArrayList<View> findTaggedViews(ViewGroup parent, ViewTag tag) {
            ArrayList<View> results = new ArrayList<>();
            int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                View child = parent.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ArrayList<View> sub = findTaggedViews((ViewGroup) child, tag);
                    results.addAll(sub);
                }
                Object viewTag = child.getTag(R.id.tutorial_root);
                if (viewTag == null) continue;
                if (viewTag.equals(tag)) {
                    results.add(child);
                }
            }
            return results;
        }

        private static int offsetLeft(View v, View ancestor) {
            if (v.getParent() == ancestor) {
                return v.getLeft();
            }
            return v.getLeft() + offsetLeft((View) v.getParent(), ancestor);
        }

        private static int offsetTop(View v, View ancestor) {
            if (v.getParent() == ancestor) {
                return v.getTop();
            }
            return v.getTop() + offsetTop((View) v.getParent(), ancestor);
        }
    }

    public static final class TutorialStep {
        final ViewTag tag;
        /**
         * Arrow holds one of the Position anchor constants. Priority is both the pop order and the
         * step's id in shownIds.
         */
        final int arrow;
        final ScreenType screenType;
        final int textResId;
        final int priority;
        final boolean enabled;

        public TutorialStep(ViewTag tag, int arrow, ScreenType screenType, int textResId, int priority) {
            this.tag = tag;
            this.arrow = arrow;
            this.screenType = screenType;
            this.textResId = textResId;
            this.priority = priority;
            this.enabled = true;
        }
    }
}
