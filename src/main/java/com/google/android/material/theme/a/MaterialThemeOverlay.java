/*
 * Builds the context a view should inflate with by applying a material theme overlay read from the
 * view's attributes. wrap first resolves the materialThemeOverlay id from attrs and the given
 * default style, then wraps the context in a ContextThemeWrapper using that id. It then layers any
 * android:theme or app theme from the same attrs on top. If no overlay is set, or the context
 * already carries it, the original context comes back unchanged.
 */
package com.google.android.material.theme.a;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    /**
     * Order is significant: the android:theme id is read at index 0 and the app theme at index 1.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int androidThemeId = array.getResourceId(0, 0);
        int appThemeId = array.getResourceId(1, 0);
        // Values are copied out before recycling, because the TypedArray must not be read after
        // recycle.
        array.recycle();
        // android:theme takes precedence: with both set, the android id is returned; with only the
        // app theme set, its id is used; with neither set, the result is 0.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the view-theme lookup, this lookup also consults defStyleAttr and defStyleRes, so
        // the overlay can come from a default style rather than only from the XML attributes.
        TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int theme = array.getResourceId(0, 0);
        array.recycle();
        return theme;
    }

    // Wraps the context in the material theme overlay unless it is already applied.
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int materialTheme = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // Checks whether the context is already a ContextThemeWrapper whose getThemeResId() equals
        // this overlay id; if so, repeated calls return the context unchanged.
        boolean hasThemeOverlay = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == materialTheme;
        // A resource id of 0 means no overlay was found, so there is nothing to wrap.
        if (materialTheme != 0 && !hasThemeOverlay) {
            Context themedContext = new ContextThemeWrapper(context, materialTheme);
            int viewTheme = obtainAndroidThemeOverlayId(context, attrs);
            if (viewTheme != 0) {
                // force=true lets the view's own theme override values the overlay already set,
                // because it is applied second.
                themedContext.getTheme().applyStyle(viewTheme, true);
            }
            return themedContext;
        }
        return context;
    }
}
