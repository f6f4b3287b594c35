/*
 * Serves as the base for pager pages that attach to the game currently held in AppGlobal's game
 * settings. onCreate reads the page position from the arguments, or from saved state, and picks up
 * the shared GamePager and its controller. It then registers the page in the pager's page cache
 * under a weak reference, or removes itself from the fragment manager when there is no pager.
 * onSaveInstanceState writes the position back so a recreated page finds the same slot. Subclasses
 * override the empty page hooks, and notifyGameProgress fans scores out to the pager's weakly held
 * listeners.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class GameFragment<GC extends BaseGameController> extends Fragment {


    protected GameFragment() {
        Log.i("GF", "constructor >> this = " + this);
    }

	protected GC game;
	protected GamePager<GC> gameManager;
	public boolean resumed = false;
	public int fragmentPosition = -1;
	protected String userKey;


    public void onPageTransform(View layout, float offset) {
    }

    public void onStateChanged() {
    }


    public void onBecomeVisible() {
    }

    public void onBecomeHidden() {
    }

    /**
     * Maps a page offset to a 0..1 factor. At or below -1, and up to about -0.15, it gives 0; it
     * then rises linearly to 1 at offset 0 and stays 1 for every non-negative offset. Example:
     * offset -0.075 gives (-0.075 + 0.15) * 6.67, which is about 0.5.
     */
    protected static float easeInOut(float offset) {
        if (offset <= -1f) {
            return 0f;
        } else if (offset >= 1f) {
            return 1f;
        } else if (offset < 0f) {
            return (float) Math.max(0.0, (offset + 0.14999998f) * 6.666667726304964);
        } else {
            // offset >= 0f && offset < 1f
            return 1f;
        }
    }

    protected final void notifyGameProgress(int score, int maxScore) {
		GamePager<GC> gameManager = this.gameManager;
		// Cleared references are removed, and i is stepped back so the element that shifts into
		// slot i is not skipped.
		for (int i = 0; i < gameManager.listeners.size(); i++) {
			if (gameManager.listeners.get(i).get() != null) {
				gameManager.listeners.get(i).get().onGameProgress(score, maxScore);
			} else {
				// drop listeners that were garbage collected
				gameManager.listeners.remove(i);
				i--;
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        userKey = AppGlobal.getInstance().preferences.getLangCode();
		
		final Bundle arguments = getArguments();
		// Bundle.getInt returns 0 when the key is missing, so the saved-state fallback below only
		// applies when the arguments hold a negative position.
		fragmentPosition = arguments.getInt("ba0");
		boolean allowManualAdd = arguments.getBoolean("ba1");

		if (fragmentPosition < 0 && savedInstanceState != null) {
			fragmentPosition = savedInstanceState.getInt("frPos");
		}

		if (fragmentPosition < 0) {
			// A page without a valid position has no cache slot, so creation fails at once.
			throw new RuntimeException("invalid fragmentPosition_");
		}

		gameManager = (GamePager<GC>) AppGlobal.getInstance().gameSettings.currentGame;
		if (gameManager != null) {
			// game stays null whenever no pager is active, so subclasses must allow for that.
			game = gameManager.game;
		} else {
			game = null;
		}

		if (gameManager != null) {
			// Pages are keyed by position and held weakly, so the pager can find a live page
			// without keeping a destroyed fragment alive.
			gameManager.pageCache.put(fragmentPosition,
                    new WeakReference<>(GameFragment.this));
		} else if (allowManualAdd) {
			// no game manager available => remove the page manually
			FragmentTransaction ta = getActivity().getSupportFragmentManager().beginTransaction();
			ta.remove(this);
			ta.commit();
		}
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// called with pause/resume of activity
	@Override
    public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumed is set in both onStart and onResume and cleared only in onPause.
		resumed = true;
	}

	@Override
    public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back when the arguments carry a negative position.
		outState.putInt("frPos", fragmentPosition);
	}

	// called with start/stop of activity
	@Override
    public void onStart() {
		super.onStart();
		resumed = true;
	}

}
