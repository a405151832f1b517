package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad container empty, so the sections
 * run without one.
 */
public final class AdLoader {

    private AdLoader() {}

    /**
     * Would load a content ad into the container; there is no ad to load.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the loaded ads when a section comes back; there are none.
     */
    public static void refresh() {
    }
}
