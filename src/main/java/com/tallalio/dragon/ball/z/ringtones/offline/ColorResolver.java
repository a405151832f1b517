package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;

/**
 * The app's label, the fallback for the "listening to" share text.
 */
public final class ColorResolver {

    private ColorResolver() {}

    /**
     * The string resource of the application label, 0 when the label is not a resource.
     */
    public static int getTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the label id from getTitleRes, or the application's own label for 0.
     */
    public static String getTitle(Context context, int titleRes) {
        if (titleRes != 0) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
