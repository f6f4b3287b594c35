/*
 * Feeds a carousel of Word items that appears endless. Positions run over a huge fixed range and
 * getItem wraps each one onto the list, with offset marking a middle position that maps to item 0.
 * The mode chosen at construction decides whether rows show a progress bar (IS_L1, IS_L2) or a
 * star icon (IS_L3), read from the app's lesson progress. Selection lives in selectedPosition, a
 * weak reference to its holder and the singleSelect flag. Taps, bindPage and setSelected keep
 * these in step with each holder's checked state and report changes to a weakly held Callback as
 * an index relative to offset.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norvotix.base.ui.components.AutoScaleTextView;
import com.norvotix.base.ui.components.ISImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LevelCarouselAdapter extends RecyclerView.Adapter {

    private final WeakReference<Callback> callback;
    private final Context context;

    private String keyPrefix = "isra_";

    private List<Word> items;
    public int dataSize;
    public int offset;

    public final Course.LevelMode mode;
    public int level;

    /**
     * Held weakly because RecyclerView recycles holders; bindPage and selectPosition refresh it
     * when the selected position is bound again.
     */
    public WeakReference<LevelViewHolder> selectedHolder;
    public int selectedPosition;

    /**
     * Whether the selected row is shown checked; IS_L1 starts with it on, and setSelected never
     * turns it off in that mode.
     */
    public boolean singleSelect;

    public List<Word> pendingItems;
    public boolean cacheEnabled;
    private final SparseArray<Word> itemCache;

    /**
     * A position that bindPage shows checked whenever cacheEnabled is true, apart from the
     * selection itself.
     */
    public int highlightPosition;

    public LevelCarouselAdapter(Context context, Callback callback, Course.LevelMode mode) {
        this.context = context;
        this.mode = mode;

        this.callback = new WeakReference<>(callback);

        this.items = new ArrayList<>();
        this.dataSize = 0;

        this.keyPrefix += "-" + mode;
        this.selectedPosition = -1;
        this.selectedHolder = null;
        this.singleSelect = mode == Course.LevelMode.IS_L1;
        this.offset = 0;

        this.itemCache = new SparseArray<>();
        this.cacheEnabled = false;
        this.pendingItems = null;

        this.highlightPosition = -1;
    }

    static final class ResourceHelper {

        /**
         * The first eight entries are selected icons and the last four are normal ones. getIcon
         * reads them in blocks of four per level, indexed by star count: level 1 with 2 stars
         * reads entry 2, and level 3 with 0 stars reads entry 8.
         */
        private static final int[] iconIds = {
                R.drawable.ic_level_1_selected,
                R.drawable.ic_level_2_selected,
                R.drawable.ic_level_3_selected,
                R.drawable.ic_level_4_selected,
                R.drawable.ic_level_5_selected,
                R.drawable.ic_level_6_selected,
                R.drawable.ic_level_7_selected,
                R.drawable.ic_level_8_selected,
                R.drawable.ic_level_1_normal,
                R.drawable.ic_level_2_normal,
                R.drawable.ic_level_3_normal,
                R.drawable.ic_level_4_normal,
        };

        /*package*/ static int getIcon(int starCount, int level) {
            // Note: level in 1-3

            return iconIds[(level - 1) * 4 + starCount];
        }

        /*package*/ static Drawable getProgressDrawable(Context context) {
            return AndroidUtils.getDrawable2(context.getResources(), R.drawable.progressbar_horizontal_lesson);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder comes from the weak reference stored on the touch target, so a collected
            // holder yields null and the tap is ignored.
            LevelViewHolder h = LevelViewHolder.findHolder(v);
            if (h != null) {
                int position = h.getAdapterPosition();
                // Tapping a new position selects it as checked. Tapping the selected one again
                // toggles the check in IS_L2 and IS_L3, while IS_L1 keeps it checked.
                if (position != selectedPosition) {
                    singleSelect = true;
                    selectPosition(position, h, true);
                } else {
                    selectedHolder = new WeakReference<>(h);
                    if (mode != Course.LevelMode.IS_L1) {
                        setSelected(!h.isChecked());
                    } else {
                        singleSelect = true;
                        setSelected(true);
                    }
                }
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_level, parent, false);
        LevelViewHolder vh = new LevelViewHolder(v, this);
        // Only the touch target listens for taps; the holder itself handles touch and long press
        // on that same view.
        vh.touchTarget.setOnClickListener(clickListener);

        final Context c = context;

        // The mode fixes which indicator a holder shows, and IS_L1 also upper-cases the title;
        // bindPage still hides both indicators for compound ids.
        switch (mode) {
            case IS_L1:
                vh.progressBar.setVisibility(View.VISIBLE);
                vh.iconView.setVisibility(View.GONE);
                vh.progressBar.setProgressDrawable(ResourceHelper.getProgressDrawable(c));
                vh.titleView.setAllCaps(true);
                break;
            case IS_L2:
                vh.progressBar.setVisibility(View.VISIBLE);
                vh.iconView.setVisibility(View.GONE);
                vh.progressBar.setProgressDrawable(ResourceHelper.getProgressDrawable(c));
                break;
            case IS_L3:
                vh.progressBar.setVisibility(View.GONE);
                vh.iconView.setVisibility(View.VISIBLE);
                break;
        }

        return vh;
    }

    @Override
    public int getItemCount() {
        // A large fixed count lets the carousel scroll either way almost without end; getItem
        // wraps each position onto the data. With no data there are no rows.
        return dataSize == 0 ? 0 : Integer.MAX_VALUE / 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LevelViewHolder h = (LevelViewHolder)holder;

        bindPage(h, position);
    }

    public final void selectPosition(int position, LevelViewHolder holder, boolean simulated) {
        // Direction is FORWARD when the new position is higher, BACKWARD when it is lower, and
        // NONE with no earlier selection; moving from 10 to 12 yields FORWARD. The callback
        // receives it only for simulated selections such as taps, and NONE otherwise.
        if (selectedPosition != position) {
            int direction = Direction.NONE;
            if (selectedPosition >= 0) {
                direction = position - selectedPosition > 0 ? Direction.FORWARD : Direction.BACKWARD;
            }

            if (selectedHolder != null && selectedHolder.get() != null) {
                // The previous holder is unchecked first, so the old row no longer shows as
                // checked.
                selectedHolder.get().setChecked(false, false);
            }

            selectedPosition = position;
            selectedHolder = new WeakReference<>(holder);

            if (singleSelect && holder != null) {
                holder.setChecked(true, simulated);
            }

            if (callback.get() != null) {
                // The index passed on is relative to offset: position offset reports 0, and
                // positions left of it give negative indexes, while getItem still wraps the raw
                // position.
                callback.get().onItemSelected(selectedPosition - offset, getItem(selectedPosition), singleSelect, !simulated ? Direction.NONE : direction);
            }
        } else {
            // For the same position, only the holder reference is refreshed, as happens when the
            // row is rebound to another holder; nothing is reported.
            if (selectedHolder == null || selectedHolder.get() != holder) {
                selectedHolder = new WeakReference<>(holder);
            }
        }
    }

    public final void bindPage(LevelViewHolder h, int position) {
        // - update title, ID, icon, progress, level

        if (position == selectedPosition) {
            // Holders are recycled, so each bind restates the check. The selected position is
            // re-checked without animation in single-select mode, and any other position is
            // cleared.
            if (singleSelect) {
                selectedHolder = new WeakReference<>(h);
            }

            if (singleSelect && !h.isChecked()) {
                h.setChecked(true, false);
            }
        } else {
            h.setChecked(false, false);
        }

        // The highlight check comes after the clearing above, so it wins over it.
        if (cacheEnabled && position == highlightPosition) {
            h.setChecked(true, false);
        }

        Word item = getItem(position);

        h.titleView.setTag(item.wordId);

        String translation = item.translation;
        // The text is set and resized only when the translation differs, which avoids a remeasure
        // on rebinds of the same word; resize gets the inner size without padding.
        if (!translation.equals(h.titleView.getText())) {
            h.titleView.setText(translation);

            AutoScaleTextView text = h.titleView;
            int paddingV = text.getPaddingBottom() + text.getPaddingTop(),
                    paddingH = text.getPaddingLeft() + text.getPaddingRight(),
                    width = text.getWidth() - paddingH,
                    height = text.getHeight() - paddingV;
            text.resize(width, height);
        }

        int wordId = item.wordId;

        // Set icon...
        Integer iconWordId = (Integer)h.checkBox.getTag(R.id.checkbox);
        // The checkbox tag remembers which word the icon was set for, so onIconSet runs only when
        // the holder shows a different word.
        if (iconWordId == null || !iconWordId.equals(wordId)) {
            callback.get().onIconSet(h.checkBox, item.wordId);
            h.checkBox.setTag(R.id.checkbox, item.wordId);
        }

        final UserProgress progressManager = AppGlobal.getInstance().lessonManager;

        switch (mode) {
            case IS_L1:
                // If the word or the level has no average, the bar stays at zero.
                double L1progress = 0;
                if (progressManager.averages.get(wordId) != null) {
                    Double p = progressManager.averages.get(wordId).get(level);
                    if (p != null) {
                        L1progress = p;
                    }
                }
                setBarProgress(h.progressBar, L1progress);
                break;
            case IS_L2:
                double L2progress = progressManager.getStatValue(item.wordId, level);
                setBarProgress(h.progressBar, L2progress);
                break;
            case IS_L3:
                // In IS_L3 the wordId is used as the ordinal of a Game.GameType, so it must lie
                // inside that enum's range.
                double noLevelProgress = progressManager.getScore(Game.GameType.values()[item.wordId], item.category, level);
                // Scores within 0.001 of zero give no stars. Otherwise stars are the score times 3
                // over 1000, rounded, with a minimum of one: 500 gives 1.5, rounded to 2, and 100
                // gives 0.3, raised to 1.
                boolean hasStars = Math.abs(noLevelProgress) > 0.001;
                int stars = hasStars ? Math.max(1, (int)Math.round(noLevelProgress * 3 / 1000)) : 0;
                int iconId = ResourceHelper.getIcon(stars, level);

                // Only update the icon when it changed
                Integer tag = (Integer)h.iconView.getTag();
                // Comparing the Integer tag with an int unboxes it, so values are compared.
                if (tag == null || tag != iconId) {
                    h.iconView.setTag(iconId);
                    h.iconView.setImageResource(iconId);
                }
                break;
        }

        // A compound id, in either the word or its category, hides both the icon and the bar
        // whatever the mode.
        boolean special = Word.WordListUtils.isCompoundId(item.wordId)
                || Word.WordListUtils.isCompoundId(item.category);

        if (!special && mode == Course.LevelMode.IS_L3) {
            h.iconView.setVisibility(View.VISIBLE);
        } else {
            h.iconView.setVisibility(View.GONE);
        }

        if (!special && mode != Course.LevelMode.IS_L3) {
            h.progressBar.setVisibility(View.VISIBLE);
        } else {
            h.progressBar.setVisibility(View.GONE);
        }
    }

    public final void setSelected(boolean selected) {
        // IS_L1 cannot leave single-select, so the request is forced to true.
        if (mode == Course.LevelMode.IS_L1) {
            selected = true;
        }

        // Only a change is acted on. The held row is checked or unchecked with animation, and the
        // callback hears the new state only when a position is selected.
        if (singleSelect != selected) {
            singleSelect = selected;

            if (selectedHolder != null && selectedHolder.get() != null) {
                selectedHolder.get().setChecked(selected, true);
            }

            if (callback.get() != null && selectedPosition >= 0) {
                callback.get().onItemSelected(selectedPosition - offset, getItem(selectedPosition), selected, Direction.NONE);
            }
        }
    }

    public final void setItemOffset(int offset) {
        // Writes the value into every word's category, not into this.offset.
        for (Word w : items) {
            w.category = offset;
        }
    }

    public final void setItems(List<Word> items) {
        if (items != null) {
            this.items = items;
            this.dataSize = this.items.size();
            if (items.size() > 0) {
                // offset is the largest multiple of dataSize not above half the item count, so it
                // maps to item 0. With 3 words, half of 1073741823 is 536870911, which gives an
                // offset of 536870910.
                this.offset = ((getItemCount() / 2) / this.dataSize) * this.dataSize;
            }
            notifyDataSetChanged();
        }
    }

    public final Word getItem(int position) {
        if (cacheEnabled) {
            Word item = itemCache.get(position);
            if (item != null) {
                return item;
            }
        }
        // Wrap the position into the data range
        int index;
        // Java's % keeps the sign, so a negative position is raised by dataSize until it is in
        // range: -1 % 3 is -1, which gives index 2. dataSize must be above zero here.
        for (index = position % dataSize; index < 0; index += dataSize) {
        }
        return items.get(index);
    }

    // PRIVATE HELPER METHODS

    private static void setBarProgress(ProgressBar bar, double progress) {
        // Force update on the progress drawable
        int maxBackup = bar.getMax(),
                newProgress = (int)(100d * progress);

        // Only a changed value is written; the fraction is scaled to percent, so 0.42 becomes 42.
        // Dropping max and progress to zero before restoring them makes both setters see a change.
        if (bar.getProgress() != newProgress) {
            bar.setMax(0);
            bar.setProgress(0);
            bar.setMax(maxBackup);
            bar.setProgress(newProgress);
            bar.requestLayout();
            bar.invalidate();
        }
    }

    // INNER TYPES

    public interface Callback {
        /**
         * itemIndex is relative to the adapter's offset, and direction is one of the Direction
         * constants.
         */
        void onItemSelected(int itemIndex, Word item, boolean singleSelect, int direction);
        void onIconSet(ISImageView icon, int wordId);
    }

    public static final class LevelViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnLongClickListener {

        final View root;
        final AutoScaleTextView titleView;
        public final ImageView iconView;
        final ProgressBar progressBar;
        public final ISImageView checkBox;

        final View touchTarget;
        final float touchSlop;

        final LevelCarouselAdapter owner;

        public LevelViewHolder(View itemView, LevelCarouselAdapter owner) {
            super(itemView);

            this.owner = owner;

            root = itemView;

            titleView = (AutoScaleTextView)itemView.findViewById(R.id.word);
            iconView = (ImageView)itemView.findViewById(R.id.iconview);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progress);
            checkBox = (ISImageView)itemView.findViewById(R.id.checkbox);
            touchTarget = itemView.findViewById(R.id.touch_target);

            touchTarget.setOnTouchListener(this);
            touchTarget.setOnLongClickListener(this);

            // Keeping a weak reference to the holder on the touch target lets findHolder map a
            // clicked view back to it.
            touchTarget.setTag(R.id.touch_target, new WeakReference<>(this));

            // This gives the check_state tag a value before isChecked can unbox it.
            setChecked(false, true);

            touchSlop = ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();
        }

        public static LevelViewHolder findHolder(View view) {
            WeakReference<LevelViewHolder> weakView = (WeakReference<LevelViewHolder>)view.getTag(R.id.touch_target);
            return weakView != null ? weakView.get() : null;
        }

        private void clearHighlight() {
            titleView.setAlpha(1);
        }

        public final void setChecked(boolean checked, boolean animated) {
            touchTarget.setTag(R.id.check_state, checked);

            // The checkbox animates only when animation is asked for and its drawable shows the
            // other state.
            boolean really = animated && checkBox.getDrawableChecked() != checked;

            checkBox.setChecked(checked, really);
        }

        public final boolean isChecked() {
            return (Boolean)touchTarget.getTag(R.id.check_state);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final boolean superResult = false;
            // A move within touchSlop of the view keeps the long-press dimming. A move beyond it
            // falls through, like up and cancel, to restore the title. Every case returns false,
            // so the view's own click and long-click handling still runs.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (AndroidUtils.isPointInView(view, event.getX(), event.getY(), touchSlop)) {
                        return superResult;
                    }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clearHighlight();
                    break;
                default:
                    return superResult;
            }
            return superResult;
        }

        @Override
        public boolean onLongClick(View view) {
            // Dims the title while pressed; returning false leaves the long press unhandled.
            titleView.setAlpha(0.5f);

            return false;
        }
    }

    // CONST

    public static final class Direction {
        /**
         * Plain int constants for the callback's direction argument.
         */
        public static final int BACKWARD = 1;
        public static final int FORWARD = 2;
        public static final int NONE = 3;

        private static final int[] VALUES = {
                BACKWARD,
                FORWARD,
                NONE,
        };

        protected Direction() {
        }
    }
}
