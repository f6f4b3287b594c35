/*
 * Checks that the view shows the checked drawable alone while it is the only one set, and switches
 * to a transition between the two once the normal drawable also exists.
 */
package com.norvotix.base.ui.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ISImageViewTest {
    @Test
    public void checkedImageShowsOnceBothDrawablesExist() {
        ISImageView view = new ISImageView(RuntimeEnvironment.getApplication());
        ColorDrawable checked = new ColorDrawable(0xff00ff00);
        // The checked state is set before any drawable, so nothing exists yet to show.
        view.setChecked(true, false);
        view.setCheckedImageDrawable(checked);
        assertSame(checked, view.getDrawable());
        assertTrue(view.getDrawableChecked());

        // With both drawables present the view now shows a TransitionDrawable instead.
        view.setNormalImageDrawable(new ColorDrawable(0xffff0000));
        assertTrue(view.getDrawable() instanceof TransitionDrawable);
        view.setChecked(false, false);
        assertFalse(view.getDrawableChecked());
    }
}
