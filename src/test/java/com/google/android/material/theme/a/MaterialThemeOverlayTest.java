/*
 * Checks that MaterialThemeOverlay.wrap, given the colored BottomAppBar style, wraps the context
 * in that style's theme overlay. It also checks that wrap returns the context unchanged when that
 * overlay is already applied or when the style is 0.
 */
package com.google.android.material.theme.a;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {

    @Test
    public void wrapsInTheStylesOverlayOnce() {
        // A Material Components theme, so that the widget style resolves against it.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        Context themed = MaterialThemeOverlay.wrap(context, null, 0, R.style.Widget_MaterialComponents_BottomAppBar_Colored);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary, ((ContextThemeWrapper) themed).getThemeResId());
        assertSame(themed, MaterialThemeOverlay.wrap(themed, null, 0, R.style.Widget_MaterialComponents_BottomAppBar_Colored));
        assertSame(context, MaterialThemeOverlay.wrap(context, null, 0, 0));
    }
}
