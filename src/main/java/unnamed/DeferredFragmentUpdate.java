/*
 * Runnable that, when run, hands the stored word list and animate flag to the page's showSpeech,
 * so that call can be posted and made later.
 */
package unnamed;

import java.util.ArrayList;

public final class DeferredFragmentUpdate implements Runnable {
    final PhonemeGameFragment fragment;
    final PageFragment page;
    final ArrayList words;
    final boolean animate;

    public DeferredFragmentUpdate(final PhonemeGameFragment fragment, final PageFragment page, final ArrayList words, final boolean animate) {
        this.fragment = fragment;
        this.page = page;
        this.words = words;
        this.animate = animate;
    }

    /**
     * The page is cast to WordPageFragment, so any other PageFragment subclass throws
     * ClassCastException here.
     */
    @Override
    public void run() {
        ((WordPageFragment) page).showSpeech(words, animate);
    }
}
