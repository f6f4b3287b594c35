/*
 * Shows up to three difficulty toggle buttons and makes them act as a single-choice group.
 * onCreate reads the difficulty keys, their flags and the default difficulty from the arguments
 * into key-sorted sparse arrays. onCreateView binds each key to its button and applies the label,
 * icon and initial state. CheckedListener keeps exactly one toggle on and reports user choices to
 * the host activity through a weak DifficultyCallback reference, and onDestroyView cuts both
 * links.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

public final class DifficultyFragment extends Fragment {

	public interface DifficultyCallback {

		/**
		 * CheckedListener always passes true for userInvoked.
		 */
		void onCurrentDiffSelected(int diff, boolean userInvoked);
	}
	private int diffCount;
	private CheckedListener checkListener;
	private int defaultDiff;
	private WeakReference<DifficultyCallback> callbackRef;
	private SparseArray<String> labelNames;
	private SparseArray<String> descriptionNames;
	/**
	 * Keyed by difficulty number, 1 to 3 as the label lookups require. The keys stay sorted, so
	 * index n here names the same difficulty as index n in toggleButtons.
	 */
	public SparseBooleanArray checkedStates;
	/**
	 * Holds null placeholders until onCreateView fills it by index; setToggleState tolerates
	 * entries that are still null.
	 */
	public SparseArray<ToggleButton> toggleButtons;

	static final class CheckedListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Cleared in onDestroyView and set again in onCreateView, so one listener instance serves
		 * every view the fragment builds.
		 */
		DifficultyFragment owner;

		public CheckedListener(final DifficultyFragment o) {
			owner = o;
		}

		/**
		 * setToggleState disables a button once it is on, so a user can only turn a toggle on. The
		 * off branch runs for programmatic changes, including the setChecked(false) calls the on
		 * branch makes. During that re-entry the clicked button is already checked, so anyOn
		 * becomes true and nothing else changes.
		 */
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final ToggleButton b = (ToggleButton) buttonView;
			final int v = (Integer) b.getTag();
			if (isChecked) {
				// Turns every other difficulty off and reasserts this one, which restyles and
				// disables it; setChecked on a button already in the requested state fires no
				// further event.
				for (int n = 0; n < owner.diffCount; n++) {
					final int checkVal = owner.checkedStates.keyAt(n);
					if (checkVal != v)
						owner.setToggleState(checkVal, false);
					else
						owner.setToggleState(checkVal, true);
				}
				if (owner.callbackRef != null && owner.callbackRef.get() != null)
					owner.callbackRef.get().onCurrentDiffSelected(v, true);
			} else {
				boolean anyOn = false;
				for (int n = 0; n < owner.diffCount; n++) {
					final int checkVal = owner.checkedStates.keyAt(n);
					if (checkVal == v)
						continue;
					// Buttons that are not yet bound are skipped, so they never count as on.
					final ToggleButton tmpB = owner.toggleButtons != null ? owner.toggleButtons.get(checkVal) : null;
					if (tmpB != null) {
						if (tmpB.isChecked()) {
							anyOn = true;
							break;
						}
					}
				}
				// keep at least one difficulty selected
				if (!anyOn) {
					owner.setToggleState(v, true);
				}
			}
		}
	}

	/**
	 * level indexes both tables directly. Levels 1 to 3 give the colored or grayed icon, and 0
	 * gives resource id 0, which the compound-drawable setter shows as no icon.
	 */
	private static int getIconRes(int level, boolean unlocked) {
		final int[] resIds = new int[]{
				0,
				R.drawable.ic_diff_beginner,
				R.drawable.ic_diff_intermediate,
				R.drawable.ic_diff_advanced
		};
		final int[] resIdsOffCanvas = new int[]{
				0,
				R.drawable.ic_diff_beginner_off,
				R.drawable.ic_diff_intermediate_off,
				R.drawable.ic_diff_advanced_off
		};
		return unlocked ? resIds[level] : resIdsOffCanvas[level];
	}

	/**
	 * Does nothing before onCreate has built checkedStates, and leaves the checked state of the
	 * button unchanged.
	 */
	public final void markSelected(int difficulty) {
		if (checkedStates != null) {
			checkedStates.put(difficulty, true);
			final ToggleButton b = toggleButtons.get(difficulty);
			if (b != null) {
				final int iconRes = getIconRes(difficulty, true);
				b.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			}
		}
	}

	public final void setToggleState(int difficulty, boolean isOn) {
		if (toggleButtons != null) {
			final ToggleButton b = toggleButtons.get(difficulty);
			if (b != null) {
				b.setChecked(isOn);
				if (isOn)
					b.setTextColor(AndroidUtils.getCompatColor(getResources(), R.color.difficulty_text_checked));
				else
					b.setTextColor(AndroidUtils.getCompatColor(getResources(), R.color.text_secondary_gray));
				// A button that is on is disabled so it cannot be clicked off, which keeps one
				// difficulty selected.
				b.setEnabled(!isOn);
			}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkListener = new CheckedListener(this);
		final Bundle args = getArguments();
		// sfd1 must hold at least sfd0 keys, each 1 to 3, because key - 1 indexes the three string
		// tables; sfd2 is read in step with sfd1.
		diffCount = args.getInt("sfd0");
		final int[] diffNames = args.getIntArray("sfd1");
		final boolean[] diffEnabled = args.getBooleanArray("sfd2");
		defaultDiff = args.getInt("sfd3");
		checkedStates = new SparseBooleanArray(diffCount);
		toggleButtons = new SparseArray<>(diffCount);
		labelNames = new SparseArray<>(diffCount);
		descriptionNames = new SparseArray<>(diffCount);
		for (int n = 0; n < diffCount; n++) {
			checkedStates.append(diffNames[n], diffEnabled[n]);
			labelNames.append(diffNames[n], getActivity().getResources().getString(new int[]{R.string.diff_beginner, R.string.diff_intermediate, R.string.diff_advanced}[diffNames[n] - 1]));
			descriptionNames.append(diffNames[n], getActivity().getResources().getString(new int[]{R.string.diff_beginner_desc, R.string.diff_intermediate_desc, R.string.diff_advanced_desc}[diffNames[n] - 1]));
			// The null placeholders give toggleButtons the same keys and order as checkedStates,
			// so onCreateView can fill it with setValueAt by index.
			toggleButtons.append(diffNames[n], null);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View newView = inflater.inflate(R.layout.fragment_difficulty, container, false);
		checkListener.owner = this;
		// recommendedLevel is compared with button positions: with a value of 2, positions 0 and 1
		// get colored icons and position 2 gets the grayed one.
		final int unlocked = AppGlobal.getInstance().lessonManager.recommendedLevel();
		for (int n = 0; n < diffCount; n++) {
			final int checkVal = checkedStates.keyAt(n);
			int bID = 0;
			switch (checkVal) {
				case 1:
					bID = R.id.difficulty_toggle_1;
					break;
				case 2:
					bID = R.id.difficulty_toggle_2;
					break;
				case 3:
					bID = R.id.level_difficulty_toggle_3;
					break;
			}
			final ToggleButton b = (ToggleButton) newView.findViewById(bID);
			b.setTag(checkVal);
			toggleButtons.setValueAt(n, b);
			// The initial state is applied before the listener is attached, so setting the default
			// fires no callback.
			setToggleState(checkVal, checkVal == defaultDiff);
			b.setOnCheckedChangeListener(checkListener);
			String buttonLabel = labelNames.get(checkVal) + " (" + descriptionNames.get(checkVal) + ")";
			// Only the third difficulty can get the level-limit suffix, and only when the level is
			// not locked and the limit is positive.
			if (checkVal == 3 && !AppGlobal.getInstance().preferences.isLevelLocked()) {
				final int levelLimit = AppGlobal.getInstance().preferences.getLevelLimit();
				if (levelLimit > 0) {
					buttonLabel += " " + String.format(getString(R.string.diff_level_limit), levelLimit);
				}
			}
			b.setText(buttonLabel);
			b.setTextOn(buttonLabel);
			b.setTextOff(buttonLabel);
			// The icon is chosen by position n + 1, and n < unlocked decides whether it is
			// colored.
			b.setCompoundDrawablesWithIntrinsicBounds(getIconRes(n + 1, n < unlocked), 0, 0, 0);
		}
		// The host activity gets the selections (onDestroyView clears the reference again).
		callbackRef = new WeakReference<>((DifficultyCallback) getActivity());
		return newView;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if (checkListener != null) {
			checkListener.owner = null;
		}
		callbackRef = null;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
}
