/*
 * Hosts three nested level lists (IS_L1, IS_L2, IS_L3) as child fragments, plus a shuffle button
 * that either starts a game from the two deeper lists' current words or collapses those lists.
 * Children are found or created by getOrAddChild and cached in the fragments map, which children
 * can also fill through registerChild. Changes reported by one child reach the others through
 * onGameUpdated and onLevelGameChanged. The flags consumed, rpAnimPending and delayAnim are kept
 * across recreation in the saved state, and resumed lets refreshChildren put off building children
 * until onResume.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class ISGroupFragment extends Fragment implements ISChildFragment.ISChildListener
{
	/**
	 * Callbacks to the host activity, which this fragment holds only through a weak reference in
	 * listener.
	 */
	public static interface ISGroupListener
	{
		public abstract void onISGroupGameSelected(Word word1, Word word2);
		public abstract void onISGroupFragmentAttached(ISGroupFragment group);
	}

	/**
	 * Holds the fragment weakly so a click handler cannot keep it reachable; onDestroy clears the
	 * reference, after which clicks do nothing. The button's view id doubles as its mode and is
	 * set in onCreateView and onGameUpdated.
	 */
	static final class ClickHandler implements View.OnClickListener
	{
		final WeakReference<ISGroupFragment> fragmentRef;

		public ClickHandler(ISGroupFragment fragment)
		{
			super();
			this.fragmentRef = new WeakReference<ISGroupFragment>(fragment);
		}

		@Override
		public final void onClick(View v)
		{
			if (this.fragmentRef.get() != null)
			{
				final ISGroupFragment fragment = this.fragmentRef.get();

				// Id 1 means both deeper lists are collapsed, so a game is selected with the L3
				// word passed first and the L2 word second.
				if (v.getId() == 1)
				{
					final Word word1 = fragment.fragments.get(Course.LevelMode.IS_L3).currentWord();
					final Word word2 = fragment.fragments.get(Course.LevelMode.IS_L2).currentWord();

					fragment.delayAnim = true;
					// Touch is turned off here and back on only inside the posted runnable, just
					// before the listener is told about the selection.
					AndroidUtils.setTouchable(fragment.getActivity(), false);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							AndroidUtils.setTouchable(fragment.getActivity(), true);
							if (fragment.listener != null && fragment.listener.get() != null)
								fragment.listener.get().onISGroupGameSelected(word1, word2);
						}
					});
					// Marks the appear animation as already played so animateShuffleButton will
					// not run it again.
					fragment.rpAnimPending = true;
				}

				// Id 2 means at least one deeper list is expanded, so each expanded one is
				// collapsed.
				if (v.getId() == 2)
				{
					ISChildFragment l2Frag = fragment.fragments.get(Course.LevelMode.IS_L2);
					ISChildFragment l3Frag = fragment.fragments.get(Course.LevelMode.IS_L3);

					if (!l2Frag.isCollapsed())
						l2Frag.collapse();
					if (!l3Frag.isCollapsed())
						l3Frag.collapse();
				}
			}
		}
	}

	/**
	 * Pushes a difficulty position into a child and, when it has one, its list, then redraws; a
	 * null child, as when the map lacks that level, is skipped.
	 */
	private static void applyPosition(ISChildFragment fr, int position)
	{
		if (fr == null)
			return;
		fr.position = position;
		if (fr.list != null)
			fr.list.level = fr.position;
		fr.refresh();
	}

	WeakReference<ISGroupFragment.ISGroupListener> listener;
	public Map<Course.LevelMode, ISChildFragment> fragments;
	public Course.Controller controller;
	private boolean consumed, rpAnimPending, resumed, delayAnim;
	private ImageButton shuffleButton;
	private ISGroupFragment.ClickHandler clickHandler;
	private ImageView loadingView;

	/**
	 * Looks first in the map, then in the child fragment manager by container id, and only then
	 * creates a child in that container. Example: IS_L2 with no existing child is created with
	 * depth 2 and the ordinal of IS_L2 as its type argument.
	 */
	private ISChildFragment getOrAddChild(Course.LevelMode type, int parentId, boolean animate)
	{
		ISChildFragment icf = this.fragments.get(type);

		if (icf == null)
		{
			icf = (ISChildFragment)this.getChildFragmentManager().findFragmentById(parentId);

			if (icf == null)
			{
				int depth;
				switch (type)
				{
					case IS_L1:
						depth = 1;
						break;
					case IS_L2:
						depth = 2;
						break;
					case IS_L3:
						depth = 3;
						break;
					default:
						depth = 0;
						break;
				}

				icf = new ISChildFragment();

				Bundle args = icf.getArguments();
				if (args == null) icf.setArguments(args = new Bundle());
				args.putInt("parent", 0);
				args.putInt("depth", depth);
				args.putInt("type", type.ordinal());
				args.putBoolean("animate", animate);
				final FragmentTransaction trns = this.getChildFragmentManager().beginTransaction();
				trns.replace(parentId, icf);
				trns.commit();
				// A newly created child clears the flag so the shuffle button plays its appear
				// animation again.
				this.rpAnimPending = false;
			}

			this.fragments.put(type, icf);
		}

		return icf;
	}

	private void initChildFragments(boolean animate)
	{
		if (this.fragments == null)
		{
			this.fragments = new HashMap<Course.LevelMode, ISChildFragment>(Course.LevelMode.values().length);
		}

		// Without a controller no children are built and the button is not animated;
		// refreshChildren or onResume may call this again later.
		if (this.controller != null)
		{
			this.getOrAddChild(Course.LevelMode.IS_L1, R.id.ISGroup_L1, animate);
			this.getOrAddChild(Course.LevelMode.IS_L2, R.id.ISGroup_L2, animate);
			this.getOrAddChild(Course.LevelMode.IS_L3, R.id.ISGroup_L3, animate);

			this.animateShuffleButton();
		}
	}

	@Override
	public final void onLevelGameChanged(Course.LevelMode type, Word word)
	{
		final ISChildFragment l1frag = this.fragments.get(Course.LevelMode.IS_L1);

		// Only a change in the L2 list moves L1, scrolling it to the entry for the word's
		// category; Integer.MIN_VALUE from the indexer leaves L1 where it is.
		if (type == Course.LevelMode.IS_L2)
		{
			final int index = l1frag.indexer.indexOf(word.category);
			if (index != Integer.MIN_VALUE)
				l1frag.scrollTo(index);
		}
	}

	@Override
	public final void onGameUpdated(Course.LevelMode type, Word word, int position, boolean animate)
	{
		if (word == null)
			return;

		final ISChildFragment l2frag = this.fragments.get(Course.LevelMode.IS_L2);
		final ISChildFragment l3frag = this.fragments.get(Course.LevelMode.IS_L3);

		// IS_L1 has no break, so an L1 change updates L2 with the caller's animate flag and then
		// falls through to update L3 without animation, while an L2 change updates only L3.
		switch (type)
		{
			case IS_L1: l2frag.updateWord(word.wordId, position , animate);
			case IS_L2: l3frag.updateWord(word.wordId, position, false); break;
			default: break;
		}

		// Both deeper lists collapsed gives mode 1, anything else mode 2; the image and its
		// transition animation change only when this differs from the button's current id.
		final int nextShuffleId = this.shuffleButton.getId();
		final int shuffleId = (this.fragments.get(Course.LevelMode.IS_L3).isCollapsed()
			&& this.fragments.get(Course.LevelMode.IS_L2).isCollapsed() ? 1 : 2);

		if (nextShuffleId != shuffleId)
		{
			this.shuffleButton.setId(shuffleId);
			this.shuffleButton.setImageResource(shuffleId == 2 ? R.drawable.anim_shuffle_collapse : R.drawable.anim_shuffle_expand);
			((AnimationDrawable)this.shuffleButton.getDrawable()).start();
		}

		// While a deeper list is open, the shuffle tutorial step is queued and then shown on the
		// main screen.
		if (shuffleId == 2)
		{
			final TutorialManager tutorialManager = AppGlobal.getInstance().crashReporter;
			this.getActivity();
			tutorialManager.queueStep(TutorialManager.ScreenType.AT_MAIN, TutorialManager.ViewTag.VT_SHUFFLE);
			AndroidUtils.showDelayed(this.getActivity(), TutorialManager.ScreenType.AT_MAIN, (TutorialManager.TutorialListener)this.getActivity(), false);
		}
	}

	@Override
	public final void registerChild(ISChildFragment child, Course.LevelMode type)
	{
		if (this.fragments == null)
			this.fragments = new HashMap<Course.LevelMode, ISChildFragment>(Course.LevelMode.values().length);
		this.fragments.put(type, child);
	}

	/**
	 * showFr decides whether onCreate builds the children at once, and animation is passed on to
	 * them as their animate flag.
	 */
	public static ISGroupFragment newInstance(boolean forceFR, boolean animation)
	{
		ISGroupFragment interactiveSetFragment = new ISGroupFragment();

		Bundle args = interactiveSetFragment.getArguments();
		if (args == null) args = new Bundle();

		args.putInt("wordID", 0);
		args.putBoolean("showFr", forceFR);
		args.putBoolean("animate", animation);

		interactiveSetFragment.setArguments(args);

		return interactiveSetFragment;
	}

	private void animateShuffleButton()
	{
		// The guard makes the appear animation run once, until getOrAddChild creates a new child
		// and clears rpAnimPending; the image follows the button's current mode id.
		if (this.shuffleButton != null && !this.rpAnimPending)
		{
			this.rpAnimPending = true;
			this.shuffleButton.setVisibility(View.VISIBLE);
			this.shuffleButton.setImageResource(this.shuffleButton.getId() == 2 ? R.drawable.shuffle_button_partial : R.drawable.shuffle_button_full);
			Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.shuffle_button_appear);
			anim.setDuration(500);
			this.shuffleButton.startAnimation(anim);
		}
	}

	public final void refreshChildren(boolean fromStartup)
	{
		final Course course = AppGlobal.getInstance().gameSettings.dataManager;
		if (course != null)
			this.controller = course.controller;
		// Set when the map or any of the three children is missing, meaning the children must be
		// built rather than updated.
		boolean force = false;

		if(this.fragments == null)
			force = true;
		else
		{
			ISChildFragment l1 = this.fragments.get(Course.LevelMode.IS_L1), l2 = this.fragments.get(Course.LevelMode.IS_L2), l3 = this.fragments.get(Course.LevelMode.IS_L3);
			if (l1 == null || l2 == null || l3 == null)
				force = true;
			else
			{
				// On startup L2 is expanded only when expanding L1 returns false, while L3 is
				// always expanded and then refreshed.
				if (fromStartup)
				{
					if (!l1.expand())
					{
						l2.expand();
					}
					l3.expand();
					l3.refresh();
				}
				else
				{
					// Otherwise all three lists are moved to the stored difficulty.
					int position = AppGlobal.getInstance().preferences.getDifficulty();
					applyPosition(l1, position);
					applyPosition(l2, position);
					applyPosition(l3, position);
				}
			}
		}

		if (force)
		{
			// Children are built now if the fragment is resumed; otherwise consumed hands the
			// build over to onResume.
			if (this.resumed)
				this.initChildFragments(true);
			else
				this.consumed = true;
		}
	}

	@Override
	public final void onAttach(Context activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement ISGroupListener.
		this.listener = new WeakReference<ISGroupFragment.ISGroupListener>((ISGroupFragment.ISGroupListener)activity);
		this.listener.get().onISGroupFragmentAttached(this);
	}

	@Override
	public final void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		final Course course = AppGlobal.getInstance().gameSettings.dataManager;
		if (course != null)
			this.controller = course.controller;

		// A recreated fragment only restores its flags; its children come back through the child
		// fragment manager or registerChild.
		if (savedState != null)
		{
			this.consumed = savedState.getBoolean("cons");
			this.rpAnimPending = savedState.getBoolean("rp_anim");
			this.delayAnim = savedState.getBoolean("delay_anim", false);
		}
		else
		{
			this.consumed = false;

			// showFr defaults to true when the argument is absent; delayAnim set to true makes the
			// first onResume wait 5000 ms before showing the loading dots.
			if (this.getArguments().getBoolean("showFr", true))
				this.initChildFragments(this.getArguments().getBoolean("animate"));

			this.rpAnimPending = false;
			this.delayAnim = true;
		}

		// Stays false until onResume, so refreshChildren called before then only defers the build.
		this.resumed = false;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		if (this.controller == null)
		{
			Log.w("isrvg", "onCreateView >> null controller");
		}

		View view = inflater.inflate(R.layout.fragment_isgroup, viewGroup, false);
		this.clickHandler = new ISGroupFragment.ClickHandler(this);

		this.shuffleButton = (ImageButton)view.findViewById(R.id.btn_shuffle);
		this.loadingView = (ImageView)view.findViewById(R.id.loadingView);
		this.loadingView.setVisibility(View.GONE);
		this.shuffleButton.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SHUFFLE);
		this.shuffleButton.setOnClickListener(this.clickHandler);

		// Both deeper levels selected gives the full image and mode 1; otherwise the partial image
		// and mode 2.
		final boolean allSubUnlocked = AppGlobal.getInstance().statsManager.isSelected(Course.LevelMode.IS_L2) && AppGlobal.getInstance().statsManager.isSelected(Course.LevelMode.IS_L3);

		this.shuffleButton.setImageResource(allSubUnlocked ? R.drawable.shuffle_button_full : R.drawable.shuffle_button_partial);
		this.shuffleButton.setId(allSubUnlocked ? 1 : 2);
		// Visibility follows rpAnimPending, so the button stays invisible until
		// animateShuffleButton has shown it.
		if (this.rpAnimPending)
			this.shuffleButton.setVisibility(View.VISIBLE);
		else
			this.shuffleButton.setVisibility(View.INVISIBLE);

		// In landscape, the detail container is hidden once the app has been launched before or
		// the intro has been seen.
		if (AndroidUtils.isLandscape((Context)this.getActivity())
			&& (AppGlobal.getInstance().preferences.getGameLaunches() > 0
			|| AppGlobal.getInstance().preferences.hasSeenIntro()))
		{
			view.findViewById(R.id.detail_container).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Clears the weak reference so any later click on the button is ignored.
		this.clickHandler.fragmentRef.clear();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		this.resumed = false;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		this.resumed = true;
		// Runs a child build that refreshChildren deferred while the fragment was paused.
		if (this.consumed)
			this.initChildFragments(true);
		if (this.fragments != null && this.fragments.size() > 0)
			this.animateShuffleButton();

		boolean opened = false;

		this.loadingView.setVisibility(View.GONE);

		// Loading dots are shown only while getGameLaunches is below 3. The first show after a
		// fresh creation waits 5000 ms, and later ones run at once because delayAnim is cleared
		// after the first post.
		if (AppGlobal.getInstance().preferences.getGameLaunches() >= 3) {
			opened = true;
		}

		if (!opened) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AnimationDrawable loadingAnimation = (AnimationDrawable) AndroidUtils.getDrawable(getContext(), R.drawable.loading_dots);
					if (loadingAnimation != null) {
						loadingView.setVisibility(View.VISIBLE);
						loadingView.setImageDrawable(loadingAnimation);
						loadingAnimation.setOneShot(false);
						loadingAnimation.start();
					}
				}
			}, this.delayAnim ? 5000 : 0);
			this.delayAnim = false;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		// These three flags are read back in onCreate when the fragment is recreated.
		savedState.putBoolean("cons", this.consumed);
		savedState.putBoolean("rp_anim", this.rpAnimPending);
		savedState.putBoolean("delay_anim", this.delayAnim);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Reapplies the same visibility rule as onCreateView each time the fragment becomes
		// visible again.
		if (this.rpAnimPending)
			this.shuffleButton.setVisibility(View.VISIBLE);
		else
			this.shuffleButton.setVisibility(View.INVISIBLE);
	}
}
