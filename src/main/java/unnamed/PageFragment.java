/*
 * Base class for pages in a pager. It keeps a page index and a word index across recreation and
 * holds a weak link to the PageListener that drives the page. It also builds a touch listener in
 * onCreate for subclasses to attach to their buttons. onCreateView first resolves the listener,
 * falling back to the parent fragment, and only then asks the subclass for its content view.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class PageFragment extends Fragment {
    /**
     * Both indexes start at -1 until the owner sets them or onCreate restores them from saved
     * state.
     */
    public int position;
    public int wordPosition;
    /**
     * Held weakly so the page does not keep the listener reachable on its own.
     */
    WeakReference<PageListener> pagerRef;
    View.OnTouchListener touchListener;

    public static interface PageListener {

        void bindPage(WordPageFragment fragment);

        void setFavorite(boolean mode);

        void onClose();

        Word getCurrentItem();

        void onPhonemesClicked(int wordIndex);

        void onPageChanged();

        void onSpeechClicked(int wordIndex);

        int getPageIndex(int category);

        Word getItem(int index);
    }

    public void reset() {
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup viewGroup);

    public PageFragment() {
        this.position = -1;
        this.wordPosition = -1;
    }

    public final void setListener(PageListener pager) {
        this.pagerRef = new WeakReference(pager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.position = savedInstanceState.getInt("siPos");
            this.wordPosition = savedInstanceState.getInt("siWPos");
        }
        this.touchListener = new View.OnTouchListener() {
            Rect bounds;
            boolean moved;

            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                int eventType = motionEvent.getAction();
                if (eventType == 0) {
                    // On DOWN (0) the listener records the view's bounds in parent coordinates,
                    // shrunk by 30 pixels on each side, and clears the move flag.
                    this.bounds = new Rect(view.getLeft() + 30, view.getTop(), view.getRight() - 30, view.getBottom());
                    this.moved = false;
                }
                if (eventType == 2) {
                    this.moved = true;
                }
                // Consumes only an UP (1) that follows a MOVE (2) and lands outside the shrunk
                // bounds. Example: left 100 and right 300 give bounds 130..270, so a drag released
                // at x = 10 (parent 110) returns true and the click is swallowed.
                return eventType == 1 && !this.bounds.contains(view.getLeft() + ((int) motionEvent.getX()), view.getTop() + ((int) motionEvent.getY())) && this.moved;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A listener given through setListener wins. Otherwise the parent fragment must implement
        // PageListener; if it does not, no view is created.
        if (this.pagerRef == null || this.pagerRef.get() == null) {
            try {
                this.pagerRef = new WeakReference<>((PageListener) getParentFragment());
            } catch (ClassCastException e) {
                return null;
            }
        }
        return createContentView(inflater, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that onCreate reads back.
        outState.putInt("siPos", this.position);
        outState.putInt("siWPos", this.wordPosition);
    }
}
