/*
 * Checks that the tutorial layout settles: its onLayout posts the text view's placement next to
 * the active element, and once the text sits where it belongs a further layout pass must leave it
 * without a new layout request.
 */
package com.norvotix.base.ui.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.norvotix.base.AppDriver;

import unnamed.TutorialManager;

@RunWith(RobolectricTestRunner.class)
public class TutorialLayoutTest {
    /** Each layout pass posts the text's placement; once placed, the text must not ask for another pass. */
    @Test
    public void placedTextStopsRelayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialLayout layout = new TutorialLayout(activity);
        View text = new View(activity);
        layout.addView(text, new FrameLayout.LayoutParams(100, 50));
        // The element lies near the bottom of the 800-pixel-high layout, which forces the text to
        // go above it.
        layout.setActiveElement(new Rect(10, 600, 110, 650), TutorialManager.Position.ANCHOR_RIGHT, null);
        layout.setTextLayout(text);

        layOut(layout);
        assertTrue(text.isLayoutRequested()); // placed above the element: moved once
        // A second pass with the text already placed must not move it again, or each pass would
        // trigger the next.
        layOut(layout);
        assertFalse(text.isLayoutRequested());
    }

    private static void layOut(View layout) {
        // Exact specs give the 480 by 800 size that the element's rectangle was chosen against.
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        AppDriver.idle(); // the placement posted by onLayout
    }
}
