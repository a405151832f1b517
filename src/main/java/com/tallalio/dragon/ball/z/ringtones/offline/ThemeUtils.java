package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads the colours of the activity theme and of the toolbar theme it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /**
     * The resource an attribute of the context's theme points at, such as the toolbar theme; 0
     * when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The background colour that a theme (a style resource) sets; 0 when it sets none.
     */
    public static int getThemeBackground(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.background});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The text colour that reads on the given background: white on dark, near black on light.
     */
    public static int getPrimaryTextColor(int background) {
        return ColorUtils.calculateLuminance(background | 0xff000000) > 0.5 ? 0xde000000 : Color.WHITE;
    }

    /**
     * A dimmer companion of the primary colour: half way from it towards the background, so that
     * "off" indicators stay readable but stand apart from the primary ones.
     */
    public static int getSecondaryColor(int background, int primary) {
        return ColorUtils.blendARGB(primary, background | 0xff000000, 0.5f) | 0xff000000;
    }

    /**
     * A colour attribute of the context's theme, such as colorPrimary; 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
