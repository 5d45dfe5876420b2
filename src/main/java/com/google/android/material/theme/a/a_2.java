package com.google.android.material.theme.a;

import a.a.n.d;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import design.resources.b_2;

public class a_2 {
    private static final int[] a = {android.R.attr.theme, b_2.theme};
    private static final int[] b_4 = {b_2.materialThemeOverlay};

    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int androidThemeId = array.getResourceId(0, 0);
        int appThemeId = array.getResourceId(1, 0);
        array.recycle();
        // android:theme takes precedence over the app theme attribute. Zero means neither is set.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
        int theme = array.getResourceId(0, 0);
        array.recycle();
        return theme;
    }

    // Wraps the context in the material theme overlay unless it is already applied.
    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int materialTheme = b(context, attrs, defStyleAttr, defStyleRes);
        // Checks whether the context is already a d whose c() equals this overlay id; if so,
        // repeated calls return the context unchanged.
        boolean hasThemeOverlay = (context instanceof d) && ((d) context).c() == materialTheme;
        // A zero id means no overlay attribute resolved, so the original context is returned as
        // is.
        if (materialTheme != 0 && !hasThemeOverlay) {
            Context themedContext = new d(context, materialTheme);
            // The view's own theme is read from the original context. It is applied on top of the
            // overlay with force set, so its values win.
            int appearanceTheme = a(context, attrs);
            if (appearanceTheme != 0) {
                themedContext.getTheme().applyStyle(appearanceTheme, true);
            }
            return themedContext;
        }
        return context;
    }
}
